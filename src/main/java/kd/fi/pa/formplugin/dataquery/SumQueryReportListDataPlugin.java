/*
 * Builds a report of how one measure's amounts moved through an allocation rule step. Summary rows
 * filtered by org, period, account and common filters are inner-joined with the detail rows of the
 * chosen execution log and with rule log rows that carry a send rate. Map functions then produce
 * before-allocation, send, receive and after-allocation fields, which are summed per dimension
 * group and sorted. query must run before getColumns, because it stores the data model that
 * getColumns reads for the analysis model, measure precision and selected dimensions. The tree
 * node picked in the account tree narrows the account filter and supplies account attribute values
 * when grouping by account attributes.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TextReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.AccountHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.utils.AnalysisModelUtil;

/**
 * description: 发送接收数据查询报表列表
 */
public class SumQueryReportListDataPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(SumQueryReportListDataPlugin.class);
    /**
     * 发送接收数据查询 数据模型
     */
    private SumQueryDataModel sumQueryDataModel;


    /**
     * The keys are the field keys of the four decimal columns and the names summed in query. The
     * LinkedHashMap keeps the display order before, send, receive, after. Each call builds a new
     * read-only map.
     */
    public Map<String, String> getOriginalFixedColumn() {
        // 固定列字段 和 显示名
        Map<String, String> fixedColumnMap = new LinkedHashMap<>(8);
        fixedColumnMap.put("beforeallocation", ResManager.loadKDString("分摊前数据", "SumQueryReportListDataPlugin_2", "fi-pa-formplugin", new Object[0]));
        fixedColumnMap.put("send", ResManager.loadKDString("发送数据", "SumQueryReportListDataPlugin_3", "fi-pa-formplugin", new Object[0]));
        fixedColumnMap.put("receive", ResManager.loadKDString("接收数据", "SumQueryReportListDataPlugin_4", "fi-pa-formplugin", new Object[0]));
        fixedColumnMap.put("afterallocation", ResManager.loadKDString("分摊后数据", "SumQueryReportListDataPlugin_5", "fi-pa-formplugin", new Object[0]));
        // 只读列表
        return Collections.unmodifiableMap(fixedColumnMap);
    }

    /**
     * Runs the whole pipeline for one request and returns rows ordered by the sign-sort fields
     * that SumQueryCalMapFunction adds.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, final Object selectedTreeNode) throws Throwable {

        // The model is stored in the field here so that getColumns can use it later. Both joins
        // are INNER. A detail row is kept only if its subexeclogid matches a log id and its
        // execparentbillid matches a summary id that passed the org, period and account filters.
        // The account map must be built before the map step that consumes it.
        try {
            // 数据模型对象化
            this.sumQueryDataModel = new SumQueryDataModel(reportQueryParam);
            // 1.Initialize
            // 1.1 group field 用于分组的字段，由维度字段及其PK字段组成；
            String[] groupField = getGroupFields(this.sumQueryDataModel);
            // 1.2 分组字段中是否包含会计科目维度的属性字段
            boolean groupedByAccount = isGroupedByAccountDim(this.sumQueryDataModel);
            // 1.3 获得会计科目维度对应的值
            Map<String, Object> accountMap = getAccountMap(this.sumQueryDataModel, selectedTreeNode);

            // 2.Summary Data
            DataSet summaryDataSet = getSummaryDataSet(this.sumQueryDataModel, selectedTreeNode);
            // 3.Detail Data
            DataSet detailDataSet = getDetailDataSet(this.sumQueryDataModel);
            // 4.Log Data
            DataSet logDataSet = getLogDataSet(this.sumQueryDataModel);
            // 5.Join Detail + Log to Summary DataSet
            // 5.1 join detailDataSet with logDataSet
            DataSet joinLogDataSet = detailDataSet.join(logDataSet, JoinType.INNER).on("subexeclogid", "logid")
                    .select(detailDataSet.getRowMeta().getFieldNames(), logDataSet.getRowMeta().getFieldNames()).finish();

            // 5.2  inner join detail 与 summary
            DataSet joinSummaryDataSet = joinLogDataSet.join(summaryDataSet, JoinType.INNER).on("execparentbillid", "summaryid")
                    .select(joinLogDataSet.getRowMeta().getFieldNames(), summaryDataSet.getRowMeta().getFieldNames()).finish();

            // 6.Account Judge
            DataSet accountDataSet = joinSummaryDataSet.map(new SumQueryAccountMapFunction(groupedByAccount, accountMap,
                    joinSummaryDataSet.getRowMeta()));
            // 7.开始 计算
            DataSet rateDataSet = accountDataSet.map(new SumQueryRateMapFunction(this.sumQueryDataModel.getMeasureDy().getString("number"), accountDataSet.getRowMeta()));
            // 8.分摊前 、发送、 接收、分摊后 汇总
            DataSet groupDataSet = rateDataSet.groupBy(groupField).sum("beforeallocation").sum("send").sum("receive").sum("afterallocation").finish();
            // 9. 计算 分摊前、 发送、 接收、分摊后 的正负排序
            DataSet calDataSet = groupDataSet.map(new SumQueryCalMapFunction(groupDataSet.getRowMeta()));
            // 10. 最后排序
            return calDataSet.orderBy(new String[]{"beforeallocationsort desc", "sendsort desc",
                    "receivesort desc"});
        } catch (Exception ex) {
            // Any checked or runtime exception from any step is rethrown as a report query error,
            // with its message placed in the localized text.
            throw new KDBizException(ex, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询失败：%s", "SumQueryReportListDataPlugin_0", "fi-pa-formplugin", new Object[0]), ex.getMessage()));
        }

    }

    /**
     * 生成固定列
     */
    private List<AbstractReportColumn> fixedColumnListBuild(int precision) {
        // Builds one decimal column per fixed entry, in map order. Each column uses the measure's
        // scale, has summary type 1 and shows zeros instead of blanks. For example, a precision of
        // 4 gives four decimal places on all four columns.
        return this.getOriginalFixedColumn().entrySet().stream().map(
                entry -> {
                    DecimalReportColumn column = new DecimalReportColumn();
                    column.setFieldType("decimal");
                    column.setScale(precision);
                    column.setSummary(1);
                    column.setZeroShow(true);
                    column.setFieldKey(entry.getKey());
                    column.setCaption(new LocaleString(entry.getValue()));
                    return column;
                }
        ).collect(Collectors.toList());
    }

    /**
     * The list passed in is not used. The fixed columns are rebuilt from the measure precision and
     * appended after one column per selected dimension. This depends on query having set
     * sumQueryDataModel first.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> fixedColumnList) throws Throwable {

        try {
            Long analysisModelId = this.sumQueryDataModel.getAnalysisModelId();
            Map<String, DynamicObject> dimFieldDyMap = PAAnalysisModelHelper.getDimFieldDyMap(analysisModelId);
            Map<String, String> dimFieldMap = PAAnalysisModelHelper.getDimFieldMap(analysisModelId);
            // 如果有对应度量的精度，则采用对应的精度，否则使用默认的精度2
            DynamicObject measureDy = this.sumQueryDataModel.getMeasureDy();
            int precision = 2;

            // The measure is read for precision only when its entity type defines that property;
            // otherwise the scale stays at 2.
            if (measureDy.getDataEntityType().getProperties().get("precision") != null) {
                precision = measureDy.getInt("precision");
            }

            fixedColumnList = this.fixedColumnListBuild(precision);
            List<AbstractReportColumn> columnList = new ArrayList<>();
            Set<String> dimSetData = this.sumQueryDataModel.getDimSetData();
            AbstractReportColumn column;
            String dimName;
            // Columns follow the iteration order of the model's dimension set. A dimension with no
            // configuration in the analysis model is skipped and gets no column.
            for (String dimNumber : dimSetData) {
                dimName = dimFieldMap.get(dimNumber);
                DynamicObject dimDy = dimFieldDyMap.get(dimNumber);
                if (dimDy == null) {
                    continue;
                }

                // Enumeration dimensions become combo columns whose items come from the value and
                // title of each enum entry row. Every other dimension type becomes a plain text
                // column that is visible and not hyperlinked.
                DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimDy.getString("dimensiontype"));
                switch (dimensionTypeEnum) {
                    case DENUMS:
                        List<ValueMapItem> comboItems = dimDy.getDynamicObjectCollection("entryentityenums").stream().map(
                                dy -> new ValueMapItem((String) null, dy.getString("value"), new LocaleString(dy.getString("title")))
                        ).collect(Collectors.toList());
                        column = this.createComboColumn(dimNumber, dimName, comboItems);
                        columnList.add(column);
                        break;
                    default:
                        column = this.createTextColumn(dimNumber, dimName, false, false);
                        columnList.add(column);
                        break;
                }

            }

            // When no dimension produced a column, only the four amount columns are returned.
            // Otherwise the dimension columns come first.
            if (columnList.isEmpty()) {
                return fixedColumnList;
            } else {
                columnList.addAll(fixedColumnList);
                return columnList;
            }
        } catch (Exception ex) {
            throw new KDBizException(ex, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("数据查询列构建失败：%s", "SumQueryReportListDataPlugin_1", "fi-pa-formplugin", new Object[0]), ex.getMessage()));
        }

    }

    /**
     * 得到汇总数据
     */
    private DataSet getSummaryDataSet(SumQueryDataModel sumQueryDataModel, Object selectedTreeNode) {
        // Only the summary id is selected, renamed to summaryid, because it is used just as the
        // join key against the detail execparentbillid.
        String entityNumber = AnalysisModelUtil.buildEntityNumber(sumQueryDataModel.getAnalysisModelDy().getString("tablenumber"));
        String selectFields = "id summaryid";
        QFilter[] qFilters = getSummaryQFilters(sumQueryDataModel, selectedTreeNode);
        return QueryServiceHelper.queryDataSet("SumQuery.SummaryDataSet", entityNumber, selectFields, qFilters, null);
    }

    /**
     * 得到汇总数据的查询条件
     */
    private QFilter[] getSummaryQFilters(SumQueryDataModel sumQueryDataModel, Object selectedTreeNode) {
        // Collects only the filters whose inputs are present, so a request with no org, no period
        // and no tree node is filtered by the common filters alone.
        List<QFilter> qFilterList = new ArrayList<>();
        List<Long> orgIdList = sumQueryDataModel.getOrgIdList();
        Long periodId = sumQueryDataModel.getPeriodId();
        Long analysisModelId = sumQueryDataModel.getAnalysisModelId();
        Set<Long> accountIdSet = sumQueryDataModel.getAccountSetData();
        List<QFilter> commonQFilterList = sumQueryDataModel.getCommonQFilterList();

        // org
        if (orgIdList != null && !orgIdList.isEmpty()) {
            // Filters on the field named by the model's required org dimension. This is added only
            // for a non-empty org list.
            DynamicObject orgDimDy = PAAnalysisModelHelper.queryModelNecessityOrgDimension(analysisModelId);
            QFilter orgFilter = new QFilter(orgDimDy.getString("dimension_entry.dimension.number"), "in", orgIdList);
            qFilterList.add(orgFilter);
        }

        // period
        if (periodId != null && periodId != 0L) {
            // A null or zero period id adds no period filter.
            DynamicObject periodDimDy = PAAnalysisModelHelper.queryModelNecessityTimeDimension(analysisModelId);
            QFilter periodFilter = new QFilter(periodDimDy.getString("dimension_entry.dimension.number"), "=", periodId);
            qFilterList.add(periodFilter);
        }

        // account
        String selectedTreeNodeStr = (String) selectedTreeNode;
        // The node must be a String. A null or empty node adds no account filter.
        if (!StringUtils.isEmpty(selectedTreeNodeStr)) {
            DynamicObject accountDimDy = PAAnalysisModelHelper.queryModelNecessityAccountDimension(analysisModelId);
            // 根节点：所选科目及其全部上下级科目
            if (StringUtils.equals("-1", selectedTreeNodeStr)) {
                // The root node "-1" keeps the selected accounts plus all their ancestors and
                // descendants, the same set the tree plugin displays. For example, selected {10},
                // parent {1} and children {11, 12} give the filter in (1, 10, 11, 12).
                Set<Long> parentAccountIdSet = AccountHelper.getAllParentIds(accountIdSet);
                Set<Long> childAccountIdSet = AccountHelper.getAllChildIds(accountIdSet);
                Set<Long> idSet = new HashSet<>();
                idSet.addAll(accountIdSet);
                idSet.addAll(parentAccountIdSet);
                idSet.addAll(childAccountIdSet);
                QFilter accountFilter = new QFilter(accountDimDy.getString("dimension_entry.dimension.number"), "in", idSet);
                qFilterList.add(accountFilter);

            } else {

                // Any other node is parsed as an account id, and only that account and its
                // descendants are kept, not its ancestors. A non-numeric id throws here, and query
                // wraps the exception.
                Set<Long> selectedIdSet = Collections.singleton(Long.valueOf(selectedTreeNodeStr));
                Set<Long> childAccountIdSet = AccountHelper.getAllChildIds(selectedIdSet);

                Set<Long> idSet = new HashSet<>();
                idSet.addAll(selectedIdSet);
                idSet.addAll(childAccountIdSet);

                QFilter accountFilter = new QFilter(accountDimDy.getString("dimension_entry.dimension.number"), "in", idSet);
                qFilterList.add(accountFilter);
            }
        }

        // Model-wide common filters are appended last and are combined with the filters above.
        if (commonQFilterList != null && !commonQFilterList.isEmpty()) {
            qFilterList.addAll(commonQFilterList);
        }

        return qFilterList.toArray(new QFilter[]{});
    }

    /**
     * 得到明细数据
     */
    private DataSet getDetailDataSet(SumQueryDataModel sumQueryDataModel) {
        // Detail rows come from the detail entity of the same analysis model table as the summary.
        String entityNumber = AnalysisModelUtil
                .buildDetailEntityNumber(sumQueryDataModel.getAnalysisModelDy().getString("tablenumber"));
        String selectFields = getDetailSelectFields(sumQueryDataModel);
        QFilter[] qFilters = getDetailQFilters(sumQueryDataModel);
        return QueryServiceHelper.queryDataSet("SumQuery.DetailDataSet", entityNumber, selectFields, qFilters, null);
    }

    /**
     * 得到明细数据的select字段：包含维度、度量，其余字段
     */
    private String getDetailSelectFields(SumQueryDataModel sumQueryDataModel) {
        // A HashSet removes fields that appear both as a dimension and in the extra set, so the
        // selected column order is not fixed.
        Set<String> fieldSet = new HashSet<>();

        // 维度
        Set<String> dimSetData = sumQueryDataModel.getDimSetData();
        fieldSet.addAll(dimSetData);

        // 维度的PK
        Set<String> dimPKFieldSet = PAAnalysisModelHelper.getDimPkFieldSet(dimSetData);
        fieldSet.addAll(dimPKFieldSet);

        // 度量
        DynamicObject measureDy = sumQueryDataModel.getMeasureDy();
        String measureNumber = measureDy.getString("number");
        fieldSet.add(measureNumber);

        // 其余字段
        Set<String> extraSet = new HashSet<>();
        // execparentbillid is the join key to the summary and subexeclogid is the join key to the
        // log rows. The other fields are read later in the pipeline.
        extraSet.add("id");
        extraSet.add("execparentbillid");
        extraSet.add("subexeclogid");
        extraSet.add("datastatus");

        fieldSet.addAll(extraSet);

        return String.join(",", fieldSet);
    }

    /**
     * 得到明细数据查询条件：执行记录 = logId，且子执行记录属于该规则步骤下执行状态为2、规则类型为B的记录
     */
    private QFilter[] getDetailQFilters(SumQueryDataModel sumQueryDataModel) {
        // Finds the sub-execution logs of the chosen execution log and rule step that have rule
        // type B and status 2. These are the same four conditions that getLogDataSet uses, so
        // detail rows and log rows refer to the same records.
        QFilter logPkFilter = new QFilter("execution_logpk", "=", sumQueryDataModel.getExecLogId());
        QFilter rulePkFilter = new QFilter("rule_pk", "=", sumQueryDataModel.getRuleStepId());
        QFilter ruleTypeFilter = new QFilter("rule_type", "=", "B");
        QFilter execStatusFilter = new QFilter("execution_status", "=", "2");
        List<Object> subExecLogIdList = QueryServiceHelper.queryPrimaryKeys("SumQuery.LogDataSet", "pa_ruleexeclog", new QFilter[]{logPkFilter, rulePkFilter, ruleTypeFilter, execStatusFilter}, null, -1);

        // Detail rows must belong to the execution log and to one of the sub-logs found above.
        QFilter execLogFilter = new QFilter("execlogid", "=", sumQueryDataModel.getExecLogId());
        QFilter subExecLogFilter = new QFilter("subexeclogid", "in", subExecLogIdList);

        return new QFilter[]{execLogFilter, subExecLogFilter};
    }

    /**
     * 得到执行记录数据
     */
    private DataSet getLogDataSet(SumQueryDataModel sumQueryDataModel) {
        // Returns each matching log's id as logid, the join key for detail subexeclogid, together
        // with its sendrate.
        QFilter logPkFilter = new QFilter("execution_logpk", "=", sumQueryDataModel.getExecLogId());
        QFilter rulePkFilter = new QFilter("rule_pk", "=", sumQueryDataModel.getRuleStepId());
        QFilter ruleTypeFilter = new QFilter("rule_type", "=", "B");
        QFilter execStatusFilter = new QFilter("execution_status", "=", "2");

        return QueryServiceHelper.queryDataSet("SumQuery.LogDataSet", "pa_ruleexeclog", "id logid,sendrate", new QFilter[]{logPkFilter, rulePkFilter, ruleTypeFilter, execStatusFilter}, null);
    }

    /**
     * Returns true when a group field is a property path on the account dimension, meaning its
     * text before the first dot equals the account dimension's field name. For example, with
     * account dimension "account", the field "account.number" gives true, while a bare "account"
     * has no dot and is ignored.
     */
    private boolean isGroupedByAccountDim(SumQueryDataModel sumQueryDataModel) {
        Long analysisModelId = sumQueryDataModel.getAnalysisModelId();
        DynamicObject accountDimDy = PAAnalysisModelHelper.queryModelNecessityAccountDimension(analysisModelId);
        String[] groupFields = getGroupFields(sumQueryDataModel);
        boolean hasAccountField = false;
        String accountNumber = accountDimDy.getString("dimension_entry.dimension.number");
        for (String field : groupFields) {
            if (field.contains(".")) {
                String[] strings = field.split("\\.");
                if (strings.length > 0) {
                    String number = strings[0];
                    if (StringUtils.equals(number, accountNumber)) {
                        hasAccountField = true;
                        break;
                    }
                }
            }
        }

        return hasAccountField;
    }

    /**
     * Maps each group field of the form "<accountDim>.<attr>" to that attribute's value on the
     * selected account. Localized values are reduced to their current-locale text.
     */
    private Map<String, Object> getAccountMap(SumQueryDataModel sumQueryDataModel, Object selectedTreeNode) {
        if (selectedTreeNode == null) {
            return new HashMap<>();
        }
        // A null node, "0" or the root "-1" gives an empty map, meaning no single account is
        // selected.
        long accountId = Long.parseLong((String) selectedTreeNode);
        if (accountId == 0L || accountId == -1L) {
            return new HashMap<>();
        }
        Long analysisModelId = sumQueryDataModel.getAnalysisModelId();

        DynamicObject accountDimDy = PAAnalysisModelHelper.queryModelNecessityAccountDimension(analysisModelId);


        DynamicObject accountDy = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");

        String accountNumber = accountDimDy.getString("dimension_entry.dimension.number");
        String[] groupFields = getGroupFields(sumQueryDataModel);
        Map<String, Object> map = new HashMap<>();
        for (String field : groupFields) {
            if (field.contains(".")) {
                // The limit of 2 splits only at the first dot, so "account.parent.number" gives
                // the attribute "parent.number".
                String[] strings = field.split("\\.",2);
                if (strings.length > 1) {
                    String number = strings[0];
                    String attr;
                    if (StringUtils.equals(number, accountNumber)) {
                        attr = strings[1];
                    } else {
                        continue;
                    }
                    Object attrValue = accountDy.get(attr);
                    if (attrValue instanceof OrmLocaleValue) {
                        map.put(field, ((OrmLocaleValue)attrValue).getLocaleValue());
                    } else {
                        map.put(field, attrValue);
                    }
                }
            }
        }

        return map;
    }


    /**
     * The group fields are the union of the selected dimension fields and their PK fields. The
     * dimension fields are added into the set returned by the helper. query calls this three times
     * for one request.
     */
    private String[] getGroupFields(SumQueryDataModel sumQueryDataModel) {

        Set<String> dimDataSet = sumQueryDataModel.getDimSetData();
        Set<String> dimPKFieldSet = PAAnalysisModelHelper.getDimPkFieldSet(dimDataSet);
        dimPKFieldSet.addAll(dimDataSet);

        return dimPKFieldSet.toArray(new String[]{});
    }

    /**
     * Builds a visible or hidden, optionally hyperlinked text column keyed by the dimension field.
     */
    private AbstractReportColumn createTextColumn(String columnKey, String columnCaption, boolean isHyperlink, boolean isHide) {
        TextReportColumn textReportColumn = new TextReportColumn();
        textReportColumn.setFieldKey(columnKey);
        textReportColumn.setCaption(new LocaleString(columnCaption));
        textReportColumn.setFieldType("text");
        textReportColumn.setHyperlink(isHyperlink);
        textReportColumn.setHide(isHide);
        return textReportColumn;
    }

    /**
     * Items are set only when the list is non-empty, so a dimension without enum entries gets a
     * combo column with no items.
     */
    private AbstractReportColumn createComboColumn(String columnKey, String columnCaption, List<ValueMapItem> comboItems) {
        ComboReportColumn comboReportColumn = new ComboReportColumn();
        comboReportColumn.setFieldKey(columnKey);
        comboReportColumn.setCaption(new LocaleString(columnCaption));
        comboReportColumn.setFieldType("combofield");
        if (!CollectionUtils.isEmpty(comboItems)) {
            comboReportColumn.setComboItems(comboItems);
        }

        return comboReportColumn;
    }

}
