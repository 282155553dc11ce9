/*
 * Gathers the options of a summary report query into one serializable holder, and derives the
 * account ids and dimension fields that the query needs. The constructor copies the ids and lists
 * from the filter and then calls init, which loads the referenced analysis model, business rule,
 * rule step and measure records from cache. The account set and the dimension field set are
 * computed lazily on their first getter call and then reused. Both derived sets read the records
 * loaded in init, so they depend on the constructor having finished.
 */
package kd.fi.pa.formplugin.dataquery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

public class SumQueryDataModel implements Serializable {

    private static final long serialVersionUID = -2549509421408501608L;

    private Long analysisModelId;
    private Long businessRuleId;
    private Long ruleStepId;
    private Long measureId;
    private Long execLogId;
    private List<Long> orgIdList;
    private Long periodId;
    private List<Long> accountIdList;
    private String dimensionStr;
    private List<QFilter> commonQFilterList;

    private DynamicObject analysisModelDy = null;
    private DynamicObject businessRuleDy = null;
    private DynamicObject ruleStepDy = null;
    private DynamicObject measureDy = null;

    /**
     * Lazy caches; null means not yet computed. An empty set is a computed result and is not
     * recomputed.
     */
    private Set<Long> accountSetData = null;
    private Set<String> dimSetData = null;

    /**
     * Set only when the analysis model record loads; otherwise it stays null and is passed as null
     * to the multi-org share check.
     */
    private String orgDimNum;

    public SumQueryDataModel(ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();

        DynamicObject filterModelDy = filterInfo.getDynamicObject("analysismodel");
        if (filterModelDy != null) {
            this.analysisModelId = filterModelDy.getLong("id");
        }

        DynamicObject filterRuleDy = filterInfo.getDynamicObject("businessrule");
        if (filterRuleDy != null) {
            this.businessRuleId = filterRuleDy.getLong("id");
        }

        DynamicObject filterStepDy = filterInfo.getDynamicObject("rulestep");
        if (filterStepDy != null) {
            this.ruleStepId = filterStepDy.getLong("id");
        }

        DynamicObject filterMeasureDy = filterInfo.getDynamicObject("measure");
        if (filterMeasureDy != null) {
            this.measureId = filterMeasureDy.getLong("id");
        }

        String execLogIdStr = filterInfo.getString("execlogid");
        if (StringUtils.isNotEmpty(execLogIdStr)) {
            // Long.valueOf throws NumberFormatException if the filter holds a non-numeric string,
            // which aborts construction.
            this.execLogId = Long.valueOf(execLogIdStr);
        }

        DynamicObjectCollection filterOrgDyCol = filterInfo.getDynamicObjectCollection("org");
        if (filterOrgDyCol != null) {
            // When the filter has no org collection, the list stays null rather than empty, and
            // callers of the getter see null.
            this.orgIdList = filterOrgDyCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }

        DynamicObject filterPeriodDy = filterInfo.getDynamicObject("period");
        if (filterPeriodDy != null) {
            this.periodId = filterPeriodDy.getLong("id");
        }

        DynamicObjectCollection filterAccountDyCol = filterInfo.getDynamicObjectCollection("account");
        if (filterAccountDyCol != null) {
            this.accountIdList = filterAccountDyCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }

        // Raw comma-separated dimension numbers; processDimSetData parses them.
        this.dimensionStr = filterInfo.getString("dimension");

        // The copy follows the iteration order of the common filter map's values.
        this.commonQFilterList = new ArrayList<>(filterInfo.getCommFilter().values());

        // Must run after all ids are assigned, because each cache load below uses them.
        init();
    }

