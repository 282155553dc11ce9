/*
 * Drives the editor for a business rule. The header holds an analysis system, an analysis model, a
 * period range and an account filter, and a card entry "stepentry" lists the steps. Each step row
 * is of handle type "A" (derivation) or "B" (share), and its rule is edited in a child form shown
 * inside "stepdetailflex". Clicking a row, saving or submitting first saves the open child form
 * back into the previous row, then opens the child form for the new row. State that spans events
 * lives in page-cache keys: the row currently shown, the embedded page id, pending confirmations,
 * and a comma list of rule ids created during the session. That id list is deleted on close, after
 * a save, or when the steps are reset.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.formplugin.verification.VerificationHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * Implements RowClickEventListener so entryRowClick receives the row clicks of "stepentry";
 * registerListener registers this instance for them.
 */
public class PABusinessRuleFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(PABusinessRuleFormPlugin.class);

    /**
     * 启用
     */
    private static final QFilter enableFilter = new QFilter("enable", "=", "1");
    /**
     * 期间档案实体集合
     */
    private static final Set<String> baseEntityIdSet = new HashSet<>(16);


    /**
     * Installs the before-F7 hooks for the model and period pickers. The analysis system is read
     * once, when this method runs from registerListener, and the model lambda tests that captured
     * value rather than re-reading the field.
     */
    private void initF7() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object analysisSystem = model.getValue("analysissystem");
        BasedataEdit analysisModelF7 = this.getControl("analysismodel");
        // With a system present, the model list is limited to models of that system's id, further
        // restricted by PARuleHelper's analysis-period filter.
        analysisModelF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if (analysisSystem == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择分析体系。",
                        "PABusinessRuleFormPlugin_0", "fi-pa-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 分析体系
            QFilter qFilter = new QFilter("analysis_system", "=", ((DynamicObject) analysisSystem).get("id"));
            qFilter.and(PARuleHelper.getAnalysisPeriodFilter());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        BasedataEdit startPeriodF7 = this.getControl("startperiod");
        BasedataEdit endPeriodF7 = this.getControl("endperiod");
        // Both period pickers share the same guard; their candidate lists are narrowed separately
        // through setQFilter in setPeriodBaseEntityId.
        startPeriodF7.addBeforeF7SelectListener(beforeF7SelectEvent -> periodF7Filter(model, view, beforeF7SelectEvent));
        endPeriodF7.addBeforeF7SelectListener(beforeF7SelectEvent -> periodF7Filter(model, view, beforeF7SelectEvent));
    }

    /**
     * Only guards the picker. With no analysis model chosen it shows a tip and cancels the F7;
     * otherwise the event passes through untouched.
     */
    private void periodF7Filter(IDataModel model, IFormView view, BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject anaModel = (DynamicObject) model.getValue("analysismodel");
        if (anaModel == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择分析模型。",
                    "PABusinessRuleFormPlugin_1", "fi-pa-formplugin"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
    }

    /**
     * Registers click handling for the two step-order arrows and the account filter field, row
     * clicks on the step entry, and the F7 hooks from initF7.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"vectorapmoveup", "vectorapmovedown", "accfilterclick"});
        EntryGrid stepEntry = this.getView().getControl("stepentry");
        stepEntry.addRowClickListener(this);
        this.initF7();
    }

    /**
     * Default values are filled only for new records; edit and view rely on beforeBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.processDefaultData(model, view);
        }

    }


    /**
     * 如果新增时带了组织，自动带出来
     *
     * @param model 数据模型
     * @param view  界面
     */
    private void processDefaultData(IDataModel model, IFormView view) {
        // The org id arrives as the custom parameter "customParamOrgId" and is parsed with
        // Long.parseLong, so a non-numeric value throws. When absent, null is written to all three
        // org fields.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object orgId = customParams.get("customParamOrgId");
        Long orgIdL = orgId == null ? null : Long.parseLong(orgId.toString());
        model.setValue("createorg", orgIdL);
        model.setValue("useorg", orgIdL);
        model.setValue("org", orgIdL);
        // Order matters: setPeriodBaseEntityId and processDateDim read "analysismodel", which
        // processDefaultSysAndModel fills first.
        FormPluginUtil.processDefaultSysAndModel(model, view);
        this.setPeriodBaseEntityId(model, view);
        this.processDateDim();
    }

    /**
     * For new records, repeats the default filling and stops. Otherwise it sets the period entity
     * and filters, then repairs the period references for non-"bd_period" entities.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 判断操作类型（新增、编辑、查看）
        FormShowParameter formShowParameter = view.getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            this.processDefaultData(model, view);
            return;
        }
        this.setPeriodBaseEntityId(model, view);

        // "periodbasetype" is filled by setPeriodBaseEntityId just above; for "bd_period" the
        // stored periods need no reload.
        String baseEntityId = (String) model.getValue("periodbasetype");
        if ("bd_period".equals(baseEntityId)) {
            return;
        }
        // Between beginInit and endInit, the writes count as initialisation rather than user
        // edits. This pattern recurs in the class wherever a handler writes fields, followed by
        // updateView to refresh the client.
        model.beginInit();
        // Only when a period reference is empty are start and end reloaded by their raw "_id"
        // values from the period entity. Each is skipped when its id is null.
        if (StringUtils.isNotEmpty(baseEntityId) && (model.getValue("startperiod") == null || model.getValue("endperiod") == null)) {
            Object startPeriodId = model.getValue("startperiod_id");
            if (startPeriodId != null) {
                model.setValue("startperiod", BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, baseEntityId));
            }
            Object endPeriodId = model.getValue("endperiod_id");
            if (endPeriodId != null) {
                model.setValue("endperiod", BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, baseEntityId));
            }
        }
        model.endInit();
        view.updateView("fs_baseinfo");
    }

    /**
     * With no model, both periods are cleared and the method stops. Otherwise the model's PERIOD
     * base filter is built, the helper fills "periodbasetype" with the period entity, and both
     * period controls are restricted by that filter.
     */
    private void setPeriodBaseEntityId(IDataModel model, IFormView view) {
        DynamicObject anaModel = (DynamicObject) model.getValue("analysismodel");
        if (anaModel == null) {
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
            return;
        }
        //获取分析模型的基础筛选条件
        QFilter qFilter = FormPluginUtil.getBaseQFilter(anaModel, DimensionNecessityEnum.PERIOD.getCode());
        //设置期间档案的类型
        FormPluginUtil.setItemClassTypeEntityId(baseEntityIdSet, anaModel, DimensionNecessityEnum.PERIOD.getCode(), "periodbasetype", model, view);
        //设置期间控件的过滤条件
        ItemClassEdit startPeriod = this.getControl("startperiod");
        ItemClassEdit endPeriod = this.getControl("endperiod");
        startPeriod.setQFilter(qFilter);
        endPeriod.setQFilter(qFilter);
    }

    /**
     * For a copy ("iscopy" true), every step row gets copystatus "1". showModelDetail then passes
     * each step's rule as "copydataid", so the child creates a new rule from it instead of editing
     * the original.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            Object isCopy = view.getFormShowParameter().getCustomParams().get("iscopy");
            if (isCopy != null && (Boolean) isCopy) {
                int cnt = model.getEntryRowCount("stepentry");
                for (int i = 0; i < cnt; i++) {
                    model.setValue("copystatus", "1", i);
                }
            }
        } else {
            // Existing records keep their number fixed, and the step toolbar stays visible only
            // while "status" is "A".
            view.setEnable(Boolean.FALSE, "number");
            if (!"A".equals(model.getValue("status"))) {
                view.setVisible(Boolean.FALSE, "stepopflex");
            }
        }
        //处理取值条件描述
        String filterJson = (String) model.getValue("accountfilter_tag");
        if (StringUtils.isNotEmpty(filterJson)) {
            model.setValue("accfilterclick", this.getFilterDesc(filterJson));
        }

        view.updateView("fs_baseinfo");

        // initPage true also sets each card's derivation/share label visibility from its stored
        // handle type.
        this.initCardEntry(model, view, true);
        EntryGrid stepEntry = this.getControl("stepentry");
        // The first entryRowClick after binding removes this mark and resets the data-changed
        // flag. The field writes made while selecting and showing the initial row then don't count
        // as user edits.
        this.getView().getPageCache().put("pageCacheAfterBindData", "mark");
        // "stepIndex" picks the row to preselect and must parse as an int; without it row 0 is
        // selected.
        String stepIndex = this.getView().getFormShowParameter().getCustomParam("stepIndex");
        if (StringUtils.isNotBlank(stepIndex)) {
            stepEntry.selectRows(Integer.parseInt(stepIndex));
        } else {
            stepEntry.selectRows(0);
        }
        // Hides or shows the period fields and trims the handle types for the bound model.
        this.processDateDim((DynamicObject) model.getValue("analysismodel"));
    }

    /**
     * Only the first change in the change set is examined, and any exception is rethrown through
     * PluginExceptionHelper.throwKDBizException.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        try {
            switch (propertyName) {
                case "startperiod":
                case "endperiod":
                    // 判断起始期间是否大于结束期间
                    Long startPeriodId = (Long) model.getValue("startperiod_id");
                    Long endPeriodId = (Long) model.getValue("endperiod_id");
                    // Both periods are loaded from the entity that "periodbasetype" holds. The
                    // pair is rejected if either the end date or the begin date of the start is
                    // later than that of the end.
                    String periodEntityId = (String) model.getValue("periodbasetype");
                    DynamicObject startPeriod = BusinessDataServiceHelper.loadSingleFromCache(startPeriodId, periodEntityId);
                    DynamicObject endPeriod = BusinessDataServiceHelper.loadSingleFromCache(endPeriodId, periodEntityId);
                    try {
                        // Example: if the start period ends 31 March and the end period ends 28
                        // February, the check fires and the start is set to the end period's id.
                        // Errors here, such as a period missing a date, are only logged.
                        if (startPeriod != null && endPeriod != null && (startPeriod.getDate("enddate")
                                .compareTo(endPeriod.getDate("enddate")) > 0 || startPeriod.getDate("begindate")
                                .compareTo(endPeriod.getDate("begindate")) > 0)) {
                            model.beginInit();
                            view.showTipNotification(ResManager.loadKDString("结束期间必须大于等于起始期间。",
                                    "PABusinessRuleFormPlugin_2", "fi-pa-formplugin"));
                            // Written inside init so this correction does not re-enter the period
                            // comparison.
                            model.setValue("startperiod", endPeriod.get("id"));
                            model.endInit();
                            view.updateView("fs_baseinfo");
                        }
                    } catch (Exception ex) {
                        logger.error("[FI-PA] BusinessRule Process Error!", ex);
                    }
                    break;
                // Mirrors the header step name into the card row recorded under
                // "pageCacheOldRowIdx". If no row index is cached yet, parseInt fails and the
                // outer catch rethrows it.
                case "stepname":
                    int curIdx = Integer.parseInt(view.getPageCache().get("pageCacheOldRowIdx"));
                    model.setValue("cardstepname", newValue, curIdx);
                    view.updateView("detailflex");
                    break;
                case "handletype":
                    // Changing from an existing type needs confirmation, and the old value travels
                    // as the confirm's custom value so the No branch can restore it. A first
                    // choice from empty applies at once.
                    if (StringUtils.isNotEmpty((String) oldValue)) {
                        view.showConfirm(ResManager.loadKDString("切换类型会清空当前卡片已设置的信息，是否继续？",
                                "PABusinessRuleFormPlugin_3", "fi-pa-formplugin"), null, MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackHandleType", this), null,
                                oldValue.toString());
                        break;
                    }
                    this.handleTypeChanged(model, view);
                    break;
                case "analysissystem":
                case "analysismodel":
                    // A free switch is allowed only when the entry has at most one row and its
                    // first card has neither a handle type nor a step name. Anything more asks
                    // first.
                    int cnt = model.getEntryRowCount("stepentry");
                    String handleType = (String) model.getValue("cardhandletype", 0);
                    String stepName = (String) model.getValue("cardstepname", 0);
                    if (cnt <= 1 && !StringUtils.isNotEmpty(handleType) && !StringUtils.isNotEmpty(stepName)) {
                        if ("analysissystem".equals(propertyName)) {
                            this.setAnalysisModelDefault(model, view);
                            this.processDateDim();
                        } else {
                            // The period entity is refreshed before the filter and period checks,
                            // so the new "periodbasetype" and control filters are in place when
                            // the periods are cleared.
                            this.setPeriodBaseEntityId(model, view);
                            this.setAccountFilterEmpty((DynamicObject) oldValue, (DynamicObject) newValue, model);
                            this.setPeriodEmpty((DynamicObject) oldValue, (DynamicObject) newValue, model);
                            this.processDateDim((DynamicObject) newValue);
                        }
                        break;
                    }
                    // The custom value is "property,oldId", e.g. "analysismodel,123", or "…,0"
                    // when there was no old value; confirmCallBack splits it on the comma.
                    view.showConfirm(ResManager.loadKDString("切换分析体系或分析模型会清空规则信息，是否继续？",
                            "PABusinessRuleFormPlugin_4", "fi-pa-formplugin"), null, MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackAnalysis", this),
                            null, propertyName + ',' + (oldValue == null ? "0" : ((DynamicObject) oldValue).get("id")));
                    break;
                // Period ids from another entity are meaningless, so both periods are cleared
                // inside init.
                case "periodbasetype":
                    model.beginInit();
                    model.setValue("startperiod", null);
                    model.setValue("endperiod", null);
                    model.endInit();
                    view.updateView("fs_baseinfo");
                    break;
                case "accfilterclick":
                    // Clearing the readable text also drops the stored filter JSON. A non-empty
                    // value leaves the tag alone, because closedCallBack writes both.
                    if (newValue == null || String.valueOf(newValue).isEmpty()) {
                        model.beginInit();
                        model.setValue("accountfilter_tag", null);
                        model.endInit();
                        view.updateView("accountfilter_tag");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Convenience overload reading the current model. It does nothing when no model is set.
     */
    private void processDateDim() {
        Object modelObj = this.getModel().getValue("analysismodel");
        if (ObjectUtils.isEmpty(modelObj)) {
            return;
        }
        this.processDateDim((DynamicObject) modelObj);
    }

    /**
     * Returns true when the model is empty or the period and filter fields end up hidden. It
     * returns false when they are shown as mandatory. The model is reloaded by id from cache so
     * its dimension entries are available.
     */
    private boolean processDateDim (DynamicObject analysisModel){
        if (ObjectUtils.isEmpty(analysisModel)){
            return true;
        }
        IFormView view = this.getView();
        BasedataEdit startPeriodEdit = view.getControl("startperiod");
        BasedataEdit endPeriodEdit = view.getControl("endperiod");
        Long analysisModelId = analysisModel.getLong("id");
        DynamicObject analysisModelObj = BusinessDataServiceHelper
                .loadSingleFromCache(analysisModelId, "pa_analysismodel");
        DynamicObject dimension = FormPluginUtil.getDimension(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
        // The period dimension must exist; getString on a null dimension
        // would throw.
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        // With a DATE-typed period dimension the share type "B" is removed from the handle-type
        // choices; any other type restores the full list.
        if (DimensionTypeEnum.DATE == dimType) {
            this.processHandleType(false);
        } else {
            this.processHandleType(true);
        }
        // An empty result from checkModelNewVersion marks an old-version model.
        if (!StringUtils.isNotEmpty(ValidatorTipsUtil.checkModelNewVersion(analysisModelId))
                && DimensionTypeEnum.DATE != dimType) {
            // 老版规则处理
            view.setVisible(true, "startperiod", "endperiod", "accfilterclick");
            startPeriodEdit.setMustInput(true);
            endPeriodEdit.setMustInput(true);
            return false;
        }
        startPeriodEdit.setMustInput(false);
        endPeriodEdit.setMustInput(false);
        this.getView().setVisible(false, "startperiod", "endperiod", "accfilterclick");
        return true;
    }

    /**
     * Rebuilds the handle type combo from its metadata items. Without shareAllowed, the item with
     * value "B" is left out; all other items keep their caption and visibility.
     */
    private void processHandleType(boolean shareAllowed) {
        DynamicProperty handleTypeProp = this.getModel().getDataEntityType().getProperty("handletype");
        // When the property is not a ComboProp, the control is left as it is. The list is rebuilt
        // from metadata on each call, so passing true after an earlier false brings "B" back.
        if (handleTypeProp instanceof ComboProp) {
            List<ValueMapItem> items = ((ComboProp) handleTypeProp).getComboItems();
            List<ComboItem> comboItems = new ArrayList<>(items.size());
            for (ValueMapItem item : items) {
                if (StringUtils.equals("B", item.getValue()) && !shareAllowed) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(item.getName());
                comboItem.setValue(item.getValue());
                comboItem.setItemVisible(item.isItemVisible());
                comboItems.add(comboItem);
            }
            ComboEdit edit = this.getView().getControl("handletype");
            edit.setComboItems(comboItems);
        }
    }

    /**
     * 切换分析模型的时候，同时需要对筛选条件进行清空
     *
     * @param oldAnaModel 旧的分析模型
     * @param newAnaModel 新的分析模型
     * @param model       模型
     */
    private void setAccountFilterEmpty(DynamicObject oldAnaModel, DynamicObject newAnaModel, IDataModel model) {
        // Both sides are compared by the entity number VerificationHelper derives from the model
        // id. The filter survives only when both numbers are non-empty and equal. Example: a first
        // selection (old null) always clears; two models over the same entity keep the filter.
        String oldBaseEntityId = oldAnaModel == null
                ? null
                : VerificationHelper.getEntityNumber(oldAnaModel.getLong("id"));
        String newBaseEntityId = newAnaModel == null
                ? null
                : VerificationHelper.getEntityNumber(newAnaModel.getLong("id"));
        if (StringUtils.isEmpty(oldBaseEntityId) || StringUtils.isEmpty(newBaseEntityId)
                || !Objects.equals(oldBaseEntityId, newBaseEntityId)) {
            model.beginInit();
            model.setValue("accfilterclick", null);
            model.setValue("accountfilter_tag", null);
            model.endInit();
            this.getView().updateView("fs_baseinfo");
        }
    }


    /**
     * 切换分析模型的时候，同时需要对期间进行清空
     *
     * @param oldAnaModel 旧的分析模型
     * @param newAnaModel 新的分析模型
     * @param model       模型
     */
    private void setPeriodEmpty(DynamicObject oldAnaModel, DynamicObject newAnaModel, IDataModel model) {
        // Applies the same entity-number test as setAccountFilterEmpty, this time to the period
        // range.
        String oldBaseEntityId = oldAnaModel == null
                ? null
                : VerificationHelper.getEntityNumber(oldAnaModel.getLong("id"));
        String newBaseEntityId = newAnaModel == null
                ? null
                : VerificationHelper.getEntityNumber(newAnaModel.getLong("id"));
        if (StringUtils.isEmpty(oldBaseEntityId) || StringUtils.isEmpty(newBaseEntityId)
                || !Objects.equals(oldBaseEntityId, newBaseEntityId)) {
            model.beginInit();
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
            model.endInit();
            this.getView().updateView("fs_baseinfo");
        }
    }

    /**
     * 获取当前选中分析体系的第一个分析模型作为默认值。
     *
     * @param model 模型
     * @param view  界面
     */
    private void setAnalysisModelDefault(IDataModel model, IFormView view) {
        // 旧的分析模型
        Object oldAnaModel = model.getValue("analysismodel");
        // Without a system, the model is cleared inside init and the filter check runs against the
        // resulting null, which always clears it.
        DynamicObject anaSystem = (DynamicObject) model.getValue("analysissystem");
        if (anaSystem == null) {
            model.beginInit();
            model.setValue("analysismodel", null);
            // 新的分析模型
            Object newAnaModel = model.getValue("analysismodel");
            // 切换分析模型的时候，同时需要对筛选条件进行清空
            this.setAccountFilterEmpty((DynamicObject) oldAnaModel, (DynamicObject) newAnaModel, model);
            model.endInit();
            view.updateView("fs_baseinfo");
            return;
        }
        // 查询第一个分析模型
        DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id",
                new QFilter[]{new QFilter("analysis_system", "=", anaSystem.get("id")).and(enableFilter)
                        .and(PARuleHelper.getAnalysisPeriodFilter())}, "number", 1);
        // The query is ordered by "number" with a limit of 1, so the default is the enabled model
        // with the lowest number that passes the period filter, or null if none does.
        model.beginInit();
        if (anaModel != null && !anaModel.isEmpty()) {
            model.setValue("analysismodel", anaModel.get(0).get("id"));
        } else {
            model.setValue("analysismodel", null);
        }
        // 新的分析模型
        Object newAnaModel = model.getValue("analysismodel");
        // 切换分析模型的时候，同时需要对筛选条件进行清空
        this.setAccountFilterEmpty((DynamicObject) oldAnaModel, (DynamicObject) newAnaModel, model);
        this.setPeriodEmpty((DynamicObject) oldAnaModel, (DynamicObject) newAnaModel, model);
        model.endInit();
        // Runs after endInit, so its writes, including the period clearing when no model was
        // found, are ordinary edits.
        this.setPeriodBaseEntityId(model, view);
        view.updateView("fs_baseinfo");
    }

    /**
     * Runs after operations have executed. Any exception is rethrown as a KDBizException.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        try {
            switch (operateKey) {
                case "newentry":
                    // A new row needs the full initialisation, including label visibility; moves
                    // and deletes only renumber the labels.
                    this.initCardEntry(model, view, true);
                    return;
                case "moveentryup":
                case "moveentrydown":
                case "deleteentry":
                    this.initCardEntry(model, view, false);
                    return;
                case "save":
                case "submit":
                    if ("submit".equals(operateKey)) {
                        view.setVisible(Boolean.FALSE, "stepopflex");
                    }
                    // 重新打开当前步骤的卡片
                    int curIdx = model.getEntryCurrentRowIndex("stepentry");
                    // showModelDetail closes the previously embedded page and opens the current
                    // row's rule again with the saved data.
                    this.showModelDetail(model, view, curIdx);
                    // After a save the record has an id, so deleteDataByCache spares every rule
                    // still referenced by the stored steps and deletes only the leftovers.
                    this.deleteDataByCache(model, this.getView());
                    return;
                case "unsubmit":
                case "unaudit":
                    // Unsubmit and unaudit bring the step toolbar back and reopen the detail so it
                    // reflects the new status.
                    view.setVisible(Boolean.TRUE, "stepopflex");
                    curIdx = model.getEntryCurrentRowIndex("stepentry");
                    this.showModelDetail(model, view, curIdx);
                    return;
                default:
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }


    /**
     * Validates save and submit and flushes the open step detail before they run. It also guards
     * and prepares step deletion and moves.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (operateKey) {
            case "save":
            case "submit":
                int cnt = model.getEntryRowCount("stepentry");
                // A rule with a single step must have a handle type on that card; with several
                // rows this check is skipped.
                if (cnt == 1) {
                    String handleType = (String) model.getValue("cardhandletype", 0);
                    if (StringUtils.isEmpty(handleType)) {
                        view.showTipNotification(ResManager.loadKDString("请完善执行步骤信息。",
                                "PABusinessRuleFormPlugin_6", "fi-pa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                if (!this.checkUnique(model, view)) {
                    args.setCancel(true);
                    return;
                }
                IPageCache pageCache = view.getPageCache();
                // Submit warns when the header has no account filter and some step lacks sender
                // conditions. Yes sets "ignoreEmptySendFilter" and re-invokes submit, which passes
                // here. The flag is removed right after, so a later submit asks again.
                if ("submit".equals(operateKey)) {
                    String ignoreEmptySendFilter = pageCache.get("ignoreEmptySendFilter");
                    String accountFilter = (String) model.getValue("accountfilter_tag");
                    if ((accountFilter == null || accountFilter.isEmpty()) && !(
                            Boolean.parseBoolean(ignoreEmptySendFilter))) {
                        String emptySendFilterStepName = this.getEmptySendFilterStepName();
                        if (emptySendFilterStepName != null && !emptySendFilterStepName.isEmpty()) {
                            view.showConfirm(String.format(ResManager.loadKDString("以下步骤未配置发送方条件，将适用于执行期间和组织的所有数据，是否确认提交？步骤：%s",
                                            "PABusinessRuleFormPlugin_7", "fi-pa-formplugin"), emptySendFilterStepName),
                                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("tips_sender", this));
                            args.setCancel(true);
                            return;
                        }
                    }
                    pageCache.remove("ignoreEmptySendFilter");
                }
                // The row currently shown gets its header name copied back, and its open child
                // rule is saved first. Any result but 1 cancels, including the 0 saveModel returns
                // when "status" is not "A".
                String oldIdxStr = pageCache.get("pageCacheOldRowIdx");
                if (StringUtils.isNotEmpty(oldIdxStr)) {
                    int oldIdx = Integer.parseInt(oldIdxStr);
                    model.setValue("cardstepname", model.getValue("stepname"), oldIdx);
                    String oldPageId = pageCache.get("pageCacheStepDetailPageId");
                    if (StringUtils.isNotEmpty(oldPageId)) {
                        int saveResult = this.saveModel(model, view, oldIdx);
                        if (saveResult != 1) {
                            args.setCancel(true);
                        }
                        return;
                    }
                }
                break;
            // At least one step must remain. A step with a type or name needs confirmation: Yes
            // marks "pageCacheDeleteStepEntry" and invokes deleteentry again, and this branch
            // consumes the mark on the second pass.
            case "deleteentry":
                cnt = model.getEntryRowCount("stepentry");
                if (cnt == 1) {
                    view.showTipNotification(ResManager.loadKDString("执行步骤至少有一项。",
                            "PABusinessRuleFormPlugin_8", "fi-pa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                pageCache = view.getPageCache();
                if (StringUtils.isEmpty(pageCache.get("pageCacheDeleteStepEntry"))) {
                    String handleType = (String) model.getValue("handletype");
                    String stepName = (String) model.getValue("stepname");
                    if (StringUtils.isNotEmpty(handleType) || StringUtils.isNotEmpty(stepName)) {
                        view.showConfirm(ResManager.loadKDString("是否确认删除选中的执行步骤？",
                                "PABusinessRuleFormPlugin_9", "fi-pa-formplugin"), MessageBoxOptions.YesNo,
                                ConfirmTypes.Default,
                                new ConfirmCallBackListener("confirmCallbackDeleteStepEntry", this));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    pageCache.remove("pageCacheDeleteStepEntry");
                }
            // deleteentry falls through to here as well. Forgetting the cached row index keeps the
            // next row click from writing into a row that has moved or gone.
            case "moveentryup":
            case "moveentrydown":
                view.getPageCache().remove("pageCacheOldRowIdx");
            default:
        }
    }

    /**
     * Returns false only when the account filter, joined with the model's ACCOUNT base filter,
     * matches no account. No filter returns true. A model without an account dimension throws.
     * Errors while building or running the query are logged and treated as passing.
     */
    private boolean checkUnique(IDataModel model, IFormView view) {
        DynamicObject analysisModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(model.getValue("analysismodel_id"));
        String accountNecessity = DimensionNecessityEnum.ACCOUNT.getCode();
        DynamicObject accountDim = PAAnalysisModelHelper.queryModelNecessityDims(analysisModel, accountNecessity).get(accountNecessity);
        if (accountDim == null) {
            throw new KDBizException("accountDim is null");
        }
        // The dimension's number and source entity are what PAExecutorHelper needs to turn the
        // stored filter JSON into a QFilter.
        String accountNumber = accountDim.getDynamicObject("dimension").getString("number");
        String accountEntity = PADimensionHelper.getDimensionSource(accountDim.getDynamicObject("dimension"));
        String accountFilter = (String) model.getValue("accountfilter_tag");
        try {
            QFilter curFilter = PAExecutorHelper.getQFilterFromFilterCondition(accountFilter, accountEntity, accountNumber);
            if (curFilter == null) {
                return true;
            }
            curFilter.and(FormPluginUtil.getBaseQFilter(analysisModel, DimensionNecessityEnum.ACCOUNT.getCode()));
            Map<Object, DynamicObject> curAccountMap = BusinessDataServiceHelper.loadFromCache(accountEntity, curFilter.toArray());
            if (curAccountMap == null || curAccountMap.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("当前条件匹配不到对应科目，请修改\"科目过滤条件\"。",
                        "PABusinessRuleFormPlugin_10", "fi-pa-formplugin"));
                return false;
            }
        } catch (Exception exception) {
            logger.error("find account by filter error", exception);
        }
        return true;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The arrow buttons only check the bounds and then invoke the entry operations, so moves
        // still pass through beforeDoOperation and afterDoOperation.
        switch (key) {
            case "vectorapmoveup":
                if (model.getEntryCurrentRowIndex("stepentry") == 0) {
                    view.showTipNotification(ResManager.loadKDString("所选步骤的执行顺序已是最优先。",
                            "PABusinessRuleFormPlugin_11", "fi-pa-formplugin"));
                    return;
                }
                view.invokeOperation("moveentryup");
                return;
            case "vectorapmovedown":
                // Example: with 3 rows, current index 2 is the last row, and moving it down only
                // shows a tip.
                if (model.getEntryCurrentRowIndex("stepentry") == model.getEntryRowCount("stepentry") - 1) {
                    view.showTipNotification(ResManager.loadKDString("所选步骤已是最后执行的步骤。",
                            "PABusinessRuleFormPlugin_12", "fi-pa-formplugin"));
                    return;
                }
                view.invokeOperation("moveentrydown");
                return;
            case "accfilterclick":
                // 先选分析模型
                DynamicObject analysisModel = (DynamicObject) model.getValue("analysismodel");
                if (analysisModel == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择分析模型。",
                            "PABusinessRuleFormPlugin_1", "fi-pa-formplugin"));
                    return;
                }
                // 再判断模型是否已创建数据表
                String tableNumber = analysisModel.getString("tablenumber");
                if (tableNumber == null || tableNumber.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("当前模型未创建数据表，请先创建数据表。",
                            "PABusinessRuleFormPlugin_13", "fi-pa-formplugin"));
                    return;
                }
                this.showFilterConfig(model, view);
                break;
            default:
        }
    }

    /**
     * Opens "pa_expression" modally. It passes the model's entity number, the current filter JSON,
     * the model id and a proxy class name. The returned JSON comes back to closedCallBack under
     * "closeCallbackFilter".
     */
    private void showFilterConfig(IDataModel model, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("取值条件", "PABusinessRuleFormPlugin_14", "fi-pa-formplugin"));
        showParameter.setFormId("pa_expression");
        Long analysisModelId = (Long) model.getValue("analysismodel_id");
        String entityNumber = VerificationHelper.getEntityNumber(analysisModelId);
        showParameter.getCustomParams().put("customParamFilterForm", entityNumber);
        showParameter.getCustomParams().put("customParamConditionJson", model.getValue("accountfilter_tag"));
        showParameter.getCustomParams().put("analysismodel", analysisModelId);
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaAllocationProxy");
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallbackFilter"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // An empty return, as when the dialog is closed without a result, leaves both the
        // description and the JSON untouched.
        if ("closeCallbackFilter".equalsIgnoreCase(actionId)) {
            String filterJson = (String) result;
            if (StringUtils.isNotEmpty(filterJson)) {
                model.setValue("accfilterclick", this.getFilterDesc(filterJson));
                model.setValue("accountfilter_tag", result);
                view.updateView("fs_baseinfo");
            }
        }
    }

    /**
     * Deserialises the stored JSON into a FilterCondition and wraps its filter text in a
     * LocaleString for display.
     */
    private String getFilterDesc(String filterJson) {
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        return new LocaleString(filterCondition.getFilter()).toString();
    }


    /**
     * For a record never saved (id null or 0), every row's newly created rule is queued first.
     * Then all queued ids are deleted, minus those a saved record still references.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IDataModel model = this.getModel();
        Object id = model.getValue("id");
        if (id == null || Long.parseLong(id.toString()) == 0L) {
            this.queueDeleteData(model, -1);
        }
        this.deleteDataByCache(model, this.getView());
    }

    /**
     * An idx of -1 collects every row; otherwise only that row. Ids are appended to the comma list
     * in the page cache. Example: cache "11,12" plus new id 15 gives "11,12,15". Repeats can occur
     * across calls and collapse in the set built by deleteDataByCache.
     */
    private void queueDeleteData(IDataModel model, int idx) {
        Set<Object> idSet = new HashSet<>(8);
        if (idx > -1) {
            this.collectDeleteData(model, idSet, idx);
        } else {
            int cnt = model.getEntryRowCount("stepentry");
            for (int i = 0; i < cnt; ++i) {
                this.collectDeleteData(model, idSet, i);
            }
        }
        if (!idSet.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (Object id : idSet) {
                joiner.add(id.toString());
            }
            IPageCache pageCache = this.getView().getPageCache();
            String deleteIdStr = pageCache.get("pageCacheNewAddedDerivationShare");
            deleteIdStr = StringUtils.isEmpty(deleteIdStr) ? joiner.toString() : deleteIdStr + ',' + joiner;
            pageCache.put("pageCacheNewAddedDerivationShare", deleteIdStr);
        }
    }

    private void deleteDataByCache(IDataModel model, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String deleteIdStr = pageCache.get("pageCacheNewAddedDerivationShare");
        if (StringUtils.isNotEmpty(deleteIdStr)) {
            // Each entry must parse as a Long, which holds because only ids produced by
            // queueDeleteData are written here.
            String[] idArr = deleteIdStr.split(",");
            Set<Object> idSet = new HashSet<>(idArr.length);
            for (String id : idArr) {
                idSet.add(Long.parseLong(id));
            }
            Object id = model.getValue("id");
            // For a saved record the stored version is reloaded, and each step's rule id is
            // spared, chosen by card type: "A" keeps the derivation id, anything else the share
            // id.
            if (id != null && Long.parseLong(id.toString()) != 0L) {
                DynamicObject ruleDyo = BusinessDataServiceHelper.loadSingle(id, "pa_businessrule");
                DynamicObjectCollection stepDyoCol = ruleDyo.getDynamicObjectCollection("stepentry");
                Set<Object> removeIdSet = new HashSet<>(stepDyoCol.size());
                for (DynamicObject dyo : stepDyoCol) {
                    String handleType = dyo.getString("cardhandletype");
                    boolean isDerivation = "A".equals(handleType);
                    if (isDerivation) {
                        removeIdSet.add(dyo.get("cardderivationmodel_id"));
                    } else {
                        removeIdSet.add(dyo.get("cardsharemodel_id"));
                    }
                }
                idSet.removeAll(removeIdSet);
            }
            // The cache does not record which kind each id is, so the whole set is issued as a
            // delete against both rule entities. The key is removed afterwards.
            DeleteServiceHelper.delete("pa_derivationrule", new QFilter("id", "in", idSet).toArray());
            DeleteServiceHelper.delete("pa_sharerulenew", new QFilter("id", "in", idSet).toArray());
            pageCache.remove("pageCacheNewAddedDerivationShare");
        }
    }

    private void collectDeleteData(IDataModel model, Set<Object> idSet, int idx) {
        // Only rows flagged "newadded" by saveModel contribute; the rule id column is chosen by
        // the card's handle type.
        Boolean isNewAdded = (Boolean) model.getValue("newadded", idx);
        if (isNewAdded) {
            String handleType = (String) model.getValue("cardhandletype", idx);
            boolean isDerivation = "A".equals(handleType);
            if (isDerivation) {
                idSet.add(model.getValue("cardderivationmodel_id", idx));
            } else {
                idSet.add(model.getValue("cardsharemodel_id", idx));
            }
        }
    }

    /**
     * Closes any embedded page first. It returns without opening a new one unless a handle type, a
     * system and a model are all set. Otherwise it loads the derivation or share rule form into
     * "stepdetailflex" with this form's status, and stores the new page id.
     */
    private void showModelDetail(IDataModel model, IFormView view, int curIdx) {
        IPageCache pageCache = view.getPageCache();
        String oldPageId = pageCache.get("pageCacheStepDetailPageId");
        if (StringUtils.isNotEmpty(oldPageId)) {
            IFormView oldPageView = view.getView(oldPageId);
            if (oldPageView != null) {
                oldPageView.close();
            }
        }
        Object anaSys = model.getValue("analysissystem");
        Object anaMod = model.getValue("analysismodel");
        String handleType = (String) model.getValue("handletype");
        if (StringUtils.isEmpty(handleType) || anaSys == null || anaMod == null) {
            return;
        }
        view.setVisible(Boolean.TRUE, "stepdetailflex");
        boolean isDerivation = "A".equals(handleType);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(isDerivation ? "pa_derivationrule" : "pa_sharerulenew");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("stepdetailflex");
        parameter.setParentFormId(view.getFormShowParameter().getFormId());
        parameter.setStatus(view.getFormShowParameter().getStatus());
        parameter.setCustomParam("analysissystem", ((DynamicObject) anaSys).get("id"));
        parameter.setCustomParam("analysismodel", ((DynamicObject) anaMod).get("id"));
        parameter.setCustomParam("showTBMain", Boolean.FALSE);
        parameter.setCustomParam("showSource", "pa_businessrule");
        // The child shows its enable control only when this rule's status is not "A".
        parameter.setCustomParam("showEnable", !"A".equalsIgnoreCase((String) model.getValue("status")));
        parameter.setCustomParam("name", model.getValue("stepname"));
        parameter.setCustomParam("accountfilter_tag", model.getValue("accountfilter_tag"));

        // Reads the header reference fields, which entryRowClick and saveModel keep in step with
        // the card row.
        Object id = isDerivation ? model.getValue("derivationmodel_id") : model.getValue("sharemodel_id");
        if (id != null && Long.parseLong(id.toString()) != 0L) {
            Boolean copyStatus = (Boolean) model.getValue("copystatus", curIdx);
            // copystatus decides between creating from the existing rule ("copydataid") and
            // opening it by primary key. A zero or null id opens an empty new rule.
            if (copyStatus) {
                parameter.setCustomParam("copydataid", id);
            } else {
                parameter.setPkId(id);
            }
        }
        view.showForm(parameter);
        pageCache.put("pageCacheStepDetailPageId", parameter.getPageId());
    }

    /**
     * Discards the current row's step content for a new handle type. Any rule this session created
     * for the row is queued for deletion, the card's references and "newadded" are reset, and the
     * labels are switched. The old embedded page is closed, and a blank detail of the new type
     * opens.
     */
    private void handleTypeChanged(IDataModel model, IFormView view) {
        String handleType = (String) model.getValue("handletype");
        int curIdx = model.getEntryCurrentRowIndex("stepentry");
        this.queueDeleteData(model, curIdx);
        model.setValue("cardhandletype", handleType, curIdx);
        model.setValue("cardderivationmodel", null, curIdx);
        model.setValue("cardsharemodel", null, curIdx);
        // The queued rule no longer belongs to the row, so the flag is reset and a later queue
        // pass won't collect it twice.
        model.setValue("newadded", "0", curIdx);
        CardEntry stepEntry = this.getControl("stepentry");
        boolean isDerivation = "A".equals(handleType);
        boolean isShare = "B".equals(handleType);
        stepEntry.setChildVisible(isDerivation, curIdx, "derivationview");
        stepEntry.setChildVisible(isShare, curIdx, "shareview");
        view.setVisible(Boolean.FALSE, "derivationmodel");
        view.setVisible(Boolean.FALSE, "sharemodel");
        model.beginInit();
        model.setValue("derivationmodel", null);
        model.setValue("sharemodel", null);
        model.endInit();
        view.setVisible(Boolean.FALSE, "stepdetailflex");
        IPageCache pageCache = view.getPageCache();
        String oldPageId = pageCache.get("pageCacheStepDetailPageId");
        if (StringUtils.isNotEmpty(oldPageId)) {
            view.getView(oldPageId).close();
        }
        pageCache.remove("pageCacheStepDetailPageId");
        view.updateView("detailflex");
        this.showModelDetail(model, view, curIdx);
    }


    /**
     * Routes message-box results by callback id. Yes applies the pending change and No rolls a
     * type or analysis change back. Exceptions are rethrown through PluginExceptionHelper.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        try {
            if (MessageBoxResult.Yes == messageBoxResult) {
                if ("confirmCallbackHandleType".equalsIgnoreCase(actionId)) {
                    this.handleTypeChanged(model, view);
                } else if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                    String oldValue = messageBoxClosedEvent.getCustomVaule();
                    String[] oldValueArr = oldValue.split(",");
                    // For a system change the default model is chosen again. For a model change
                    // the old model is reloaded from the id carried in the custom value to run the
                    // filter check.
                    if ("analysissystem".equals(oldValueArr[0])) {
                        this.setAnalysisModelDefault(model, view);
                        this.processDateDim();
                    }
                    if ("analysismodel".equals(oldValueArr[0])) {
                        DynamicObject oldAnaModel = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(oldValueArr[1]), "pa_analysismodel");
                        DynamicObject newAnaModel = (DynamicObject) model.getValue("analysismodel");
                        this.setAccountFilterEmpty(oldAnaModel, newAnaModel, model);
                        this.processDateDim(newAnaModel);
                    }
                    this.setPeriodBaseEntityId(model, view);
                    // The entire step list is reset. Rules created this session are queued, all
                    // rows removed and the row index forgotten. Then a single new row is created,
                    // selected and initialised.
                    this.queueDeleteData(model, -1);
                    model.deleteEntryData("stepentry");
                    view.getPageCache().remove("pageCacheOldRowIdx");
                    int newEntryRow = model.createNewEntryRow("stepentry");
                    EntryGrid cardEntry = this.getControl("stepentry");
                    cardEntry.selectRows(newEntryRow);
                    this.initCardEntry(model, view, true);
                } else if ("confirmCallbackDeleteStepEntry".equalsIgnoreCase(actionId)) {
                    IPageCache pageCache = view.getPageCache();
                    // The row's created rule is queued before the mark lets the repeated
                    // deleteentry pass beforeDoOperation without asking again.
                    this.queueDeleteData(model, model.getEntryCurrentRowIndex("stepentry"));
                    pageCache.put("pageCacheDeleteStepEntry", "mark");
                    view.invokeOperation("deleteentry");
                }else if ("tips_sender".equals(actionId)) {
                    this.getPageCache().put("ignoreEmptySendFilter","true");
                    view.invokeOperation("submit");
                }
            } else if ("confirmCallbackHandleType".equalsIgnoreCase(actionId)) {
                model.beginInit();
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                model.setValue("handletype", oldValue);
                model.endInit();
                view.updateView("detailflex");
            } else if ("confirmCallbackAnalysis".equalsIgnoreCase(actionId)) {
                model.beginInit();
                String oldValue = messageBoxClosedEvent.getCustomVaule();
                String[] oldValueArr = oldValue.split(",");
                // Restores the property named in the custom value. Example: "analysissystem,0"
                // sets null; "analysismodel,123" sets id 123.
                model.setValue(oldValueArr[0], "0".equals(oldValueArr[1]) ? null : Long.parseLong(oldValueArr[1]));
                model.endInit();
                view.updateView("fs_baseinfo");
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * On a step row click, the previously shown row's name is saved back and its open child rule
     * is saved. Then the clicked row's values are copied into the header fields and its detail is
     * opened.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache pageCache = view.getPageCache();
        try {
            if ("stepentry".equals(entryKey)) {
                int curIdx = evt.getRow();
                String oldIdxStr = pageCache.get("pageCacheOldRowIdx");
                String oldPageId = pageCache.get("pageCacheStepDetailPageId");

                if (StringUtils.isNotEmpty(oldIdxStr)) {

                    int oldIdx = Integer.parseInt(oldIdxStr);
                    model.setValue("cardstepname", model.getValue("stepname"), oldIdx);

                    if (StringUtils.isNotEmpty(oldPageId)) {
                        int saveResult = this.saveModel(model, view, oldIdx);
                        // A failed save (-1) keeps the page open only when the same row was
                        // clicked again. A failure while moving to another row does not stop the
                        // switch, and the old page is closed below.
                        if (saveResult == -1 && curIdx == oldIdx) {
                            return;
                        }
                    }
                }
                pageCache.put("pageCacheOldRowIdx", String.valueOf(curIdx));

                view.setVisible(Boolean.FALSE, "derivationmodel", "sharemodel", "stepdetailflex");
                if (StringUtils.isNotEmpty(oldPageId)) {
                    view.getView(oldPageId).close();
                }

                pageCache.remove("pageCacheStepDetailPageId");
                String handleType = (String) model.getValue("cardhandletype", curIdx);
                DynamicObject derivationDyo = (DynamicObject) model.getValue("cardderivationmodel", curIdx);
                DynamicObject shareDyo = (DynamicObject) model.getValue("cardsharemodel", curIdx);
                model.beginInit();
                String message = ResManager.loadKDString("执行顺序：%s", "PABusinessRuleFormPlugin_15", "fi-pa-formplugin");
                // Labels are 1-based and two digits wide. Example: row index 2 shows "03".
                String indexStr = String.format("%02d", curIdx + 1);
                model.setValue("executeseq", String.format(message, indexStr), curIdx);
                // Copying the card into the header runs inside init, so propertyChanged does not
                // treat it as an edit. This matters most for "handletype", whose change would
                // otherwise ask to clear the card.
                model.setValue("stepname", model.getValue("cardstepname", curIdx));
                model.setValue("handletype", handleType);
                view.setVisible(Boolean.FALSE, "derivationmodel");
                view.setVisible(Boolean.FALSE, "sharemodel");
                model.setValue("derivationmodel", derivationDyo);
                model.setValue("sharemodel", shareDyo);
                model.endInit();
                this.showModelDetail(model, view, curIdx);
                view.updateView("detailflex");
            }
            if (StringUtils.isNotEmpty(pageCache.get("pageCacheAfterBindData"))) {
                pageCache.remove("pageCacheAfterBindData");
                model.setDataChanged(false);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Returns 0 without saving when "status" is not "A", -1 when the child's save fails, and 1 on
     * success. Before saving, system, model, status, name and, for derivation, both org fields are
     * pushed into the embedded form.
     */
    private int saveModel(IDataModel model, IFormView view, int idx) {
        if (!"A".equalsIgnoreCase((String) model.getValue("status"))) {
            return 0;
        }
        IPageCache pageCache = view.getPageCache();
        String oldPageId = pageCache.get("pageCacheStepDetailPageId");
        IFormView stepDetailFlexView = view.getView(oldPageId);
        IDataModel stepDetailFlexModel = stepDetailFlexView.getModel();
        String handleType = (String) model.getValue("handletype");
        boolean isDerivation = "A".equals(handleType);
        Object analysisSystem = model.getValue("analysissystem");
        Object analysisModel = model.getValue("analysismodel");
        if (analysisSystem != null && analysisModel != null) {
            stepDetailFlexModel.setValue("analysissystem", ((DynamicObject) analysisSystem).getPkValue());
            stepDetailFlexModel.setValue("analysismodel", ((DynamicObject) analysisModel).getPkValue());
        }
        stepDetailFlexModel.setValue("status", 'C');
        if (isDerivation) {
            Object org = model.getValue("createorg");
            stepDetailFlexModel.setValue("createorg", org);
            stepDetailFlexModel.setValue("useorg", org);
        }
        stepDetailFlexModel.setValue("name", model.getValue("cardstepname", idx));
        logger.info("PABusinessRuleFormPlugin - savemodel: ANALYSISMODEL" + model.getValue("analysismodel"));
        logger.info("PABusinessRuleFormPlugin - savemodel:开始调用规则的保存操作");
        OperationResult operationResult = stepDetailFlexView.invokeOperation("save");
        // The tip gathers the operation message, every validation error message and any text the
        // child left under "shareRuleErrorKey".
        if (!operationResult.isSuccess()) {
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            StringBuilder errorInfo = new StringBuilder();

            String message = operationResult.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                errorInfo.append(message);
            }
            for (ValidateResult validateResult : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
                for (OperateErrorInfo error : allErrorInfo) {
                    errorInfo.append(error.getMessage());
                }
            }
            String error = stepDetailFlexView.getPageCache().get("shareRuleErrorKey");
            if (StringUtils.isNotEmpty(error)) {
                errorInfo.append(error);
            }
            // The step number is 1-based. Example: idx 0 reports step "01".
            view.showTipNotification(String.format(ResManager.loadKDString("执行顺序为%02d的步骤保存失败：%s",
                    "PABusinessRuleFormPlugin_16", "fi-pa-formplugin"), idx + 1, errorInfo));
            return -1;
        }
        view.showSuccessNotification(String.format(ResManager.loadKDString("执行顺序为%02d的步骤保存成功。",
                "PABusinessRuleFormPlugin_17", "fi-pa-formplugin"), idx + 1));
        Object cardModel = model.getValue(isDerivation ? "cardderivationmodel" : "cardsharemodel", idx);
        // A row whose card had no rule yet, or which came from a copy, now points at a freshly
        // created rule. Flagging it newadded lets collectDeleteData queue that rule for removal if the
        // business rule is later abandoned. Clearing copystatus makes the next detail open edit
        // this record instead of copying again.
        if (cardModel == null || (Boolean) model.getValue("copystatus", idx)) {
            model.setValue("newadded", "1", idx);
            model.setValue("copystatus", "0", idx);
        }
        // The card row and the header reference both take the id of the saved child rule, so later
        // row clicks reopen it by primary key.
        model.setValue(isDerivation ? "cardderivationmodel" : "cardsharemodel", stepDetailFlexModel.getValue("id"), idx);
        model.beginInit();
        model.setValue(isDerivation ? "derivationmodel" : "sharemodel", stepDetailFlexModel.getValue("id"));
        model.endInit();
        view.updateView("detailflex");
        return 1;
    }

    /**
     * Always rewrites every row's sequence text and both type labels. With initPage, each label is
     * shown only for its own type, so a row with no type shows neither, and the header reference
     * fields are hidden.
     */
    private void initCardEntry(IDataModel model, IFormView view, boolean initPage) {
        int cnt = model.getEntryRowCount("stepentry");
        CardEntry stepEntry = this.getControl("stepentry");
        String seqTemplate = ResManager.loadKDString("执行顺序：%s", "PABusinessRuleFormPlugin_15", "fi-pa-formplugin");
        for (int i = 0; i < cnt; ++i) {
            model.setValue("executeseq", String.format(seqTemplate, String.format("%02d", i + 1)), i);
            model.setValue("derivationview", ResManager.loadKDString("推导", "PABusinessRuleFormPlugin_18", "fi-pa-formplugin"), i);
            model.setValue("shareview", ResManager.loadKDString("分摊", "PABusinessRuleFormPlugin_19", "fi-pa-formplugin"), i);
            if (initPage) {
                String handleType = (String) model.getValue("cardhandletype", i);
                boolean isDerivation = "A".equals(handleType);
                boolean isShare = "B".equals(handleType);

                stepEntry.setChildVisible(isDerivation, i, "derivationview");
                stepEntry.setChildVisible(isShare, i, "shareview");

                view.setVisible(Boolean.FALSE, "derivationmodel");
                view.setVisible(Boolean.FALSE, "sharemodel");
            }
        }
        view.updateView("detailflex");
    }

    /**
     * Names the steps whose sender conditions are empty, joined by ';', or null when none. Rows
     * other than the current one with a saved rule are checked in bulk afterwards. Every other row
     * is judged from the send entries of the open detail page.
     */
    private String getEmptySendFilterStepName() {
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        IDataModel model = this.getModel();
        int stepCount = model.getEntryRowCount("stepentry");
        int currentRow = model.getEntryCurrentRowIndex("stepentry");
        StringBuilder emptySendFilterStepName = new StringBuilder();
        Map<String, Map<Long, String>> savedStepMap = new LinkedHashMap<>(stepCount);
        for (int i = 0; i < stepCount; i++) {
            String handleType = (String) model.getValue("cardhandletype", i);
            boolean derivation = "A".equals(handleType);
            DynamicObject currentObj = derivation ? (DynamicObject) model.getValue("cardderivationmodel", i) :
                    (DynamicObject) model.getValue("cardsharemodel", i);
            String stepName = (String) model.getValue("cardstepname", i);
            if (currentRow != i && currentObj != null) {
                // Saved rows are grouped by handle type and keyed by rule id so each group can be
                // loaded in one query.
                Map<Long, String> derivationOrShareRuleMap = savedStepMap.get(handleType);
                if (derivationOrShareRuleMap == null) {
                    derivationOrShareRuleMap = new LinkedHashMap<>(1);
                }
                derivationOrShareRuleMap.put(currentObj.getLong("id"), stepName);
                savedStepMap.put(handleType, derivationOrShareRuleMap);
                continue;
            }
            String oldPageId = pageCache.get("pageCacheStepDetailPageId");
            IFormView stepDetailFlexView = view.getView(oldPageId);
            if (stepDetailFlexView == null) {
                continue;
            }
            IDataModel stepDetailFlexModel = stepDetailFlexView.getModel();
            if (stepDetailFlexModel == null) {
                continue;
            }
            int sendEntryCount = stepDetailFlexModel.getEntryRowCount("sendentryentity");
            if (sendEntryCount >= 1) {
                boolean atLeastOneFilter = false;
                // A send row counts as a condition when it has a dimension and either an IS_NULL,
                // IS_NOTNULL or ALL condition or a non-blank value. The value column differs
                // between derivation and share rules.
                String conditionColumn = derivation ? "dimensionvalue_e" : "dimensionvalue";
                for (int j = 0; j < sendEntryCount; j++) {
                    Object sendDimension = stepDetailFlexModel.getValue("senddimension", j);
                    String condition = (String) stepDetailFlexModel.getValue("combofield", j);
                    String conditionValue = (String) stepDetailFlexModel.getValue(conditionColumn, j);
                    boolean noNeedInputValue = FilterConditionEnum.IS_NULL.getCode().equals(condition) ||
                            FilterConditionEnum.IS_NOTNULL.getCode().equals(condition) ||
                            FilterConditionEnum.ALL.getCode().equals(condition);
                    if (!ObjectUtils.isEmpty(sendDimension) && (noNeedInputValue || !StringUtils.isBlank(conditionValue))) {
                        atLeastOneFilter = true;
                        break;
                    }
                }
                if (!atLeastOneFilter) {
                    emptySendFilterStepName.append(';').append(stepName);
                }
            } else {
                emptySendFilterStepName.append(';').append(stepName);
            }
        }
        if (!savedStepMap.isEmpty()) {
            this.appendSavedEmptySendFilterStepName(emptySendFilterStepName, savedStepMap.get("A"),
                    "pa_derivationrule");
            this.appendSavedEmptySendFilterStepName(emptySendFilterStepName, savedStepMap.get("B"),
                    "pa_sharerulenew");
        }
        // Every name is prefixed with ';', so the first character is dropped. Example: ";S1;S2"
        // becomes "S1;S2".
        return emptySendFilterStepName.length() > 0 ? emptySendFilterStepName.substring(1) : null;
    }

    /**
     * Loads the stored rules by id from the given entity and appends the names of those with no
     * send entries at all. Stored rules are judged only by row count, not by the content of their
     * conditions. Ids that load nothing are passed over.
     */
    private void appendSavedEmptySendFilterStepName(StringBuilder builder,
                                                    Map<Long, String> derivationOrShareRuleMap, String entityNumber) {
        if (derivationOrShareRuleMap == null || derivationOrShareRuleMap.isEmpty()) {
            return;
        }
        Set<Long> derivationIdSet = new HashSet<>(derivationOrShareRuleMap.size());
        for (Map.Entry<Long, String> entry : derivationOrShareRuleMap.entrySet()) {
            derivationIdSet.add(entry.getKey());
        }
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(entityNumber,
                new QFilter("id", "in", derivationIdSet).toArray());
        if (objectMap == null || objectMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject derivationOrShareRuleObj = entry.getValue();
            DynamicObjectCollection sendEntryCol = entry.getValue().getDynamicObjectCollection("sendentryentity");
            if (sendEntryCol == null || sendEntryCol.isEmpty()) {
                String stepName = derivationOrShareRuleMap.get(derivationOrShareRuleObj.getLong("id"));
                builder.append(';').append(stepName);
            }
        }
    }
}
