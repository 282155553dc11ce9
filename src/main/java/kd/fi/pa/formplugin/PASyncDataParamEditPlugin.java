/*
 * Drives the edit form for a data-sync parameter record, whose execution mode (operation) is
 * either rule execution or data fetching. Field choices cascade: analysis system, then analysis
 * model, then organisations, then either a business rule group or a single business rule.
 * beforeF7Select refuses to open a lookup until the fields it depends on are filled, and narrows
 * the list by the upstream values and by the user's org permissions. propertyChanged clears or
 * corrects downstream fields whenever an upstream value changes. Before save, beforeDoOperation
 * repeats the model-version check and, for rule execution, requires a rule group or rule.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.enums.TimeTypeEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 数据提取
 */
public class PASyncDataParamEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 执行方式operation
     */
    private static final String KEY_OPERATION = "operation";
    /**
     * 所属体系
     */
    private static final String KEY_SYSTEM = "system";
    /**
     * 分析模型
     */
    private static final String KEY_MODEL = "model";
    /**
     * 组织
     */
    private static final String KEY_ORG = "org";
    /**
     * 时间类型
     */
    private static final String KEY_TIME_TYPE = "timetype";
    /**
     * 期间基础资料
     */
    private static final String KEY_PERIOD_BASEDATA = "periodbasedata";
    /**
     * 业务规则组
     */
    private static final String KEY_BUSINESS_PLAN = "businessplan";
    /**
     * 业务规则
     */
    private static final String KEY_BUSINESS_RULE = "businessrule";

    /**
     * Hooks this plugin into the F7 lookups of the model, org, rule group and rule fields so
     * beforeF7Select can filter or cancel them. The rule group and rule controls get the listener
     * only when they are present on the form, while the model and org controls are used without a
     * null check. A click listener is also added on the tbmain toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"tbmain"});

        BasedataEdit modelEdit = this.getControl(KEY_MODEL);
        modelEdit.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this);

        BasedataEdit businessPlan = this.getControl(KEY_BUSINESS_PLAN);
        if (businessPlan != null) {
            businessPlan.addBeforeF7SelectListener(this);
        }

        BasedataEdit businessRule = this.getControl(KEY_BUSINESS_RULE);
        if (businessRule != null) {
            businessRule.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Dispatches on the field whose lookup is opening, and each branch checks its prerequisites in
     * order. A missing analysis system or model (null or 0 id), and for rule group and rule also
     * an empty org list, shows a tip and cancels the event so the list never opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        String key = evt.getProperty().getName();
        if (StringUtils.equals(KEY_MODEL, key)) {
            // system_id is the id behind the system basedata field; both null and 0 mean nothing
            // is chosen.
            Long systemId = (Long)model.getValue("system_id");
            if (systemId != null && systemId != 0L) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                // setFilter replaces any preset filter, so the later conditions are chained onto
                // this new one with and.
                listFilterParameter.setFilter(new QFilter("analysis_system", "=", systemId));
                listFilterParameter.getFilter().and(new QFilter("enable", "=", "1"));
                // Besides other systems' and disabled models, a model whose tablenumber is exactly
                // a single blank is also left out.
                listFilterParameter.getFilter().and(new QFilter("tablenumber", "!=", " "));
                String operation = (String)this.getModel().getValue(KEY_OPERATION);
                ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
                // Rule execution additionally keeps only models passing the helper's
                // analysis-period filter; data fetching adds nothing.
                switch(executeOperationEnum) {
                    case RULE_EXECUTE:
                        QFilter analysisPeriodFilter = PARuleHelper.getAnalysisPeriodFilter();
                        listFilterParameter.getFilter().and(analysisPeriodFilter);
                        break;
                    case FETCH_DATA:
                        break;
                }

                // Newest models are listed first.
                listFilterParameter.setOrderBy("createtime desc");
            } else {
                //请先录入“分析体系”。
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(KEY_ORG, key)) {
            Long systemId = (Long)model.getValue("system_id");
            if (systemId != null && systemId != 0L) {
                Long modelId = (Long)model.getValue("model_id");
                if (modelId != null && modelId != 0L) {
                    ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                    ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                    String operation = (String)this.getModel().getValue(KEY_OPERATION);
                    ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
                    // Each mode checks org permission against its own permission entity:
                    // pa_businessexecute for rule execution, pa_dataextracting for data fetching.
                    // With permission on every org no filter is set and the lookup shows its
                    // default list; otherwise the filter is replaced by one limited to the
                    // permitted org ids.
                    OrgHelper.PermOrgResult permOrgResult = null;
                    switch(executeOperationEnum) {
                        case RULE_EXECUTE:
                            permOrgResult = OrgHelper.getPermOrgSet("pa_businessexecute", appId);
                            if (!permOrgResult.hasAllOrgPerm()) {
                                QFilter executeOrgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                                listFilterParameter.setFilter(executeOrgIdFilter);
                            }
                            break;
                        case FETCH_DATA:
                            permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting", appId);
                            if (!permOrgResult.hasAllOrgPerm()) {
                                QFilter fetchDataOrgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                                listFilterParameter.setFilter(fetchDataOrgIdFilter);
                            }
                            break;
                    }

                } else {
                    //请先录入“分析模型”。
                    view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5", "fi-pa-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            } else {
                //请先录入“分析体系”。
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(KEY_BUSINESS_PLAN, key)) {
            Long systemId = (Long)model.getValue("system_id");
            if (systemId == null || systemId == 0L) {
                //请先录入“分析体系”。
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long modelId = (Long)model.getValue("model_id");
            if (modelId == null || modelId == 0L) {
                //请先录入“分析模型”。
                view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection orgDyCol = (DynamicObjectCollection)model.getValue(KEY_ORG);
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                //请先录入“组织”。
                view.showTipNotification(ResManager.loadKDString("请先录入“组织”。", "PASyncDataParamEditPlugin_6", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 业务规则组的模型必须与所选的分析模型一致。
            QFilter modelFilter = new QFilter("analysismodel", "=", modelId);
            // The rule group list is filtered only by the chosen model id; the org selection is
            // checked for presence but does not enter the filter.
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(modelFilter);
        } else if (StringUtils.equals(KEY_BUSINESS_RULE, key)) {
            Long systemId = (Long)model.getValue("system_id");
            if (systemId == null || systemId == 0L) {
                //请先录入“分析体系”。
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long modelId = (Long)model.getValue("model_id");
            if (modelId == null || modelId == 0L) {
                //请先录入“分析模型”。
                view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection orgDyCol = (DynamicObjectCollection)model.getValue(KEY_ORG);
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                //请先录入“组织”。
                view.showTipNotification(ResManager.loadKDString("请先录入“组织”。", "PASyncDataParamEditPlugin_6", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 配置的业务规则的模型必须与所选的分析模型一致。
            QFilter modelFilter = new QFilter("analysismodel", "=", modelId);
            // As for rule groups, the rule list is narrowed to the chosen model id alone.
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(modelFilter);
        }
    }

    /**
     * Handles one changed field at a time, taking old and new values from the first entry of the
     * change set. Each branch resets or corrects the fields that depend on the changed one so the
     * cascade stays consistent.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        String key = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(KEY_OPERATION, key)) {
            // A new execution mode invalidates the chosen model, because the model lookup filter
            // depends on the mode (rule execution adds the analysis-period filter).
            model.setValue(KEY_MODEL, null);
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue(KEY_ORG);
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                return;
            }

            String operation = (String)model.getValue(KEY_OPERATION);
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            // The org field is a collection of rows; fbasedataid_id on each row is the selected
            // org's id, gathered into a set for the permission check.
            Set<Long> orgIdSet = orgDyCol.stream().map(dy->dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            OrgHelper.PermOrgResult permOrgResult = null;
            switch(executeOperationEnum) {
                case RULE_EXECUTE:
                    permOrgResult = OrgHelper.getPermOrgSet("pa_businessexecute", appId);
                    //拥有所有组织权限 || orgIds都在有权限的组织IDs里
                    if (permOrgResult.hasAllOrgPerm() || permOrgResult.getPermOrgs().containsAll(orgIdSet)) {
                        // Even with full permission, a selection over the rule-execution org limit
                        // is cleared whole rather than trimmed: with a limit of 5 and 6 orgs
                        // selected, the field becomes empty.
                        int orgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
                        DynamicObjectCollection orgIds = (DynamicObjectCollection)this.getModel().getValue(KEY_ORG);
                        if (orgIds != null && orgIds.size() > orgCountLimit) {
                            model.setValue(KEY_ORG, null);
                        }
                    } else {
                        // Any selected org outside the rule-execution permission clears the whole
                        // selection.
                        model.setValue(KEY_ORG, null);
                    }
                    break;
                case FETCH_DATA:
                    permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting", appId);
                    // Data fetching has no count limit; the selection is cleared only when the
                    // user lacks all-org permission and some selected org is not in the permitted
                    // set.
                    if (!permOrgResult.hasAllOrgPerm() && !permOrgResult.getPermOrgs().containsAll(orgIdSet)) {
                        model.setValue(KEY_ORG, null);
                    }
                    break;
                default:
                    // Any other mode clears the orgs.
                    model.setValue(KEY_ORG, null);
                    break;
            }

        } else if (StringUtils.equals(KEY_SYSTEM, key)) {
            // Models are looked up within a system, so a new system clears the model.
            model.setValue(KEY_MODEL, null);
        } else if (StringUtils.equals(KEY_MODEL, key)) {
            // Reads the id of the model just set; clearing the model yields null or 0 and skips
            // every check below.
            Long modelId = (Long)this.getModel().getValue("model_id");
            if (modelId != null && modelId != 0L) {
                // A non-empty message from checkModelNewVersion rejects the model: it is cleared
                // and the message shown.
                String modelNewVersionMsg = ValidatorTipsUtil.checkModelNewVersion(modelId);
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    model.setValue(KEY_MODEL, null);
                    view.showTipNotification(modelNewVersionMsg);
                    return;
                }
                // The model's required time dimension decides how time is entered; its type and
                // source are read through the dimension_entry.dimension path.
                DynamicObject timeDimension = PAAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
                // dimensiontype
                String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
                // dimensionsource
                String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
                DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
                // When getEnum finds no matching type and returns null, the model is cleared.
                if( dimensionTypeEnum == null) { // 维度类型为空
                    model.setValue(KEY_MODEL, null);
                    return;
                }

                // Basedata, assistant-data and period dimensions all use period time, with the
                // dimension source stored as the period basedata. A date dimension uses date time
                // and leaves the period basedata untouched. Any other type clears the model.
                switch (dimensionTypeEnum) {
                    case DATABASE:
                    case ASSISTANTDATA:
                    case PERIOD:
                        model.setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                        model.setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                        break;
                    case DATE:
                        model.setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                        break;
                    default:
                        model.setValue(KEY_MODEL, null);
                        break;
                }
            }
        } else if (StringUtils.equals(KEY_ORG, key)) {
            // 执行方式为【规则执行】时，所选组织数量不能超过规则执行参数中的组织数量限制，
            // 超过时恢复为原值（原值也超限则清空）并提示
            String operation = (String)model.getValue(KEY_OPERATION);
            // Example with a limit of 3: going from 2 orgs to 4 restores the 2, while going from 4
            // to 5 clears the field because the old value is also over. In both cases the return
            // skips clearing the rule group and rule.
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            if (ExecuteOperationEnum.RULE_EXECUTE == executeOperationEnum) {
                DynamicObjectCollection orgIds = (DynamicObjectCollection) newValue;
                // The limit comes from the custom rule-execution parameter and is read again on
                // every org change.
                int orgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
                if (orgIds != null && orgIds.size() > orgCountLimit) {
                    if (oldValue != null && ((DynamicObjectCollection)oldValue).size() <= orgCountLimit) {
                        model.setValue(KEY_ORG, oldValue);
                    } else {
                        model.setValue(KEY_ORG, null);
                    }

                    this.getView().showTipNotification(String.format(ResManager.loadKDString("只允许勾选%1$s家组织进行规则执行，请重新选择。", "PASyncDataParamEditPlugin_1", "fi-pa-formplugin", new Object[0]), orgCountLimit));
                    return;
                }
            }

            // 组织变化时，清空 业务规则组、业务规则
            model.setValue(KEY_BUSINESS_PLAN, null);
            model.setValue(KEY_BUSINESS_RULE, null);

        } else if (StringUtils.equals(KEY_BUSINESS_PLAN, key)) {
            if (Objects.nonNull(newValue)) {
                // 业务规则组/业务规则不能同时录入
                model.setValue(KEY_BUSINESS_RULE, null);
            }
        } else if (StringUtils.equals(KEY_BUSINESS_RULE, key)) {
            if (Objects.nonNull(newValue)) {
                // 业务规则组/业务规则不能同时录入
                model.setValue(KEY_BUSINESS_PLAN, null);
            }
        }
    }

    /**
     * Only the save operation is validated here; other operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = formOperate.getOperateKey();
        if (StringUtils.equals("save", key)) {
            // The model-version check from propertyChanged is repeated at save time; a non-empty
            // message clears the model and cancels the save.
            Long modelId = (Long)model.getValue("model_id");
            String operation = (String)model.getValue("operation");
            // 业务规则组
            Long businessPlanId = (Long)model.getValue(KEY_BUSINESS_PLAN + "_id");
            // 业务规则
            Long businessRuleId = (Long)model.getValue(KEY_BUSINESS_RULE + "_id");
            // 校验模型是否创建新版本
            String modelNewVersionMsg = ValidatorTipsUtil.checkModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                model.setValue(KEY_MODEL, null);
                view.showTipNotification(modelNewVersionMsg);
                args.setCancel(true);
                return;
            }
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            // Only rule execution needs a target: if both the rule group id and rule id are null
            // or 0, the save is cancelled with a tip. Data fetching saves with neither.
            switch(executeOperationEnum) {
                case RULE_EXECUTE:
                    //只校验 业务规则组/业务规则 所选值不能同时为0
                    if ((businessPlanId == null || businessPlanId == 0L) && (businessRuleId == null || businessRuleId == 0L)) {
                        //请选择要执行的规则组或业务规则。
                        view.showTipNotification(ResManager.loadKDString("请选择要执行的规则组或业务规则。", "PASyncDataParamEditPlugin_3", "fi-pa-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    break;

            }
        }
    }
}