    private void init() {
        this.analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        this.businessRuleDy = BusinessDataServiceHelper.loadSingleFromCache(businessRuleId, "pa_businessrule");
        this.ruleStepDy = BusinessDataServiceHelper.loadSingleFromCache(ruleStepId, "pa_sharerulenew");
        this.measureDy = BusinessDataServiceHelper.loadSingleFromCache(measureId, "pa_measure");
        if (analysisModelDy != null) {
            this.orgDimNum =
                    PAAnalysisModelHelper.getOrgDimNum(analysisModelDy);
        }
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public Long getRuleStepId() {
        return ruleStepId;
    }

    public Long getMeasureId() {
        return measureId;
    }

    public Long getExecLogId() {
        return execLogId;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public List<Long> getAccountIdList() {
        return accountIdList;
    }

    public String getDimensionStr() {
        return dimensionStr;
    }

    public List<QFilter> getCommonQFilterList() {
        return commonQFilterList;
    }

    public DynamicObject getAnalysisModelDy() {
        return analysisModelDy;
    }

    public DynamicObject getBusinessRuleDy() {
        return businessRuleDy;
    }

    public DynamicObject getRuleStepDy() {
        return ruleStepDy;
    }

    public DynamicObject getMeasureDy() {
        return measureDy;
    }

    public Set<Long> getAccountSetData() {
        // The first call computes and stores the set; later calls return that same instance, even
        // if the filter data has changed.
        if (accountSetData == null) {
            this.accountSetData = processAccountSetData();
        }
        return accountSetData;
    }

    private Set<Long> processAccountSetData() {
        // All three records are needed for the rule filters below; the measure is not. When any of
        // them is missing, no account query runs.
        if (analysisModelDy == null || businessRuleDy == null || ruleStepDy == null) {
            return new HashSet<>();
        }

        List<QFilter> qFilterList = new ArrayList<>();
        // The model's account dimension gives a dimension id; the loaded pa_dimension record
        // supplies a type filter that limits which accounts qualify.
        DynamicObject accountDimDy = PAAnalysisModelHelper.queryModelNecessityAccountDimension(analysisModelId);
        DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(accountDimDy.get("dimension_entry.dimension.id"), "pa_dimension");
        QFilter accountTypeFilter = PADimensionHelper.getDimensionTypeQFilter(dimDy);
        if (accountTypeFilter != null) {
            qFilterList.add(accountTypeFilter);
        }

        // An explicit account selection narrows the result; null or an empty list applies no id
        // restriction.
        if (accountIdList != null && !accountIdList.isEmpty()) {
            QFilter accountIdFilter = new QFilter("id", "in", accountIdList);
            qFilterList.add(accountIdFilter);
        }

        // Each rule helper may return null, and then that rule adds no restriction.
        QFilter businessRuleAccountFilter = PARuleHelper.getBusinessRuleAccountFilter(businessRuleId, analysisModelId);
        if (businessRuleAccountFilter != null) {
            qFilterList.add(businessRuleAccountFilter);
        }
        QFilter allocationRuleAccountFilter = PARuleHelper.getAllocationRuleAccountFilter(ruleStepId, analysisModelId);
        if (allocationRuleAccountFilter != null) {
            qFilterList.add(allocationRuleAccountFilter);
        }

        // All collected filters go into one cached load; the map keys are primary keys and are
        // cast to Long.
        Map<Object, DynamicObject> accountDyMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", qFilterList.toArray(new QFilter[0]));
        this.accountSetData = accountDyMap.keySet().stream().map(pkId -> (Long)pkId).collect(Collectors.toSet());
        return accountSetData;
    }

    public Set<String> getDimSetData() {
        if (dimSetData == null) {
            this.dimSetData = processDimSetData();
        }
        return dimSetData;
    }

    private Set<String> processDimSetData() {
        // The linked set keeps the order of insertion: the optional org name field first, then the
        // dimension fields.
        Set<String> fieldSet = new LinkedHashSet<>();
        MultiOrgShareEnum multiOrgShare = PARuleHelper.computeAllocationMultiOrgShare(ruleStepId, orgDimNum);
        // When multi-org sharing is on, the org dimension's number gets ".name" appended; for
        // example a number "org" becomes "org.name".
        if (MultiOrgShareEnum.YES == multiOrgShare) {
            DynamicObject orgDimDy = PAAnalysisModelHelper.queryModelNecessityOrgDimension(analysisModelId);
            String orgNumber = orgDimDy.getString("dimension_entry.dimension.number") + ".name";
            fieldSet.add(orgNumber);
        }

        Set<String> dimSet = new LinkedHashSet<>();
        if (!StringUtils.isEmpty(dimensionStr)) {
            // For example "a,,b,a" yields a and b: empty pieces are skipped and repeats collapse.
            // Pieces are not trimmed, so " b" stays distinct from "b".
            String[] dimNumbers = dimensionStr.split(",");
            for (String dimNumber : dimNumbers) {
                if (StringUtils.isNotEmpty(dimNumber)) {
                    dimSet.add(dimNumber);
                }
            }
        }

        // With no user dimensions, the receiver dimensions of the rule step are used instead. A
        // null or zero step id adds nothing, which can leave only the org field, or an empty set.
        if (dimSet.isEmpty()) {
            if (ruleStepId != null && ruleStepId != 0) {
                List<Long> receiveDimIdList = PARuleHelper.getAllocationRuleReceiverDimList(ruleStepId);
                Set<String> dimNameSet = PAAnalysisModelHelper.getDimNameFieldSet(analysisModelId, receiveDimIdList);
                fieldSet.addAll(dimNameSet);
            }
        } else {
            fieldSet.addAll(dimSet);
        }

        return fieldSet;
    }
}
