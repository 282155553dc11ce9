/*
 * Drives the list of data adjustment bills (pa_dataadjust). It fills each row's period from the
 * base data that the row's analysis model uses for its period dimension, and builds the period,
 * model and org filters from the list's control filters. It checks submit, audit and the adjust
 * operation against the model version, the source data, other open bills and open periods. Each
 * bill to adjust goes to the execute engine, and a shared-cache mark afterwards can trigger a
 * Yes/No confirm that confirmCallBack turns into a rerun or a status change. Submit confirms in
 * two steps, passing a page-cache mark between the confirm and the re-invoked submit.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;
import kd.fi.pa.utils.ExecutionLogUtil;

public class PADataAdjustListPlugin extends PABusinessListPlugin {

    /**
     * Shared across servers and sessions: holds per-bill confirmation marks under cacheKeyPrefix
     * plus the bill id. afterDoOperation reads them after an engine run, confirmCallBack writes
     * "yesMark" before a rerun, and the No answer removes the key.
     */
    private static final DistributeCache DISTRIBUTE_CACHE = DistributeCache.getCache(IDataCacheModule.PA);
    private static final Log logger = LogFactory.getLog(PADataAdjustListPlugin.class);
    // 调整单二次确认标志的缓存key前缀
    private static final String cacheKeyPrefix = "adjustConfirm_";

    /**
     * Resolves the "period" reference of each page row in three passes, so that dimensions and
     * period data are each loaded in one batch rather than once per row.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        int cnt = pageData.size();
        // Stays positionally aligned with pageData: entry i is the period dimension id of row i,
        // or null. The later passes index it with the same counter, so every row must add exactly
        // one entry.
        List<Object> dimIdList = new ArrayList<>(cnt);
        for (DynamicObject data : pageData) {
            DynamicObject anaModel = data.getDynamicObject("analysismodel");
            if (anaModel == null) {
                dimIdList.add(null);
                continue;
            }
            DynamicObjectCollection dimCol = anaModel.getDynamicObjectCollection("dimension_entry");
            Long periodDimId = null;
            // Takes the first dimension entry whose necessity code equals the PERIOD code; later
            // matches are ignored.
            for (DynamicObject dyo : dimCol) {
                if (DimensionNecessityEnum.PERIOD.getCode().equals(dyo.getString("necessity_dim"))) {
                    periodDimId = dyo.getLong("dimension_id");
                    break;
                }
            }
            dimIdList.add(periodDimId);
        }

        // Duplicates collapse so each dimension is loaded once; null is dropped because rows
        // without a period dimension have nothing to load.
        Set<Object> dimIdSet = new HashSet<>(dimIdList);
        dimIdSet.remove(null);
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(dimIdSet.toArray(),
                "pa_dimension");

        // key：基础资料getBaseEntityId value：id
        Map<String, Set<Object>> periodIdMap = new HashMap<>(dimMap.size());
        String baseEntityId;
        // Caches each row's base entity id so the third pass does not have to resolve the
        // dimension again.
        String[] baseEntityIdArr = new String[cnt];
        int i = 0;
        for (DynamicObject data : pageData) {
            // dimIdList holds one entry per page row: null for a row whose model has no
            // period-necessity dimension, or no model at all.
            baseEntityId = FormPluginUtil.getBaseEntityIdByDimension(dimMap.get(dimIdList.get(i)));
            baseEntityIdArr[i++] = baseEntityId;
            if (!StringUtils.isEmpty(baseEntityId) && !"bd_period".equals(baseEntityId)) {
                Set<Object> periodIdSet = periodIdMap.computeIfAbsent(baseEntityId, k -> new HashSet<>(8));
                // Only rows whose period reference came back empty contribute their period_id to
                // the batch load.
                if (data.get("period") == null) {
                    periodIdSet.add(data.get("period_id"));
                }
            }
        }

        // 获取维度的基础资料数据，并赋值
        Map<String, Map<Object, DynamicObject>> periodMap = FormPluginUtil.getBaseEntityDataMap(periodIdMap);
        i = 0;
        for (DynamicObject data : pageData) {
            baseEntityId = baseEntityIdArr[i++];
            Map<Object, DynamicObject> periodDataMap = periodMap.get(baseEntityId);
            // Rows whose base entity has no loaded data, including bd_period rows and rows without
            // a model, are skipped and keep their current period value.
            if (periodDataMap == null || periodDataMap.isEmpty()) {
                continue;
            }
            data.set("period", periodDataMap.get(data.get("period_id")));
        }
    }

    /**
     * 用于二次确认过全局缓存标志
     */
    private String getValidateMark(String key) {
        return DISTRIBUTE_CACHE.get(key);
    }

    /**
     * Runs before list operations: cancels them when the selected model has a newer version, and
     * for submit also checks the selected bills and may ask for confirmation before letting the
     * submit run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IFormView view = getView();
        // Non-empty only on the submit re-invoked from confirmCallBack after the user answered
        // Yes.
        String submitMark = view.getPageCache().get("pageCacheSubmitMark");

        if ("submit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey) || "new".equals(operateKey) || "copy".equals(operateKey)) {
            // Only the first model id in the control filter is checked, and the check is skipped
            // when no model is filtered.
            List<Object> anaModIdList = ((IListView) getView()).getControlFilters().getFilter("analysismodel.id");
            if (anaModIdList != null && !anaModIdList.isEmpty()) {
                String modelNewVersionMsg = ValidatorTipsUtil.checkModelNewVersion(Long.parseLong(anaModIdList.get(0).toString()));
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    view.showTipNotification(modelNewVersionMsg);
                    args.setCancel(true);
                    return;
                }
            }
        }

        if ("submit".equals(operateKey)) {
            // Selected rows with a null primary key are left out, so idArr may be shorter than the
            // selection.
            Object[] idArr = getSelectedRows().stream().filter(row -> row.getPrimaryKeyValue() != null).map(ListSelectedRow::getPrimaryKeyValue).toArray();
            // Each check lists the offending bill numbers, one per line, and cancels the submit at
            // the first failing check; the dimension/measure mismatch check runs before the
            // invalid-source-row check.
            List<String> wrongAdjustJsonDataBillno = DataAdjustUtils.getWrongAdjustJsonDataBillno(idArr);
            if (!wrongAdjustJsonDataBillno.isEmpty()) {
                view.showMessage(ResManager.loadKDString("以下调整单维度或度量与分析模型不一致，仅可删除。", "PADataAdjustListPlugin_11", "fi-pa-formplugin", new Object[0]), listMsgFormat(wrongAdjustJsonDataBillno), MessageTypes.Default);
                args.setCancel(true);
                return;
            }

            List<String> unValidRowBillNo = DataAdjustUtils.getUnValidRowBillNo(idArr);
            if (!unValidRowBillNo.isEmpty()) {
                view.showMessage(ResManager.loadKDString("以下调整单存在源数据失效行，请替换正确的源数据。", "PADataAdjustListPlugin_10", "fi-pa-formplugin", new Object[0]), listMsgFormat(unValidRowBillNo), MessageTypes.Default);
                args.setCancel(true);
                return;
            }
            // First pass of the submit handshake: look for other bills with the same system,
            // model, org and period that are still open, and ask before submitting.
            if (StringUtils.isEmpty(submitMark)) {
                // The selected bills themselves are excluded so that they do not match their own
                // conditions.
                QFilter filter = new QFilter("id", "not in", idArr);
                Map<Object, DynamicObject> dyoMap = BusinessDataServiceHelper.loadFromCache(idArr, "pa_dataadjust");
                // Starts from an always-false filter so that OR-ing each bill's condition yields
                // exactly the union; with no loaded bills the whole filter matches nothing and no
                // confirm is shown.
                QFilter connectFilter = QFilter.of("1!=1");
                for (DynamicObject dyo : dyoMap.values()) {
                    // Matches other bills in status B, C or E whose adjuststatus is "1"; the
                    // confirm message describes them as in progress or audited but not yet applied
                    // to actual data.
                    QFilter curFilter = new QFilter("analysissystem", "=", dyo.get("analysissystem_id"))
                            .and("analysismodel", "=", dyo.get("analysismodel_id"))
                            .and("createorg", "=", dyo.get("createorg_id"))
                            .and("period", "=", dyo.get("period_id"))
                            .and("billstatus", "in", new String[]{"B", "C", "E"})
                            .and("adjuststatus", "=", "1");
                    connectFilter.or(curFilter);
                }
                filter.and(connectFilter);
                // When a match exists the submit is cancelled here and resumed only from
                // confirmCallBack via confirmCallbackSubmit.
                if (QueryServiceHelper.exists("pa_dataadjust", filter.toArray())) {
                    view.showConfirm(ResManager.loadKDString("已经有在途或已审核但未调整实际数的调整单，是否继续？", "PADataAdjustListPlugin_0", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackSubmit", this));
                    args.setCancel(true);
                }
            } else {
                // Second pass: the mark is consumed so that the next manual submit repeats the
                // check.
                view.getPageCache().remove("pageCacheSubmitMark");
            }
        }
    }

    /**
     * Turns the list's toString into one item per line, e.g. ["A1", "A2"] becomes "[A1, A2]", then
     * "A1, A2", then "A1\nA2"; an empty list gives "".
     */
    private String listMsgFormat(List<String> list) {
        return list.toString().substring(1, list.toString().length() - 1).replace(", ", "\n");

    }

    /**
     * After the operation: "dataadjust" validates the selection and runs the execute engine per
     * bill, and a successful "unaudit" hands off to the bill form plugin's update.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = getView();
        if ("dataadjust".equals(operateKey)) {
            Object[] idArr = getSelectedRows().getPrimaryKeyValues();
            if (idArr.length == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要调整的数据。", "PADataAdjustListPlugin_1", "fi-pa-formplugin", new Object[0]));
                return;
            }

            // All selected bills are checked before any runs; the first failing bill stops the
            // whole operation with no bill executed.
            Map<Object, DynamicObject> dyoMap = BusinessDataServiceHelper.loadFromCache(idArr, "pa_dataadjust");
            Long modelId = null;
            for (DynamicObject dyo : dyoMap.values()) {
                // Overwritten on each pass, so modelId ends up holding the model of the last bill
                // visited, and that model alone goes to the version check below.
                modelId = dyo.getLong("analysismodel_id");
                OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("pa_dataadjust");
                // A bill passes when the user has permission on all orgs or on the bill's creating
                // org; otherwise the method returns without any message.
                if (permOrgResult.hasAllOrgPerm() || permOrgResult.getPermOrgs().contains(dyo.getLong("createorg_id"))) {
                    String billStatus = dyo.getString("billstatus");
                    // Only billstatus "E" may be adjusted, which the message describes as audited.
                    if (!"E".equals(billStatus)) {
                        view.showTipNotification(ResManager.loadKDString("仅单据状态为审核通过后可调整，选择的数据中存在非审核通过的数据。", "PADataAdjustListPlugin_2", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                    String adjustStatus = dyo.getString("adjuststatus");
                    // Only adjuststatus "0" or "1" may be adjusted, described by the message as
                    // not adjusted or adjustment failed.
                    if (!"0".equals(adjustStatus) && !"1".equals(adjustStatus)) {
                        view.showTipNotification(ResManager.loadKDString("仅调整状态为未调整或调整失败时可调整。", "PADataAdjustListPlugin_3", "fi-pa-formplugin", new Object[0]));
                        return;
                    }
                }else {
                    return;
                }
            }
            // The message wording depends only on how many bills were selected, not on how many
            // have closed periods.
            if (!checkPeriod(idArr)){
                if (idArr.length == 1){
                    view.showTipNotification(ResManager.loadKDString("当前期间处于“关闭”状态，请到【基础设置】-【期间管理】打开数据期间。", "PADataAdjustListPlugin_8", "fi-pa-formplugin", new Object[0]));
                }else {
                    view.showTipNotification(ResManager.loadKDString("您所选的调整单中，有期间是处于“关闭”状态，请到【基础设置】-【期间管理】打开数据期间。", "PADataAdjustListPlugin_9", "fi-pa-formplugin", new Object[0]));
                }
                return;
            }
            String modelNewVersionMsg = ValidatorTipsUtil.checkModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                return;
            }

            // Linked sets keep bill numbers in visiting order and drop repeats for the joined
            // notifications.
            Set<String> errorSet = new LinkedHashSet<>(dyoMap.size());
            Set<String> successSet = new LinkedHashSet<>(dyoMap.size());
            for (DynamicObject dyo : dyoMap.values()) {
                // Each bill runs in its own try, so one failing bill is reported in errorSet
                // without stopping the others.
                try {
                    long id = dyo.getLong("id");
                    ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTO(dyo, ExecutionTypeEnum.MANUAL.getCode(), Collections.singletonList(id), ExecutionModeEnum.adjust);
                    ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
                    executeEngineService.work(executionLog);
                    // The mark is read after the engine run for this bill, so it reflects what
                    // that run left in the cache.
                    String validateMark = getValidateMark(cacheKeyPrefix + id);
                    if ("confirmMark".equals(validateMark)) {
                        Long logId = executionLog.getId();
                        // The execution log of the run that hit the mark is deleted before asking,
                        // and the bill id travels as the confirm's custom value so confirmCallBack
                        // can reload it.
                        if (logId != null) {
                            DeleteServiceHelper.delete("pa_executionlog", new QFilter("id", "=", logId).toArray());
                        }
                        view.showConfirm(String.format(ResManager.loadKDString("%s 数据在调整过程中已发生变化，是否恢复后按照调整单进行调整？", "PADataAdjustListPlugin_4", "fi-pa-formplugin", new Object[0]), dyo.getString("billno")), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackChargeAgainst", this), null, String.valueOf(id));
                    } else {
                        successSet.add(dyo.getString("billno"));
                    }
                } catch (Exception ex) {
                    errorSet.add(dyo.getString("billno"));
                }
            }

            if (!successSet.isEmpty()) {
                view.showSuccessNotification(String.format(ResManager.loadKDString("执行成功的单据编号：%s。", "PADataAdjustListPlugin_5", "fi-pa-formplugin", new Object[0]), String.join(",", successSet)));
            }

            if (!errorSet.isEmpty()) {
                view.showErrorNotification(String.format(ResManager.loadKDString("执行失败的单据编号：%s。", "PADataAdjustListPlugin_6", "fi-pa-formplugin", new Object[0]), String.join(",", errorSet)));
            }

            // Refreshes whether or not any bill succeeded, so the list shows updated adjust
            // statuses.
            view.invokeOperation("refresh");
        } else if ("unaudit".equals(operateKey)) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if (successPkIds.size() > 0) {
                // Called only when at least one bill was unaudited successfully; the arguments are
                // passed through unchanged.
                PADataAdjustFormPlugin.unauditUpdate(args);
            }
        }
    }

    /**
     * Returns true only when every model's org and period pairs are reported open. Bills are
     * grouped by model so the period service is called once per model, e.g. bills (model 1, org
     * 10, period 5), (model 1, org 11, period 5) and (model 2, org 10, period 6) give two calls.
     */
    private boolean checkPeriod(Object[] idArr){
        Map<Object, DynamicObject> adjustMap = BusinessDataServiceHelper.loadFromCache(idArr, "pa_dataadjust");
        Map<Long, List<Tuple<Long, Long>>> orgPeriodsByModel = adjustMap.values().stream().collect(Collectors.groupingBy(p -> p.getLong("analysismodel_id"),
                Collectors.mapping(p -> new Tuple<>(p.getLong("createorg_id"), p.getLong("period_id")), Collectors.toList())));
        Iterator<Map.Entry<Long, List<Tuple<Long, Long>>>> iterator = orgPeriodsByModel.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, List<Tuple<Long, Long>>> entry = iterator.next();
            Long analysisModelId = entry.getKey();
            List<Tuple<Long, Long>> orgPeriods = entry.getValue();
            Boolean periodsOpen = PeriodServiceHelper.checkPeriodOrgTuple(analysisModelId, orgPeriods);
            // A null answer counts as closed, and the first closed model ends the check with
            // false.
            if(periodsOpen != null && periodsOpen == true){
                continue;
            }else {
                return false;
            }
        }
        return true;
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        IFormView view = getView();

        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("confirmCallbackSubmit".equalsIgnoreCase(actionId)) {
                // The mark lets the re-invoked submit skip the duplicate check once;
                // beforeDoOperation removes it.
                view.getPageCache().put("pageCacheSubmitMark", "mark");
                view.invokeOperation("submit");
            } else if ("confirmCallbackChargeAgainst".equals(actionId)) {
                String adjustId = messageBoxClosedEvent.getCustomVaule();
                DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(adjustId), "pa_dataadjust");

                try {
                    // The "yesMark" is stored before the rerun so that the engine run started here
                    // can see the user's consent for this bill.
                    DISTRIBUTE_CACHE.put(cacheKeyPrefix + adjustId, "yesMark");
                    ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTO(dyo, ExecutionTypeEnum.MANUAL.getCode(), Collections.singletonList(Long.parseLong(adjustId)), ExecutionModeEnum.adjust);
                    ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
                    executeEngineService.work(executionLog);
                    view.showSuccessNotification(String.format(ResManager.loadKDString("执行成功的单据编号：%s。", "PADataAdjustListPlugin_5", "fi-pa-formplugin", new Object[0]), dyo.getString("billno")));
                } catch (Exception e) {
                    // A failure on rerun is only reported; the cache mark stays as written above.
                    view.showErrorNotification(String.format(ResManager.loadKDString("执行失败的单据编号：%s。", "PADataAdjustListPlugin_6", "fi-pa-formplugin", new Object[0]), dyo.getString("billno")));
                }

                view.invokeOperation("refresh");
            }
        } else {
            // Any answer other than Yes to the data-change prompt, not only No, sets adjuststatus
            // to "3" and drops the cache mark for that bill.
            if ("confirmCallbackChargeAgainst".equals(actionId)) {
                String adjustId = messageBoxClosedEvent.getCustomVaule();
                // Loaded directly instead of from cache because the object is modified and saved.
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(Long.valueOf(adjustId), "pa_dataadjust");
                dyo.set("adjuststatus", "3");
                SaveServiceHelper.update(dyo);
                DISTRIBUTE_CACHE.remove(cacheKeyPrefix + adjustId);
                view.invokeOperation("refresh");
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        IListView listView = (IListView) getView();
        if (((ListShowParameter) listView.getFormShowParameter()).isLookUp()) {
            return;
        }

        // 期间范围：当前日期前后各3个月内的期间优先排列
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date beginDate = calendar.getTime();
        calendar.add(Calendar.MONTH, 6);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        Date endDate = calendar.getTime();
        // Filter 1 takes periods lying wholly inside the window; filter 2 takes those starting
        // before or ending after it, so for periods with both dates the two sets do not overlap.
        QFilter periodDateFilter1 = new QFilter("begindate", ">=", beginDate).and("enddate", "<=", endDate);
        QFilter periodDateFilter2 = new QFilter("begindate", "<", beginDate).or("enddate", ">", endDate);
        ControlFilters controlFilters = listView.getControlFilters();
        FilterColumn periodFilterColumn = args.getFilterColumn("period.name");

        // Only one of these becomes non-null; setComboItems writes to whichever the period column
        // turned out to be.
        SchemeFilterColumn schemeFilterColumn = null;
        CommonFilterColumn commonFilterColumn = null;
        if (periodFilterColumn instanceof SchemeFilterColumn) {
            schemeFilterColumn = (SchemeFilterColumn) periodFilterColumn;
        } else if (periodFilterColumn instanceof CommonFilterColumn) {
            commonFilterColumn = (CommonFilterColumn) periodFilterColumn;
        }

        // Without control filters or a selected model there is nothing to list, so the combo is
        // emptied and no default is set.
        if (controlFilters == null) {
            setComboItems(schemeFilterColumn, commonFilterColumn, new ArrayList<>(0));
            periodFilterColumn.setDefaultValue(null);
            return;
        }
        List<Object> anaModIdList = controlFilters.getFilter("analysismodel.id");
        if (anaModIdList == null || anaModIdList.isEmpty()) {
            setComboItems(schemeFilterColumn, commonFilterColumn, new ArrayList<>(0));
            periodFilterColumn.setDefaultValue(null);
            return;
        }

        // Only the first model id is used.
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(anaModIdList.get(0).toString()), "pa_analysismodel");
        String baseEntityId = FormPluginUtil.getBaseEntityId(anaModel, "1");
        String columnStr = FormPluginUtil.getBaseEntityColumn(anaModel, "1");
        List<String> columnList = Arrays.asList(columnStr.split(","));
        // 通用期间都有开始、结束日期，某些维度的基础资料无此两个字段
        boolean hasColumn = columnList.contains("begindate") && columnList.contains("enddate");
        QFilter qFilter = FormPluginUtil.getBaseQFilter(anaModel, "1");
        QFilter dateFilter1 = hasColumn ? periodDateFilter1 : QFilter.of("1=1");
        QFilter dateFilter2 = hasColumn ? periodDateFilter2 : QFilter.of("1!=1");

        Map<Object, DynamicObject> periodMap1 = BusinessDataServiceHelper.loadFromCache(
                baseEntityId, "id,name,number", new QFilter[]{qFilter, dateFilter1}, "id");
        Map<Object, DynamicObject> periodMap2 = BusinessDataServiceHelper.loadFromCache(
                baseEntityId, "id,name,number", new QFilter[]{qFilter, dateFilter2}, "id");

        // Insertion order puts periods inside the window first and the rest after, which makes the
        // first combo item an in-window period when one exists.
        Set<DynamicObject> period = new LinkedHashSet<>(periodMap1.size() + periodMap2.size());
        period.addAll(periodMap1.values());
        period.addAll(periodMap2.values());
        List<ComboItem> periodCmbList = new ArrayList<>(period.size());

        boolean periodNotEmpty = !period.isEmpty();
        if (periodNotEmpty) {
            for (DynamicObject dyo : period) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(dyo.getString("name")));
                item.setValue(dyo.get("id").toString());
                periodCmbList.add(item);
            }
        }
        setComboItems(schemeFilterColumn, commonFilterColumn, periodCmbList);
        List<Object> createPeriod = controlFilters.getFilter("period.id");
        // A period from the control filter is used as default only when the page cache flag reads
        // "true"; otherwise the first combo item is used, or null when the list is empty.
        if (CollectionUtils.isNotEmpty(createPeriod) && "true".equals(getPageCache().get("useDefaultValue"))) {
            FilterColumn periodNameColumn = args.getFilterColumn("period.name");
            periodNameColumn.setDefaultValue(createPeriod.get(0).toString());
        } else {
            periodFilterColumn.setDefaultValue(periodNotEmpty ? periodCmbList.get(0).getValue() : null);
        }

        List<Object> createOrg = controlFilters.getFilter("createorg.id");
        if (CollectionUtils.isNotEmpty(createOrg) && "true".equals(getPageCache().get("useDefaultValue"))) {
            FilterColumn orgFilterColumn = args.getFilterColumn("createorg.name");
            orgFilterColumn.setDefaultValue(createOrg.get(0).toString());
        }
        // Reset at the end so a later init takes the first-item default unless the flag is set to
        // "true" again.
        getPageCache().put("useDefaultValue","false");
    }

    /**
     * Does nothing when the period column is neither kind.
     */
    private void setComboItems(SchemeFilterColumn schemeFilter, CommonFilterColumn commonFilter, List<ComboItem> comboItemList) {
        if (schemeFilter != null) {
            schemeFilter.setComboItems(comboItemList);
        } else if (commonFilter != null) {
            commonFilter.setComboItems(comboItemList);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if ("period.id".equals(fieldName)) {
            List<Object> anaModIdList = ((IListView) getView()).getControlFilters().getFilter("analysismodel.id");
            if (anaModIdList == null || anaModIdList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PADataAdjustListPlugin_7", "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(anaModIdList.get(0).toString()), "pa_analysismodel");
                args.setRefEntityId(FormPluginUtil.getBaseEntityId(anaModel, "1"));
                args.getQfilters().add( FormPluginUtil.getBaseQFilter(anaModel, "1"));
            }
        } else if ("period.name".equals(fieldName)) {
            List<Object> anaModNameList = ((IListView) getView()).getControlFilters().getFilter("analysismodel.name");
            // A name filter that holds one empty string counts as no model selected.
            if (anaModNameList == null || anaModNameList.isEmpty() || (anaModNameList.size() == 1 && "".equals(anaModNameList.get(0)))) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "PADataAdjustListPlugin_7", "fi-pa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            
            // The model is found by its name, so the first cached model with that name decides the
            // base entity.
            DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel", new QFilter("name", "=",anaModNameList.get(0)).toArray());
            args.setRefEntityId(FormPluginUtil.getBaseEntityId(anaModel, "1"));
            args.getQfilters().add( FormPluginUtil.getBaseQFilter(anaModel, "1"));
        } else if("analysismodel.id".equals(fieldName)) {
            List<Object> anaSys = ((IListView) getView()).getControlFilters().getFilter("analysissystem.id");
            if (anaSys != null && !anaSys.isEmpty()) {
                // Applies only when a system is filtered; the filter also adds the inherited
                // enableFilter and this class's getModelQFilters. This branch does not call the
                // parent handler.
                args.getQfilters().add(
                        new QFilter("analysis_system", "=", Long.parseLong(anaSys.get(0).toString())).and(enableFilter)
                        .and(getModelQFilters()));
            }
        }else {
            super.filterContainerBeforeF7Select(args);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParam = (BillShowParameter) e.getParameter();
        BillOperationStatus billStatus = showParam.getBillStatus();

        if (BillOperationStatus.ADDNEW == billStatus) {
            ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
            List<Object> anaModIdList = controlFilters.getFilter("analysismodel.id");

            if (anaModIdList != null && !anaModIdList.isEmpty()) {
                DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(anaModIdList.get(0).toString()), "pa_analysismodel");
                setCustomParam(anaModel, showParam, controlFilters);
            }else {
                List<Object> anaModelNameList = controlFilters.getFilter("analysismodel.name");
                if (anaModelNameList != null && !anaModelNameList.isEmpty()){
                    // Falls back to the model name filter, limited by enableFilter; the first
                    // match in the returned map is used.
                    Map<Object, DynamicObject> anaModelMap = BusinessDataServiceHelper.loadFromCache("pa_analysismodel",
                            new QFilter[]{new QFilter("name", "=",anaModelNameList.get(0).toString()).and(enableFilter)});
                    if (!anaModelMap.isEmpty()){
                        setCustomParam(anaModelMap.values().iterator().next(), showParam, controlFilters);
                    }
                }
            }
        } else if (BillOperationStatus.EDIT == billStatus) {
            Object pkId = showParam.getPkId();
            IFormView view = getView();
            if (pkId == null){
                return;
            }
            // A non-empty message cancels opening and is shown as an error; the mismatch check
            // below only runs when this passes.
            String errMsg = DataAdjustUtils.existDBTable(pkId);
            if (!StringUtils.isEmpty(errMsg)){
                e.setCancel(true);
                view.showErrorNotification(errMsg);
                return;
            }
            if (!DataAdjustUtils.getWrongAdjustJsonDataBillno(new Object[]{pkId}).isEmpty()){
                e.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("该调整单维度或度量与分析模型不一致，仅可删除。", "PADataAdjustListPlugin_12", "fi-pa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Sets "customParamPeriodId" on the new bill, always, to the filtered period id, or to null
     * when that period does not belong to the model's base entity under its base filter.
     */
    private void setCustomParam(DynamicObject anaModel, BillShowParameter showParam, ControlFilters controlFilters) {
        String baseEntityId = FormPluginUtil.getBaseEntityId(anaModel, "1");
        QFilter qFilter = FormPluginUtil.getBaseQFilter(anaModel, "1");

        // The id filter wins; the name filter is consulted only when no id filter exists, so an id
        // that fails validation leaves the value null.
        List<Object> periodIdList = controlFilters.getFilter("period.id");
        String periodId = null;
        if (periodIdList != null && !periodIdList.isEmpty()) {
            DynamicObjectCollection period = QueryServiceHelper.query(baseEntityId, "id",
                    new QFilter("id", "=", Long.parseLong(periodIdList.get(0).toString())).and(qFilter).toArray());
            if (period != null && !period.isEmpty()) {
                periodId = periodIdList.get(0).toString();
            }
        }else {
            List<Object> periodNameList = controlFilters.getFilter("period.name");
            if (periodNameList != null && !periodNameList.isEmpty()){
                DynamicObjectCollection period = QueryServiceHelper.query(baseEntityId, "id",
                        new QFilter("name", "=", periodNameList.get(0)).and(qFilter).toArray());
                if (period != null && !period.isEmpty()) {
                    // When several periods share the name, the first row returned is used.
                    periodId = period.get(0).get("id").toString();
                }
            }
        }
        showParam.setCustomParam("customParamPeriodId", periodId);
    }

    @Override
    public QFilter getModelQFilters() {
        return PARuleHelper.getOnlyPeriodFilter();
    }
}
