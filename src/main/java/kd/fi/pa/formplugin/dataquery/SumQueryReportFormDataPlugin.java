/*
 * Drives a summary-query report form in which the user picks an analysis model, business rule,
 * rule step, measure, organizations, period and execution batch, each through a picker narrowed by
 * the fields chosen before it. A change to an upstream field clears the fields below it, and the
 * measure, execution batch, summary-dimension combo and filter-grid columns are recomputed from
 * the current model and step. verifyQuery accepts a query only when every required field is
 * filled, the model has its data table and the chosen execution log still exists. The search box
 * steps through tree rows whose text matches, one per Enter, keeping its match list and position
 * in the page cache under keys prefixed with the page id; afterQuery resets that cache so the next
 * search rebuilds its matches from the new tree.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.IReportTreeModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportTree;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.utils.AnalysisModelUtil;

/**
 * @description 汇总查询表单插件
 */
public class SumQueryReportFormDataPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        BeforeFilterF7SelectListener, SearchEnterListener{

    private static final Log logger = LogFactory.getLog(SumQueryReportFormDataPlugin.class);

    @Override
    public void initialize() {
        // Declaring the filter panel as a custom control makes the framework ask onGetControl for
        // it, which is where the wrapper is put in.
        this.getView().addCustomControls(new String[] { "reportfilterap" });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if ("reportfilterap".equals(key)) {
            final Control control = e.getControl();
            // The instanceof check stops the panel from being wrapped again when it is already a
            // SumQueryReportFilter; a null control is left to the framework.
            if (control != null && !(control instanceof SumQueryReportFilter)) {
                e.setControl(SumQueryReportFilter.create(((ReportFilter)control)));
            }
        }
    }

