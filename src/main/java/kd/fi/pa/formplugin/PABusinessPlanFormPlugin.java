/*
 * Form plugin for the business-rule plan document, which holds a list of rule rows under an
 * analysis system and an analysis model. New documents get default values: the creating org, the
 * analysis system and model, and each row's start and end periods copied from its rule. The start
 * and end period columns are hidden when the model's period dimension is a date type. Changing the
 * system or model while rows are filled asks the user to confirm, and the answer is handled in
 * confirmCallBack, which receives the old value as a "property,id" string. Saving is blocked until
 * every row has a rule and no rule repeats.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.helper.SystemParamHelper;

/**
 * 业务规则方案单据form插件
 */
public class PABusinessPlanFormPlugin extends AbstractFormPlugin {

    /**
     * Limits queries to enabled records (enable = "1"); setAnalysisModelDefault uses it to pick a
     * default model.
     */
    private final static QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

    /**
     * Static, so a single set is shared by every instance of this plugin; it is only handed to
     * FormPluginUtil.setItemClassTypeEntityId.
     */
    private static final Set<String> baseEntityIdSet = new HashSet<>(16);  //期间

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are filled only when the form is opened in ADDNEW status; beforeBindData and
        // afterBindData repeat the same call in that status.
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        OperationStatus status = view.getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            processDefaultData(this.getModel(),view);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        OperationStatus status = view.getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            processDefaultData(model,view);
        }else if(!isModelPeriodDateType((Long)model.getValue("analysismodel_id"))){
            // For an existing document whose model has a non-date period dimension, sets the
            // period base type and then refills each row's periods from its rule.
            setPeriodBaseEntityId(model, view);
            initRuleEntryPeriod(model);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        OperationStatus status = view.getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW.equals(status)){
            processDefaultData(model,view);
        }
        // Runs in every status, so column visibility always matches the model loaded into the
        // form.
        setPeriodVisibleByModelPeriodType((Long)model.getValue("analysismodel_id"));
        // 是否可见本业务规则步骤项可分级
        if (SystemParamHelper.getVisibleOfBusinessRuleStepItem()) {
            this.getView().setVisible(Boolean.TRUE, "rulesummarysetting");
        } else {
            this.getView().setVisible(Boolean.FALSE, "rulesummarysetting");
        }
        // Clears the changed flag, so values written by the handlers during binding do not count
        // as user edits.
        model.setDataChanged(false);
    }

    /**
     * Copies the end and start period ids of each row's selected rule into that row; rows with no
     * rule keep their current values.
     */
    private void initRuleEntryPeriod(IDataModel model){
        int cnt = model.getEntryRowCount("pa_businessplan_rule");
        DynamicObject rule;
        for(int idx = 0 ; idx < cnt ; idx++ ){
            rule = (DynamicObject) model.getValue("rulenumber",idx);
            if(null != rule){
                model.setValue("endperiod",rule.get("endperiod_id"),idx);
                model.setValue("startperiod",rule.get("startperiod_id"),idx);
            }
        }
    }

    /**
     * A missing customParamOrgId gives createorg the user's current org; a value that is not
     * numeric makes Long.parseLong throw.
     */
    private void processDefaultData(IDataModel model, IFormView view){
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object orgId = customParams.get("customParamOrgId");
        model.setValue("createorg", orgId == null ? RequestContext.get().getOrgId() : Long.parseLong(orgId.toString()));
        // 获取系统参数，设置默认分析体系
        FormPluginUtil.processDefaultSysAndModel(model,view);
        // 设置默认的开始周期和结束周期
        if(!isModelPeriodDateType((Long)model.getValue("analysismodel_id"))){
            setPeriodBaseEntityId(model, view);
            // Reads the entry collection straight from the data entity; rows without a rule are
            // skipped, so their periods stay empty.
            DynamicObjectCollection cols = model.getDataEntity().getDynamicObjectCollection("pa_businessplan_rule");
            DynamicObject rule;
            for(int i = 0 ; i < cols.size() ; i++){
                rule = cols.get(i).getDynamicObject("rulenumber");
                if(null != rule){
                    model.setValue("startperiod",rule.get("startperiod_id"), i);
                    model.setValue("endperiod",rule.get("endperiod_id"), i);
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "save" operation is checked; any other operation passes through unchanged.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if ("save".equals(operateKey)) {
            // 校验分录至少有一条数据
            int cnt = model.getEntryRowCount("pa_businessplan_rule");
            // An empty rule list cancels the save before any per-row check runs.
            if (cnt == 0) {
                view.showTipNotification(ResManager.loadKDString("业务规则列表不能为空。", "PABusinessPlanFormPlugin_0", "fi-pa-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            Long ruleId;
            // Maps each rule id to the 1-based row numbers that use it, so that duplicates can be
            // reported by row.
            Map<Long, List<Integer>> ruleIndexMap = new HashMap<>(cnt);
            List<Integer> ruleIndexList;
            for (int i = 0; i < cnt; i++) {
                ruleId = (Long) model.getValue("rulenumber_id", i);
                // 校验规则编码不为空
                if(ruleId == null || ruleId == 0){
                    view.showTipNotification(ResManager.loadKDString("规则编号不能为空。", "PABusinessPlanFormPlugin_1", "fi-pa-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }

                ruleIndexList = ruleIndexMap.get(ruleId);
                if(ruleIndexList == null){
                    ruleIndexList = new ArrayList<>(1);
                }
                // 获取规则编码的行号
                ruleIndexList.add(i+1);
                ruleIndexMap.put(ruleId, ruleIndexList);
            }

            StringBuilder repeatMessage = new StringBuilder();

            // Each repeated rule adds one bracketed group. For example, rule A on rows 1 and 3 and
            // rule B on rows 2 and 4 give "[1,3][2,4]", in HashMap iteration order; rules used
            // only once add nothing.
            for(Map.Entry<Long, List<Integer>> entry : ruleIndexMap.entrySet()){

                ruleIndexList = entry.getValue();
                // 校验规则编码是否重复，重复就提示用户的行号
                if (ruleIndexList.size() > 1){
                    repeatMessage.append('[');
                    for (int i = 0; i < ruleIndexList.size(); i++){
                        if(i < ruleIndexList.size() - 1){
                            repeatMessage.append(ruleIndexList.get(i)).append(',');
                        }else{
                            repeatMessage.append(ruleIndexList.get(i));
                        }
                    }
                    repeatMessage.append(']');
                }
            }

            if (repeatMessage.length() > 0){
                view.showTipNotification(String.format(ResManager.loadKDString("第%s行规则编号重复，请更改。", "PABusinessPlanFormPlugin_2", "fi-pa-formplugin", new Object[] {}), repeatMessage.toString()));
                args.setCancel(true);
                return;
            }

            // The row count is stored only after all checks pass, just before the save goes ahead.
            model.setValue("rulecount",cnt);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from both toolbars are routed to itemClick; the F7 filters are also attached
        // here, once per form.
        addItemClickListeners("tbmain");
        addItemClickListeners("advcontoolbarap");
        initF7();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (itemKey){
            case "uprow":
                // Row order is the execution order of the steps, so moving the first row up or the
                // last row down shows a tip instead of invoking the move.
                if(model.getEntryCurrentRowIndex("pa_businessplan_rule") == 0){
                    view.showTipNotification(ResManager.loadKDString("所选步骤的执行顺序已是最优先。", "PABusinessPlanFormPlugin_3", "fi-pa-formplugin", new Object[]{}));
                }else{
                    view.invokeOperation("moveentryup");
                }
                break;
            case "downrow":
                if(model.getEntryCurrentRowIndex("pa_businessplan_rule") == model.getEntryRowCount("pa_businessplan_rule") - 1){
                    view.showTipNotification(ResManager.loadKDString("所选步骤已是最后执行的步骤。", "PABusinessPlanFormPlugin_4", "fi-pa-formplugin", new Object[]{}));
                }else{
                    view.invokeOperation("moveentrydown");
                }
                break;
            case "rulesummarysetting": // 业务规则步骤项分级设置
                // Opens the step summary setting as a modal form, passing this document's id as
                // ruleGroupId. The result comes back to closedCallBack under the action id
                // "ruleSummarySetting".
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("pa_rulesummarysetting");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("ruleGroupId", this.getModel().getValue("id"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "ruleSummarySetting"));
                this.getView().showForm(formShowParameter);
                break;
            default: break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // A null return leaves the field unchanged; otherwise the returned map of step id to flag
        // is stored as JSON in rulesummaryswitchdata_tag.
        if ("ruleSummarySetting".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            LinkedHashMap<Long, Boolean> stepSummaryHistorySettingMap = (LinkedHashMap) closedCallBackEvent.getReturnData();
            this.getModel().setValue("rulesummaryswitchdata_tag", JSON.toJSON(stepSummaryHistorySettingMap));
        }

    }

    /**
     * f7过滤：规则编号只显示当前分析体系、分析模型及创建组织可用的业务规则；分析模型只显示当前分析体系下的模型
     */
    private void initF7(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object analysisSystem = model.getValue("analysissystem");
        Object analysisModel = model.getValue("analysismodel");
        BasedataEdit ruleNumberF7 = this.getControl("rulenumber");
        ruleNumberF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The creating org is read each time the picker opens, so the org filter follows the
            // current createorg value.
            Object org = model.getValue("createorg");
            if(analysisSystem == null || analysisModel == null){
                view.showTipNotification(ResManager.loadKDString("请先选择分析体系和分析模型。",
                        "PABusinessPlanFormPlugin_5", "fi-pa-formplugin", new Object[]{}));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("analysissystem", QCP.equals, ((DynamicObject)analysisSystem).get("id"))
                    .and("analysismodel", QCP.equals, ((DynamicObject)analysisModel).get("id"));
            // Adds the base-data control filter of pa_businessrule for the creating org, so only
            // rules available to that org are listed.
            QFilter orgDataFilter = BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", ((DynamicObject) org).getLong("id"));
            qFilter.and(orgDataFilter);
            // 设置list过滤条件
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        //分析模型
        BasedataEdit analysisModelF7 = this.getControl("analysismodel");
        analysisModelF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if(analysisSystem == null){
                view.showTipNotification(ResManager.loadKDString("请先选择分析体系。",
                        "PABusinessPlanFormPlugin_6", "fi-pa-formplugin", new Object[]{}));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Model records use the field analysis_system, unlike the rule filter's
            // analysissystem; the period filter from PARuleHelper narrows the list further.
            QFilter qFilter = new QFilter("analysis_system", QCP.equals, ((DynamicObject)analysisSystem).get("id"));
            // 追加分析期间过滤条件
            qFilter.and(PARuleHelper.getAnalysisPeriodFilter());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is examined, including its row index for the
        // "rulenumber" case.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (propertyName){
            case "analysissystem":
            case "analysismodel":
                // 判断分录规则编码和规则描述是否有值
                int cnt = model.getEntryRowCount("pa_businessplan_rule");
                // The confirmation appears only if at least one row has a rule or a non-empty
                // description; blank rows are switched over silently.
                boolean showConfirmFlag = false;
                if (cnt > 0) {
                    for (int i = 0; i < cnt; i++) {
                        if (model.getValue("rulenumber", i) != null
                                || StringUtils.isNotEmpty((String) model.getValue("ruledesc", i))) {
                            showConfirmFlag = true;
                            break;
                        }
                    }
                }
                if (showConfirmFlag) {
                    // The custom value carries the property name and the old id, for example
                    // "analysismodel,123", or "analysissystem,0" when the old value was empty;
                    // confirmCallBack splits it on the comma.
                    view.showConfirm(ResManager.loadKDString("切换分析体系或分析模型会清空业务规则列表，是否继续？", "PABusinessPlanFormPlugin_7", "fi-pa-formplugin",
                            new Object[] {}), null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirmCallbackAnalysis", this), null, propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                } else {
                    // With no filled rows, a system change picks a default model, and that method
                    // also handles visibility and the period base type.
                    if("analysissystem".equals(propertyName)){
                        setAnalysisModelDefault(model, view);
                        return;
                    }
                    Long analysisModelId = newValue == null ? null : ((DynamicObject)newValue).getLong("id");
                    // A cleared model (null id) falls into the else branch and shows the period
                    // columns.
                    if(analysisModelId != null && isModelPeriodDateType(analysisModelId)){
                        setPeriodVisible(false);
                    }else{
                        setPeriodVisible(true);
                        setPeriodBaseEntityId(model, view);
                    }
                }
                break;
            case "rulenumber":
                // On date-type models the period columns are hidden and left as they are.
                // Otherwise picking a rule copies its periods into the row, and clearing the rule
                // clears them.
                if(!isModelPeriodDateType((Long)model.getValue("analysismodel_id"))){
                    if(newValue != null){
                        DynamicObject newDyo = (DynamicObject)newValue;
                        model.setValue("startperiod",newDyo.get("startperiod_id"),rowIndex);
                        model.setValue("endperiod",newDyo.get("endperiod_id"),rowIndex);
                    }else{
                        model.setValue("startperiod",null,rowIndex);
                        model.setValue("endperiod",null,rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setPeriodBaseEntityId(IDataModel model, IFormView view){
        // Passes the current model, the PERIOD dimension code and the "periodbasetype" field to
        // FormPluginUtil, which sets the period base type from that model.
        DynamicObject anaModel = (DynamicObject)model.getValue("analysismodel");
        FormPluginUtil.setItemClassTypeEntityId(baseEntityIdSet,anaModel, DimensionNecessityEnum.PERIOD.getCode(),"periodbasetype",model,view);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // On Yes, a system switch first picks a default model, then visibility and the period base
        // type follow the resulting model, and finally every rule row is deleted.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                String[] oldValueArr = oldValue.split(",");
                if("analysissystem".equals(oldValueArr[0])){
                    setAnalysisModelDefault(model, view);
                }
                if(isModelPeriodDateType((Long)model.getValue("analysismodel_id"))){
                    setPeriodVisible(false);
                }else{
                    setPeriodVisible(true);
                    setPeriodBaseEntityId(model, view);
                }
                model.deleteEntryData("pa_businessplan_rule");
            }
        } else {
            // Any result other than Yes restores the old value. This is done between beginInit and
            // endInit, so the restore does not raise the confirmation again, and the base info
            // panel is refreshed afterwards. An id of "0" restores an empty value.
            if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                model.beginInit();
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                String[] oldValueArr = oldValue.split(",");
                model.setValue(oldValueArr[0], "0".equals(oldValueArr[1]) ? null : Long.parseLong(oldValueArr[1]));
                model.endInit();
                view.updateView("fs_baseinfo");
                setPeriodVisibleByModelPeriodType((Long)model.getValue("analysismodel_id"));
            }
        }
    }

    /**
     * With no system, the model is cleared and the periods are shown. Otherwise the model is set
     * to the first enabled model of that system, by number, that passes the analysis-period
     * filter, or cleared if none matches.
     */
    private void setAnalysisModelDefault(IDataModel model, IFormView view){
        DynamicObject anaSystem = (DynamicObject) model.getValue("analysissystem");
        Long analysisModelId;
        if (anaSystem == null){
            model.beginInit();
            model.setValue("analysismodel", null);
            model.endInit();
            view.updateView("fs_baseinfo");
            setPeriodVisible(true);
            return;
        }
        // The query is ordered by "number" with a limit of 1, so the default is the
        // lowest-numbered matching model.
        DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel",
                "id", new QFilter[] { new QFilter("analysis_system", QCP.equals, anaSystem.get("id")).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter())}, "number", 1);
        model.beginInit();
        if(anaModel == null || anaModel.isEmpty()){
            model.setValue("analysismodel", null);
            setPeriodVisible(true);
        }else{
            analysisModelId = anaModel.get(0).getLong("id");
            model.setValue("analysismodel", analysisModelId);
            setPeriodVisibleByModelPeriodType(analysisModelId);

        }
        model.endInit();
        view.updateView("fs_baseinfo");
        // Runs after endInit on the model value now in the form, so the period base type follows
        // the newly chosen default.
        if(!isModelPeriodDateType((Long)model.getValue("analysismodel_id"))){
            setPeriodBaseEntityId(model, view);
        }
    }

    private Boolean isModelPeriodDateType(Long modelId){
        // A null or 0 id means no model and returns false, so callers treat it as a non-date
        // period and show the columns.
        if(modelId != null && modelId != 0){
            // Loads the model from cache and compares its period dimension type with DATE.
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
            DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
            return DimensionTypeEnum.DATE == dimType;
        }
        return Boolean.FALSE;
    }

    /**
     * 根据分析模型的期间是否为日期类型，判断期间是否可见
     * @param modelId 分析模型ID
     */
    private void setPeriodVisibleByModelPeriodType(Long modelId) {
        // 期间维度为日期类型时隐藏开始/结束期间
        getView().setVisible(!isModelPeriodDateType(modelId), "startperiod", "endperiod");
    }

    /**
     * 设置期间是否可见
     * @param visible 是否可见
     */
    private void setPeriodVisible(Boolean visible) {
        // Sets visibility directly, without checking the model; callers decide the value.
        getView().setVisible(visible, "startperiod", "endperiod");
    }
}
