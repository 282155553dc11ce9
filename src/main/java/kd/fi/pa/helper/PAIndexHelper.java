package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.DataExecuteParameterDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;

/**
 * 首页: what the home card of data execution shows: its default parameters and the counts of
 * data synchronisations and rule executions.
 */
public class PAIndexHelper {

    /**
     * Map keys of the success/failure maps below. Callers read the lists under these keys, so the
     * strings must match theirs.
     */
    private static final String SUCCESS = "success";
    private static final String FAILED = "failed";

    /**
     * The card's parameters for the current user: the first enabled system, its first enabled
     * model whose period is not a date, the orgs the user may use on the card, and that model's
     * current period.
     */
    public static DataExecuteParameterDTO getDataExecuteParameterByCurUser() {
        DataExecuteParameterDTO parameter = new DataExecuteParameterDTO();
        // Only the first enabled system by number is used. The limit of 1 means that system alone
        // decides the model and the period.
        DynamicObject system = first(QueryServiceHelper.query("pa_anasystemsetting", "id",
                PAExecutorHelper.getEnableFilter().toArray(), "number", 1));
        // With no enabled system the DTO is returned empty: no system, model, period or orgs.
        if (system == null) {
            return parameter;
        }
        parameter.setSystemId(system.getLong("id"));
        // Only models whose period dimension is not a date are candidates, because the card needs
        // a period row it can take the id of.
        List<Long> modelIds = PAAnalysisModelHelper.queryNonDateNecDimAnalysisModelIdsBySysTemId(system.getLong("id"));
        DynamicObject model = first(QueryServiceHelper.query("pa_analysismodel", "id",
                new QFilter("id", QCP.in, modelIds).and(PAExecutorHelper.getEnableFilter()).toArray(), "number", 1));
        // With no such model the system is still set, but the model and period are left empty. The
        // orgs are filled either way.
        if (model != null) {
            parameter.setModelId(model.getLong("id"));
            Tuple<String, Long> period = getCurrentDatePeriodOfModel(PAAnalysisModelHelper.loadAnalysisModelFromCache(model.getLong("id")));
            if (period != null) {
                parameter.setPeriodNumber(period.item1);
                parameter.setPeriod(period.item2);
            }
        }
        // The orgs are taken from the permission service for the current user on this app's home
        // grid, whatever system or model was found.
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", "pa",
                "pa_apphome_grid", "47150e89000000ac");
        parameter.setOrgIds(new ArrayList<>(orgs.getHasPermOrgs()));
        return parameter;
    }

    /**
     * The entity of the model's periods and its current period: the one that holds today, else
     * the last one begun before today; null when the model's period dimension has no entity or
     * the entity has no such period.
     */
    public static Tuple<String, Long> getCurrentDatePeriodOfModel(DynamicObject analysisModel) {
        String periodEntity = FormPluginUtil.getBaseEntityId(analysisModel, DimensionNecessityEnum.PERIOD.getCode());
        if (StringUtils.isBlank(periodEntity)) {
            return null;
        }
        Date today = new Date();
        DynamicObject period = first(QueryServiceHelper.query(periodEntity, "id",
                new QFilter("begindate", "<=", today).and(new QFilter("enddate", ">=", today)).toArray(), "begindate desc", 1));
        if (period == null) {
            // Fallback for a day in no period, such as a gap between periods or after the last
            // one: the latest period begun on or before today. Only periods that all begin after
            // today give null.
            period = first(QueryServiceHelper.query(periodEntity, "id", new QFilter("begindate", "<=", today).toArray(), "begindate desc", 1));
        }
        return period == null ? null : new Tuple<>(periodEntity, period.getLong("id"));
    }

    /** The model's data synchronisations (pa_tasklog) that succeeded ("success") and that failed ("failed"). */
    public static Map<String, List<DynamicObject>> getDataSyncSuccessAndFailedIdsByFilter(Long analysisModelId) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        // One model filter is shared by both queries. The two queries differ only in the status
        // code.
        QFilter modelFilter = new QFilter("analysis_model", QCP.equals, analysisModelId);
        result.put(SUCCESS, QueryServiceHelper.query("pa_tasklog", "id", new QFilter[] {modelFilter,
                new QFilter("status", QCP.equals, PASyncLogStatusEnum.SUCCESS.getCodeString())}));
        result.put(FAILED, QueryServiceHelper.query("pa_tasklog", "id", new QFilter[] {modelFilter,
                new QFilter("status", QCP.equals, PASyncLogStatusEnum.FAILURE.getCodeString())}));
        return result;
    }

    /**
     * The rules run by the execution logs of the system, model and period for those orgs: their
     * rows (the row id as "id") that succeeded ("success") and that failed ("failed").
     */
    public static Map<String, List<DynamicObject>> getRuleExecuteSuccessAndFailedIdsByFilter(Long systemId, Long modelId,
            List<Long> orgIds, Long periodId) {
        // A log counts only when all five conditions hold. periodId is matched against the log's
        // start period only.
        QFilter filter = new QFilter("analysis_system", QCP.equals, systemId)
                .and(new QFilter("analysis_model", QCP.equals, modelId))
                .and(new QFilter("org_field", QCP.in, orgIds))
                .and(new QFilter("startperiod", QCP.equals, periodId))
                .and(new QFilter("execution_mode", QCP.equals, ExecutionModeEnum.execute.getCodeString()));
        // Each row is one rule row of a matching log. A log with three rule rows yields three
        // rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("pa_executionlog",
                "entryentity.id as id,entryentity.entry_executionstatus as status", filter.toArray());
        Map<String, List<DynamicObject>> result = new HashMap<>();
        // The status is compared as a string with the sync-log status codes. Rows in any other
        // status fall in neither list.
        result.put(SUCCESS, rows.stream().filter(row -> PASyncLogStatusEnum.SUCCESS.getCodeString().equals(row.getString("status")))
                .collect(Collectors.toList()));
        result.put(FAILED, rows.stream().filter(row -> PASyncLogStatusEnum.FAILURE.getCodeString().equals(row.getString("status")))
                .collect(Collectors.toList()));
        return result;
    }

    /**
     * The first row of a query, or null when it found none. Callers pass a limit of 1, so this is
     * the single match.
     */
    private static DynamicObject first(DynamicObjectCollection rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }
}