    /**
     * Rebuilds the summary-dimension combo and the filter-grid columns from whatever analysis
     * model the form holds before binding; with no model both are emptied, and with a model that
     * has no data table both are emptied and an error is shown.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        resetSummaryDim();
        resetFilterCondition();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        // The && chain stops at the first missing field, so the user sees only one error at a
        // time, in the same order as the picker dependencies: model, rule, step, measure, org,
        // period, batch.
        boolean mustInputResult = validateModel()
                && validateBusinessRule()
                && validateRuleStep()
                && validateMeasure()
                && validateOrg()
                && validatePeriod()
                && validateBatch();
        if (mustInputResult){
            Long modelId = (Long) model.getValue("analysismodel_id");
            // The model's data table must exist before querying; resetSummaryDim and
            // resetFilterCondition show the same message when it does not.
            boolean modelExist = PAAnalysisModelHelper.isExist(modelId);
            if (!modelExist){
                view.showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。",
                        "SumQueryReportFormDataPlugin_6", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            // validateBatch has already required execlogid to be non-empty; the log is checked
            // again here because it may have been removed after it was picked.
            String execLogId = (String) model.getValue("execlogid");
            boolean logExist = QueryServiceHelper.exists("pa_executionlog", Long.valueOf(execLogId));
            if (!logExist){
                view.showErrorNotification(ResManager.loadKDString("该执行批次数据有误，请重新选择。",
                        "SumQueryReportFormDataPlugin_7", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // execnumber is not a basedata picker; clicking it opens the execution-log list through
        // openExecLogF7, and the chosen row comes back in closedCallBack.
        addClickListeners("execnumber");
        BasedataEdit analysisModelEdit = this.getControl("analysismodel");
        analysisModelEdit.addBeforeF7SelectListener(this);
        BasedataEdit businessRuleEdit = this.getControl("businessrule");
        businessRuleEdit.addBeforeF7SelectListener(this);
        BasedataEdit ruleStepEdit = this.getControl("rulestep");
        ruleStepEdit.addBeforeF7SelectListener(this);
        BasedataEdit measureEdit = this.getControl("measure");
        measureEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodEdit = this.getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
        BasedataEdit accountEdit = this.getControl("account");
        accountEdit.addBeforeF7SelectListener(this);
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals("execnumber", key)){
            // The log list is filtered by model and business rule, so those must be set; the rule
            // step is required too, matching the gate in processExecNumber. Each failed check
            // shows its own error.
            if (validateModel() && validateBusinessRule() && validateRuleStep()){
                openExecLogF7();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The action id must match the one given to the CloseCallBack in openExecLogF7; a
        // cancelled or empty selection leaves the current batch untouched.
        if (StringUtils.equals("execLogF7", actionId)){
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
            if (selectedRowCollection == null || selectedRowCollection.isEmpty()){
                return;
            }
            // Only the first selected row is used, and the log is queried again to get its number
            // for display.
            ListSelectedRow selectedRow = selectedRowCollection.get(0);
            Long execLogId = (Long) selectedRow.getPrimaryKeyValue();
            QFilter idFilter = new QFilter("id", "=", execLogId);
            DynamicObject logDy = QueryServiceHelper.queryOne("pa_executionlog", "id,number", new QFilter[] { idFilter });
            // execnumber is set before execlogid because setting execnumber fires propertyChanged,
            // which clears execlogid when the number is empty; writing the id afterwards keeps the
            // id that was just picked.
            this.getModel().setValue("execnumber", logDy.getString("number"));
            this.getModel().setValue("execlogid", logDy.getLong("id"));
        }
    }

    /**
     * Narrows each basedata picker to choices consistent with the fields above it, cancelling the
     * picker after an error when a prerequisite is empty. Rule and account need the model; step
     * needs model and rule; measure and org need model, rule and step; period needs model and
     * rule. Filters added to the event are combined, so a row must pass all of them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        String fieldKey = evt.getProperty().getName();
        if (StringUtils.equals("analysismodel", fieldKey)){
            // Models offered are only those whose ids come from the summary-query model list
            // helper.
            List<Long> modelIdList = PAAnalysisModelHelper.getSummaryQueryModelIdList();
            evt.addCustomQFilter(new QFilter("id", "in", modelIdList));
        } else if (StringUtils.equals("businessrule", fieldKey)){
            if (!validateModel()){
                evt.setCancel(true);
                return;
            }
            // The permission lookup runs for the current user against the business-rule entity
            // with fixed arguments; when the user lacks all-org permission, rules are limited by a
            // base-data filter over the permitted orgs.
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "15", "pa", "pa_businessrule", "47150e89000000ac");
            if (!permOrgResult.hasAllOrgPerm()) {
                List<Long> orgIdList = permOrgResult.getHasPermOrgs();
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pa_businessrule",orgIdList,true);
                evt.addCustomQFilter(baseDataFilter);
            }
            Long modelId = (Long) model.getValue("analysismodel_id");
            // Whatever the permission result, rules are also limited to the selected analysis
            // model.
            evt.addCustomQFilter(new QFilter("analysismodel", "=", modelId));
        } else if (StringUtils.equals("rulestep", fieldKey)){
            if (!validateModel()){
                evt.setCancel(true);
                return;
            }
            if (!validateBusinessRule()){
                evt.setCancel(true);
                return;
            }
            Long businessRuleId = (Long) model.getValue("businessrule_id");
            // Steps offered are the allocation rules that belong to the selected business rule.
            List<Long> allocationRuleIdList = PARuleHelper.getAllocationRuleIdList(businessRuleId);
            evt.addCustomQFilter(new QFilter("id", "in", allocationRuleIdList));
        } else if (StringUtils.equals("measure", fieldKey)){
            if (!validateModel()){
                evt.setCancel(true);
                return;
            }
            if (!validateBusinessRule()){
                evt.setCancel(true);
                return;
            }
            if (!validateRuleStep()){
                evt.setCancel(true);
                return;
            }
            Long ruleStepId = (Long) model.getValue("rulestep_id");
            // Measures offered are those listed in the step's multi-basedata field; if the step
            // cannot be loaded no filter is added here.
            DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(ruleStepId, "pa_sharerulenew");
            if (allocationRuleDy != null){
                DynamicObjectCollection measureDyCol = allocationRuleDy.getDynamicObjectCollection("mulbasedatafield");
                List<Long> measureIdList = measureDyCol.stream()
                        .map(dy -> dy.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                evt.addCustomQFilter(new QFilter("id", "in", measureIdList));
            }
        } else if (StringUtils.equals("org", fieldKey)){
            if (!validateModel()){
                evt.setCancel(true);
                return;
            }
            if (!validateBusinessRule()){
                evt.setCancel(true);
                return;
            }
            if (!validateRuleStep()){
                evt.setCancel(true);
                return;
            }
            // Org permission is checked against the summary-query entity, not the business-rule
            // entity; a user with all-org permission gets no permission filter.
            HasPermOrgResult permResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "15", "pa", "pa_sumquery", "47150e89000000ac");
            if (!permResult.hasAllOrgPerm()) {
                List<Long> orgIdList = permResult.getHasPermOrgs();
                evt.addCustomQFilter(new QFilter("id", "in", orgIdList));
            }
            Long ruleStepId = (Long) model.getValue("rulestep_id");
            Long modelId = (Long) model.getValue("analysismodel_id");
            // The step's own org filter is added on top of the permission filter, so an org must
            // pass both; a null result adds nothing.
            QFilter orgFilter = PARuleHelper.getAllocationRuleOrgFilter(ruleStepId, modelId);
            if (orgFilter != null){
                evt.addCustomQFilter(orgFilter);
            }
        } else if (StringUtils.equals("period", fieldKey)){
            if (!validateModel()){
                evt.setCancel(true);
                return;
            }
            if (!validateBusinessRule()){
                evt.setCancel(true);
                return;
            }
            Long businessRuleId = (Long) model.getValue("businessrule_id");
            Long modelId = (Long) model.getValue("analysismodel_id");
            // Periods are limited by the business rule and model; a null filter leaves the period
            // list open.
            QFilter periodFilter = PARuleHelper.getBusinessRulePeriodFilter(businessRuleId, modelId);
            if (periodFilter != null){
                evt.addCustomQFilter(periodFilter);
            }
        } else if (StringUtils.equals("account", fieldKey)){
            if (!validateModel()){
                evt.setCancel(true);
                return;
            }
            Long modelId = (Long) model.getValue("analysismodel_id");
            // The model's required account dimension is resolved to its dimension record, and
            // accounts are limited by that dimension's type filter when there is one.
            DynamicObject accountDimDy = PAAnalysisModelHelper.queryModelNecessityAccountDimension(modelId);
            DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(accountDimDy.get("dimension_entry.dimension.id"), "pa_dimension");
            QFilter accountTypeFilter = PADimensionHelper.getDimensionTypeQFilter(dimDy);
            if (accountTypeFilter != null){
                evt.addCustomQFilter(accountTypeFilter);
            }
        }
    }

    /**
     * Handles basedata pickers opened from rows of the filter grid. Field names of the form
     * dimension.property have two parts, and the first part is the dimension number; for
     * "dimA.number" it looks up the dimension numbered dimA within the model's analysis system and
     * adds its group filter. Other field names and a missing model add no filter.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        String[] fieldNameSplit = evt.getFieldName().split("\\.");
        // 只处理维度的基础资料字段
        if (fieldNameSplit.length == 2) {
            Long modelId = (Long) getModel().getValue("analysismodel_id");
            DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
            if (modelDy != null) {
                QFilter numberFilter = new QFilter("number", "=", fieldNameSplit[0]);
                QFilter systemFilter = new QFilter("system", "=", modelDy.getDynamicObject("analysis_system").getPkValue());
                DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension", new QFilter[]{numberFilter, systemFilter});
                QFilter dimGroupFilter = PADimensionHelper.getDimGroupFilter(dimDy);
                if (dimGroupFilter != null){
                    evt.addCustomQFilter(dimGroupFilter);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each setValue below raises this event again for the cleared field, so the clearing
        // cascades. A model change clears the rule, which clears step and period, which clears org
        // and recomputes measure and batch.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        if (StringUtils.equals("analysismodel", name)){
            model.setValue("businessrule", null);
            model.setValue("account", null);
            // Combo items and filter columns come from the new model, so both are rebuilt and any
            // chosen dimensions and conditions are dropped.
            processSummaryDim();
            processFilterCondition();
        } else if (StringUtils.equals("businessrule", name)){
            model.setValue("rulestep", null);
            model.setValue("period", null);
        } else if (StringUtils.equals("rulestep", name)){
            model.setValue("org", null);
            processMeasure();
            // With the step cleared, processExecNumber sets execnumber to null, and the execnumber
            // branch below then clears execlogid too.
            processExecNumber();
        }
        if (StringUtils.equals("execnumber", name)){
            // When the batch number is emptied, the stored log id is cleared with it, so
            // validateBatch fails instead of querying with a stale id.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue)){
                model.setValue("execlogid", null);
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The previous match list refers to the old tree, so it is dropped after every query; the
        // next search recomputes matches from the new tree.
        resetPageCache();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After the reset operation the combo and filter grid are rebuilt from whatever model
        // value then remains, as in beforeBindData.
        if (StringUtils.equals("reset", operateKey)){
            resetSummaryDim();
            resetFilterCondition();
        }
    }

    /**
     * Each Enter with the same text moves to the next match, wrapping to the first after the last.
     * With three matches for "abc", the first Enter stores the matches and index 0, focuses match
     * 0 and stores 1; the next two focus matches 1 and 2; the fourth finds index 3 equal to the
     * size, resets it to 0 and focuses match 0 again. New text, or an emptied match cache after a
     * query, starts over.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        IReportView view = this.getView();
        String searchText = evt.getText();
        if (StringUtils.isEmpty(searchText)){
            view.showTipNotification(ResManager.loadKDString("搜索内容不能为空。",
                    "SumQueryReportFormDataPlugin_10", "fi-pa-formplugin", new Object[0]));
            return;
        }
        ReportTree reportTree = this.getControl("reporttreeap");
        IReportTreeModel reportModel = reportTree.getReportModel();
        List<TreeNode> treeNodeList = reportModel.getTreeModel().getNodes();
        // Nodes arrive as a flat list; grouping by parent id and attaching each group as children
        // lets rootNode.getTreeNode find any node by id during expansion.
        Map<String, List<TreeNode>> treeNodeMap = treeNodeList.stream()
                .collect(Collectors.groupingBy(TreeNode::getParentid));
        // 按父节点id为每个节点挂上子节点
        for (TreeNode treeNode : treeNodeList) {
            String id = treeNode.getId();
            List<TreeNode> childTreeNodeList = treeNodeMap.get(id);
            if (childTreeNodeList != null && !childTreeNodeList.isEmpty()) {
                treeNode.setChildren(childTreeNodeList);
            }
        }

        // 按文本匹配节点，排除id为-1的根节点
        List<TreeNode> matchTreeNodeList = treeNodeList.stream()
                .filter(treeNode -> treeNode.getText().contains(searchText) && !StringUtils.equals(treeNode.getId(), "-1"))
                .collect(Collectors.toList());
        // The root is the node with id "-1"; it is excluded from matches and used as the starting
        // point for parent lookups.
        TreeNode rootTreeNode = treeNodeList.stream().filter(treeNode -> StringUtils.equals(treeNode.getId(), "-1")).findAny().orElse(null);

        // 1. 定位树节点
        // 2. 跳到表格中该树节点的行
        // 在上面的过程中，需要将定位到的树节点及其所有直接和间接父节点设置为展开
        IPageCache pageCache = view.getPageCache();
        String pageId = pageCache.getPageId();
        String oldSearchTextCacheKey = pageId + "_" + "oldSearchText";
        String searchIndexCacheKey = pageId + "_" + "searchIndex";
        String matchNodesCacheKey = pageId + "_" + "matchNodes";
        String searchNodesCacheKey = pageId + "_" + "searchNodes";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> dataTreeNodeList;
        // 如果旧搜索文本不为空且与新搜索文本不等，或匹配节点缓存为空
        if ((StringUtils.isNotEmpty(oldSearchText) && !StringUtils.equals(oldSearchText, searchText))
        || StringUtils.isEmpty(matchNodesCache)){
            // 更新缓存
            dataTreeNodeList = matchTreeNodeList;
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isEmpty(searchNodesCache)){
                // Cached nodes are JSON copies; only their ids and parent ids are used to locate
                // the live rows.
                dataTreeNodeList = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                dataTreeNodeList = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // An empty list also rewrites the caches with the current empty matches and index 0, so
        // the next Enter searches afresh.
        if (dataTreeNodeList.isEmpty()){
            // 更新缓存
            dataTreeNodeList = matchTreeNodeList;
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));

            view.showTipNotification(ResManager.loadKDString("已完成搜索，有没找到搜索项。",
                    "SumQueryReportFormDataPlugin_11", "fi-pa-formplugin", new Object[0]));
        } else {
            String indexStr = pageCache.get(searchIndexCacheKey);
            if (StringUtils.isNotEmpty(indexStr)){
                // 选中当前树节点
                int index = Integer.parseInt(indexStr);
                // The index stored after the last match equals the list size, which is where the
                // search wraps back to the first match.
                if (index == dataTreeNodeList.size()){
                    index = 0;
                }
                focusTreeNode(reportTree, rootTreeNode, dataTreeNodeList.get(index));
                // 下次搜索定位到下一个匹配项
                index++;
                pageCache.put(searchIndexCacheKey, String.valueOf(index));
            } else {
                // 选中当前树节点
                focusTreeNode(reportTree, rootTreeNode, dataTreeNodeList.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The list in use is written back so the next Enter continues over the same matches.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
        }
    }

    /**
     * The validators share one pattern: read the field, show an error and return false when it is
     * empty. They gate both verifyQuery and the pickers, so a missing prerequisite shows the same
     * message either way.
     */
    private boolean validateModel(){
        DynamicObject analysisModelDy = (DynamicObject) this.getModel().getValue("analysismodel");
        if (analysisModelDy == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                    "SumQueryReportFormDataPlugin_0", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean validateBusinessRule(){
        DynamicObject businessRuleDy = (DynamicObject) this.getModel().getValue("businessrule");
        if (businessRuleDy == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务规则。",
                    "SumQueryReportFormDataPlugin_1", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean validateRuleStep(){
        DynamicObject ruleStepDy = (DynamicObject) this.getModel().getValue("rulestep");
        if (ruleStepDy == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择规则步骤。",
                    "SumQueryReportFormDataPlugin_2", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean validateMeasure(){
        DynamicObject measureDy = (DynamicObject) this.getModel().getValue("measure");
        if (measureDy == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择分摊度量值。",
                    "SumQueryReportFormDataPlugin_3", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean validateOrg(){
        // org is a multi-select field, so an empty collection counts as missing as well as null.
        DynamicObjectCollection orgDyCol = (DynamicObjectCollection) this.getModel().getValue("org");
        if (orgDyCol == null || orgDyCol.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择组织。",
                    "SumQueryReportFormDataPlugin_4", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean validatePeriod(){
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        if (periodDy == null){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择期间。",
                    "SumQueryReportFormDataPlugin_5", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean validateBatch(){
        String execNumber = (String) this.getModel().getValue("execnumber");
        String execLogId = (String) this.getModel().getValue("execlogid");
        // Both the displayed number and the hidden log id are required; propertyChanged clears the
        // id whenever the number is emptied.
        if (StringUtils.isEmpty(execNumber) || StringUtils.isEmpty(execLogId)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择执行批次。",
                    "SumQueryReportFormDataPlugin_8", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Map keys become combo values and map values become captions, in the map's iteration order.
     */
    private List<ComboItem> createComboItemList(Map<String, String> map){
        List<ComboItem> comboItemList = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(entry.getValue()));
            comboItem.setValue(entry.getKey());
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }

    /**
     * Keeps only the filter-grid columns of the model entity that belong to the given dimensions:
     * a column matches when its whole field name, or the part before its first '.', is in the set.
     * For {dimA} and columns dimA, dimA.name, dimB.name, the first two are kept. The LinkedHashMap
     * keeps column order and collapses repeated field names. A null or empty set returns an empty
     * list without loading metadata.
     */
    private List<Map<String, Object>> createCommonFilter(String modelNumber, Set<String> dimNumberSet){
        if (dimNumberSet == null || dimNumberSet.isEmpty()){
            return new ArrayList<>();
        }
        Map<String, Map<String, Object>> colMap = new LinkedHashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(modelNumber);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<Map<String, Object>> filterColumnList = entityTypeUtil.getFilterColumns(entityType);
        for (Map<String, Object> filterColumnMap : filterColumnList){
            String fieldName = (String) filterColumnMap.get("fieldName");
            if (dimNumberSet.contains(fieldName)){
                colMap.put(fieldName, filterColumnMap);
                continue;
            }
            int charIndex = fieldName.indexOf('.');
            String baseFieldNumber = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
            if (dimNumberSet.contains(baseFieldNumber)){
                colMap.put(fieldName, filterColumnMap);
            }
        }
        return new ArrayList<>(colMap.values());
    }

    /**
     * Defaults the measure to the first one listed on the selected step; with no step record or no
     * listed measures the measure is cleared.
     */
    private void processMeasure(){
        IDataModel model = this.getModel();
        Long ruleStepId = (Long) model.getValue("rulestep_id");
        DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(ruleStepId, "pa_sharerulenew");
        if (allocationRuleDy == null){
            model.setValue("measure", null);
        } else {
            DynamicObjectCollection measureDyCol = allocationRuleDy.getDynamicObjectCollection("mulbasedatafield");
            if (measureDyCol == null || measureDyCol.isEmpty()){
                model.setValue("measure", null);
            } else {
                Long measureId = measureDyCol.stream().map(dy -> dy.getLong("fbasedataid.id"))
                        .findFirst().orElse(0L);
                model.setValue("measure", measureId);
            }
        }
    }

    /**
     * Fills the batch with the most recent execution, one row ordered by execution_time
     * descending, among the logs for the model and business rule. The rule step is only a gate and
     * is not part of the log query. Any missing id, or no logs, clears the number, which in turn
     * clears execlogid through propertyChanged.
     */
    private void processExecNumber(){
        IDataModel model = this.getModel();
        Long modelId = (Long) this.getModel().getValue("analysismodel_id");
        Long businessRuleId = (Long) model.getValue("businessrule_id");
        Long ruleStepId = (Long) model.getValue("rulestep_id");
        if (modelId == null || modelId == 0L){
            model.setValue("execnumber", null);
        }else if (businessRuleId == null || businessRuleId == 0L) {
            model.setValue("execnumber", null);
        }else if (ruleStepId == null || ruleStepId == 0L) {
            model.setValue("execnumber", null);
        } else {
            List<Object> execLogIdList = PALogHelper.getExecLogIdList(modelId, businessRuleId);
            QFilter idFilter = new QFilter("id", "in", execLogIdList);
            DynamicObjectCollection execLogDyCol = QueryServiceHelper.query("pa_executionlog", "id,number",
                    new QFilter[] { idFilter }, "execution_time desc",1);
            if (execLogDyCol == null || execLogDyCol.isEmpty()){
                model.setValue("execnumber", null);
                return;
            }
            DynamicObject execLogDy = execLogDyCol.get(0);
            model.setValue("execnumber", execLogDy.getString("number"));
            model.setValue("execlogid", execLogDy.getLong("id"));
        }
    }

    /**
     * Used when the model changes: the dimension selection is always cleared and the items are
     * replaced; unlike resetSummaryDim it does not check that the model's table exists.
     */
    private void processSummaryDim(){
        IDataModel model = this.getModel();
        MulComboEdit mulComboEdit = this.getControl("dimension");
        Long modelId = (Long) model.getValue("analysismodel_id");
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (analysisModelDy == null){
            model.setValue("dimension", null);
            mulComboEdit.setComboItems(new ArrayList<>());
        }else {
            Map<String, String> dimFieldMap = PAAnalysisModelHelper.getDimFieldMap(modelId);
            List<ComboItem> comboItemList = createComboItemList(dimFieldMap);
            model.setValue("dimension", null);
            mulComboEdit.setComboItems(comboItemList);
        }
    }

    /**
     * Used when the model changes: the existing condition is always discarded, and the grid is
     * pointed at the model's data entity with columns limited to its non-necessary dimensions.
     * updateView pushes the new grid state to the client.
     */
    private void processFilterCondition(){
        FilterGrid filterGrid = this.getControl("filtergridap");
        Long modelId = (Long) this.getModel().getValue("analysismodel_id");
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (analysisModelDy == null){
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>());
            this.getView().updateView("filtergridap");
        } else {
            String modelNumber = AnalysisModelUtil.buildEntityNumber(analysisModelDy.getString("tablenumber"));
            Set<String> dimNumberSet = PAAnalysisModelHelper.getNoNecDimNumberList(modelId);
            List<Map<String, Object>> commonFilterList = createCommonFilter(modelNumber, dimNumberSet);

            filterGrid.SetValue(new FilterCondition());
            filterGrid.setEntityNumber(modelNumber);
            filterGrid.setFilterColumns(commonFilterList);
            this.getView().updateView("filtergridap");
        }
    }

    /**
     * Unlike processSummaryDim, this keeps the current dimension selection when the model's table
     * exists, so it fits rebinding without losing the user's choice; a missing table clears
     * everything and shows an error.
     */
    private void resetSummaryDim(){
        IDataModel model = this.getModel();
        MulComboEdit mulComboEdit = this.getControl("dimension");
        Long modelId = (Long) model.getValue("analysismodel_id");
        if (modelId == null || modelId == 0L){
            model.setValue("dimension", null);
            mulComboEdit.setComboItems(new ArrayList<>());
        }else {
            boolean exist = PAAnalysisModelHelper.isExist(modelId);
            if (exist){
                Map<String, String> dimFieldMap = PAAnalysisModelHelper.getDimFieldMap(modelId);
                List<ComboItem> comboItemList = createComboItemList(dimFieldMap);
                mulComboEdit.setComboItems(comboItemList);
            } else {
                model.setValue("dimension", null);
                mulComboEdit.setComboItems(new ArrayList<>());
                this.getView().showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。",
                        "SumQueryReportFormDataPlugin_6", "fi-pa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Unlike processFilterCondition, an existing condition is kept when the model's table exists;
     * only the entity and columns are set again. A missing table clears the grid and shows an
     * error.
     */
    private void resetFilterCondition() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        Long modelId = (Long) this.getModel().getValue("analysismodel_id");
        if (modelId == null || modelId == 0L) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>());
            this.getView().updateView("filtergridap");
        } else {
            boolean exist = PAAnalysisModelHelper.isExist(modelId);
            if (exist) {
                DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
                String modelNumber = AnalysisModelUtil.buildEntityNumber(analysisModelDy.getString("tablenumber"));
                Set<String> dimNumberSet = PAAnalysisModelHelper.getNoNecDimNumberList(modelId);
                List<Map<String, Object>> commonFilterList = createCommonFilter(modelNumber, dimNumberSet);

                filterGrid.setEntityNumber(modelNumber);
                filterGrid.setFilterColumns(commonFilterList);
                this.getView().updateView("filtergridap");
            } else {
                filterGrid.SetValue(new FilterCondition());
                filterGrid.setFilterColumns(new ArrayList<>());
                this.getView().updateView("filtergridap");
                this.getView().showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。",
                        "SumQueryReportFormDataPlugin_6", "fi-pa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Ancestors are expanded first so the node's row is rendered; the node is then shown, focused,
     * and clicked so the grid scrolls to its row.
     */
    private void focusTreeNode(ReportTree reportTree, TreeNode rootNode, TreeNode treeNode) {
        expandParentTreeNodes(reportTree, rootNode, treeNode);
        reportTree.showNode(treeNode.getParentid());
        reportTree.focusNode(treeNode);
        reportTree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }

    /**
     * Recurses up to the topmost ancestor before expanding, so parents open from the outside in.
     * For C under B under the root, the recursion reaches B, expands the root and updates B, then
     * expands B. A node whose parent id is empty or cannot be found from the root is only updated.
     */
    private void expandParentTreeNodes(ReportTree reportTree, TreeNode rootNode, TreeNode treeNode) {
        String parentId = treeNode.getParentid();
        if (StringUtils.isNotEmpty(parentId)) {
            TreeNode pTreeNode = rootNode.getTreeNode(parentId);
            if (pTreeNode != null) {
                expandParentTreeNodes(reportTree, rootNode, pTreeNode);
                reportTree.expand(parentId);
                if (pTreeNode == rootNode) {
                    reportTree.updateNode(treeNode);
                }
            } else {
                reportTree.updateNode(treeNode);
            }
        } else {
            reportTree.updateNode(treeNode);
        }
    }

    /**
     * Clears the stored matches and resets the index, while the last search text is kept; the
     * empty match cache is enough to make the next search recompute.
     */
    private void resetPageCache(){
        IPageCache pageCache = this.getView().getPageCache();
        String searchNodesCacheKey = this.getView().getPageId() + "_" + "searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_" + "matchNodes";
        String searchIndexCacheKey = this.getView().getPageId() + "_" + "searchIndex";
        pageCache.put(matchNodesCacheKey, null);
        pageCache.put(searchNodesCacheKey, null);
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
    }

    /**
     * Opens a modal lookup list of execution logs limited to those of the selected model and
     * business rule, newest first, with the current batch preselected. When no logs exist an error
     * is shown and no list opens. The close callback's action id is the one closedCallBack checks.
     */
    private void openExecLogF7(){
        IDataModel model = this.getModel();
        Long modelId = (Long) this.getModel().getValue("analysismodel_id");
        Long businessRuleId = (Long) model.getValue("businessrule_id");

        ListShowParameter lsp = CoreShowFormHelper.createShowListForm("pa_executionlog", false);
        lsp.setCaption(ResManager.loadKDString("执行日志列表",
                "SumQueryReportFormDataPlugin_9", "fi-pa-formplugin", new Object[0]));
        lsp.setShowTitle(false);
        lsp.setLookUp(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.getOpenStyle().setInlineStyleCss(styleCss);

        String execLogId = (String) this.getModel().getValue("execlogid");
        if (StringUtils.isNotEmpty(execLogId)){
            lsp.setSelectedRow(execLogId);
        }

        List<Object> execLogIdList = PALogHelper.getExecLogIdList(modelId, businessRuleId);
        if (execLogIdList.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("该业务规则未执行过或执行日志被删除。",
                    "SumQueryReportFormDataPlugin_12", "fi-pa-formplugin", new Object[0]));
            return;
        }
        QFilter idFilter = new QFilter("id", "in", execLogIdList);
        lsp.getListFilterParameter().setFilter(idFilter);
        lsp.getListFilterParameter().setOrderBy("execution_time desc");
        // The list's system filter would otherwise start at the first enabled system.
        lsp.setCustomParam("analysis_system", PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId).getDynamicObject("analysis_system").getPkValue());
        lsp.setCustomParam("analysis_model", modelId);
        lsp.setCloseCallBack(new CloseCallBack(this, "execLogF7"));
        this.getView().showForm(lsp);
    }
}
