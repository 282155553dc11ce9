/*
 * Drives the edit form of a share (allocation) rule. It limits each F7 picker to the chosen
 * analysis system, model, rule type or share factor, and clears dependent data when one of those
 * changes. It embeds two child forms in containers, one for receiver share ratios
 * ("receivesubflex") and one for limits ("limitsubflex"), and stores their page ids in the page
 * cache under "showPage" and "showPageLimit" so later calls can find or close them. On save,
 * beforeDoOperation runs the check methods in a fixed order; the first failure cancels the save
 * and writes its message to the cache key "shareRuleErrorKey". Rows from the open child forms are
 * then flattened into JSON and stored in the "savesublimit" and "savesubflexdata" entries, which
 * afterBindData reads back to reopen the child forms. Column descriptors built from the receiver
 * entry name each cell as columnNumber + "_" + column position, and the child forms and row
 * flatteners all share that naming.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.formplugin.verification.VerificationHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAFilterHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 分摊规则插件
 */
public class PAShareRuleFormPlugin extends AbstractBasePlugIn implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Used only by beforeDoOperation, to log an exception thrown while the save checks run.
     */
    private static final Log logger = LogFactory.getLog(PAShareRuleFormPlugin.class);

    /**
     * Order matters here. Caller parameters are applied first, then the account filter description
     * is rebuilt from its stored JSON. The ratio form reopens only when "inputratiobox" is
     * checked, while the limit form is opened on every bind, empty when no limit rows are stored.
     * The flag tab visibility and the receiver condition items are set last, from the stored rule
     * type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        processShowFormData();
        showAccountFilter();
        showSubFlexInfo();
        showSubLimitFlexInfo();
        setAddShareFlag();
        setComboReceiveEdit((String) this.getModel().getValue("receiverule"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults are filled only when the new record has no analysis system yet, so values
        // already set by the caller are kept.
        super.afterCreateNewData(e);
        processDefaultData();
    }

    /**
     * The same plugin instance is registered as the BeforeF7SelectListener of seven base data
     * edits, so beforeF7Select must tell them apart by field key. The tab listener sends tab
     * changes of "receovetabap" to tabSelected, and the toolbar item listener sends "toolbarap"
     * clicks to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册多个控件的点击事件
        this.addClickListeners(
                new String[]{"senddimension", "receivedimension", "mulbasedatafield", "account", "measure",
                        "analysismodel", "sharefactor", "receivebutton", "accfilterclick"});
        this.addItemClickListeners(new String[]{"toolbarap"});
        Tab tab = this.getControl("receovetabap");
        tab.addTabSelectListener(this);
        // 选择分析模型F7
        BasedataEdit analysisModelEdit = this.getControl("analysismodel");
        analysisModelEdit.addBeforeF7SelectListener(this);
        // 选择发送方维度F7
        BasedataEdit sendDimensionEdit = this.getControl("senddimension");
        sendDimensionEdit.addBeforeF7SelectListener(this);
        // 选择接收方维度F7
        BasedataEdit receiveDimensionEdit = this.getControl("receivedimension");
        receiveDimensionEdit.addBeforeF7SelectListener(this);
        // 选择分摊比例度量F7
        BasedataEdit shareMeasureEdit = this.getControl("mulbasedatafield");
        shareMeasureEdit.addBeforeF7SelectListener(this);
        // 选择参考度量F7
        BasedataEdit conMeasureEdit = this.getControl("measure");
        conMeasureEdit.addBeforeF7SelectListener(this);
        // 选择分摊因子F7
        BasedataEdit shareFactorEdit = this.getControl("sharefactor");
        shareFactorEdit.addBeforeF7SelectListener(this);
        // 选择关联分组维度F7
        BasedataEdit relatedGroupDimEdit = this.getControl("relatedgroupdim");
        relatedGroupDimEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Each branch either cancels the picker with a message, when its prerequisite is empty, or
     * adds QFilters that narrow the choices. The analysis model picker needs an analysis system;
     * the six other pickers need an analysis model. Only one branch matches a given field key,
     * even though the first test stands alone outside the else-if chain.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        if (StringUtils.equals("analysismodel", fieldKey)) {
            DynamicObject analysisSystemDy = model.getDataEntity()
                    .getDynamicObject("analysissystem");
            if (analysisSystemDy == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择分析体系。",
                        "PAShareRuleFormPlugin_3", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The analysis system primary key is cast straight to Long and used to keep only the
            // models whose "analysis_system" points to it.
            long id = (Long) analysisSystemDy.getPkValue();
            // 过滤后的分析模型,仅限该分析体系下的模型可选
            QFilter idFilter = new QFilter("analysis_system", "=", id);
            evt.addCustomQFilter(idFilter);
        }
        if (StringUtils.equals("senddimension", fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity()
                    .getDynamicObject("analysismodel");
            if (analysisModelDy == null) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PAShareRuleFormPlugin_20", "fi-pa-formplugin", new Object[0]));
                return;
            }
            // The model id is read from the "analysismodel_id" column of the data entity, not from
            // the primary key of the object just checked.
            long modelId = model.getDataEntity().getLong("analysismodel_id");
            // 所有分析模型中的维度
            Set<Object> ids = PAAnalysisModelHelper.queryModelDimensions(modelId).stream()
                    .map(dy -> dy.get("dimension.id")).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", ids);
            evt.addCustomQFilter(idFilter);
            // 排除类型为日期类型的维度
            evt.addCustomQFilter(PAFilterHelper.dimensionTypeNotEqualsDateFilter());
        }
        else if (StringUtils.equals("receivedimension", fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity()
                    .getDynamicObject("analysismodel");
            if (analysisModelDy == null) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PAShareRuleFormPlugin_20", "fi-pa-formplugin", new Object[0]));
                return;
            }
            long modelId = model.getDataEntity().getLong("analysismodel_id");
            // 所有分析模型中的维度
            Set<Object> ids = PAAnalysisModelHelper.queryModelDimensions(modelId).stream()
                    .map(dy -> dy.get("dimension.id")).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", ids);
            evt.addCustomQFilter(idFilter);
            // 排除类型为日期类型的维度
            evt.addCustomQFilter(PAFilterHelper.dimensionTypeNotEqualsDateFilter());
        }else if (StringUtils.equals("mulbasedatafield", fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity()
                    .getDynamicObject("analysismodel");
            if (analysisModelDy == null) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PAShareRuleFormPlugin_20", "fi-pa-formplugin", new Object[0]));
                return;
            }
            long modelId = model.getDataEntity().getLong("analysismodel_id");
            // The share-ratio measures must belong to the model, have measuretype "1" and have
            // situationtype "0". The reference measure branch below keeps only the model and
            // situationtype tests.
            Set<Object> ids = PAAnalysisModelHelper.queryModelMeasures(modelId).stream()
                    .map(dy -> dy.get("measure.id")).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "in", ids);
            QFilter meaType = new QFilter("measuretype", "=", "1");
            QFilter sitTypeFilter = new QFilter("situationtype", "=", "0");
            evt.addCustomQFilter(idFilter);
            evt.addCustomQFilter(meaType);
            evt.addCustomQFilter(sitTypeFilter);
        } else if (StringUtils.equals("measure", fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity()
                    .getDynamicObject("analysismodel");
            if (analysisModelDy == null) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PAShareRuleFormPlugin_20", "fi-pa-formplugin", new Object[0]));
                return;
            }
            long modelId = model.getDataEntity().getLong("analysismodel_id");
            // Unlike the share-ratio measure picker, this one does not filter on measuretype, so
            // any measure of the model with situationtype "0" can serve as the reference.
            Set<Object> ids = PAAnalysisModelHelper.queryModelMeasures(modelId).stream()
                    .map(dy -> dy.get("measure.id")).collect(Collectors.toSet());
            // 属于分析模型的度量
            QFilter idFilter = new QFilter("id", "in", ids);
            QFilter sitTypeFilter = new QFilter("situationtype", "=", "0");
            evt.addCustomQFilter(idFilter);
            evt.addCustomQFilter(sitTypeFilter);
        } else if (StringUtils.equals("sharefactor", fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity()
                    .getDynamicObject("analysismodel");
            if (analysisModelDy == null) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PAShareRuleFormPlugin_20", "fi-pa-formplugin", new Object[0]));
                return;
            }
            // 分析模型下的分摊因子
            long modelId = model.getDataEntity().getLong("analysismodel_id");
            // Share factors are matched by their own "analysis_model" field, so no helper query is
            // needed here.
            QFilter idFilter = new QFilter("analysis_model", "=", modelId);
            evt.addCustomQFilter(idFilter);
        } else if (StringUtils.equals("relatedgroupdim", fieldKey)) {
            DynamicObject analysisModelDy = model.getDataEntity()
                    .getDynamicObject("analysismodel");
            if (analysisModelDy == null) {
                evt.setCancel(true);
                view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                        "PAShareRuleFormPlugin_20", "fi-pa-formplugin", new Object[0]));
                return;
            }
            // The choices depend on the rule type. A subject-based rule offers the model's
            // dimensions minus period and date kinds, and a factor-based rule offers the chosen
            // factor's dimensions minus period kinds and requires a factor first. Any other rule
            // type adds no id filter, so only the date exclusion at the end of the branch applies.
            String ruleType = model.getDataEntity().getString("receiverule");
            if (StringUtils.equals(ShareTypeEnum.SHARE_SUBJECT.getType(), ruleType)) {
                long modelId = model.getDataEntity().getLong("analysismodel_id");
                // 所有分析模型中的维度
                DynamicObjectCollection dimEntryDyCol = PAAnalysisModelHelper.loadAnalysisModel(modelId).getDynamicObjectCollection("dimension_entry");
                // Excludes a dimension when its source number is "bd_period" or
                // "pa_analysisperiod", or when its type, compared as the string form of the enum
                // code, is PERIOD or DATE.
                Set<Object> dimIds = dimEntryDyCol.stream().filter(dimRow ->
                        !"bd_period".equals(dimRow.get("dimension.dimensionsource.number")) &&
                                !"pa_analysisperiod".equals(dimRow.get("dimension.dimensionsource.number")) &&
                                !String.valueOf(DimensionTypeEnum.PERIOD.getCode()).equals(dimRow.get("dimension.dimensiontype")) &&
                                !String.valueOf(DimensionTypeEnum.DATE.getCode()).equals(dimRow.get("dimension.dimensiontype"))
                ).map(dy -> dy.get("dimension.id")).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", dimIds);
                evt.addCustomQFilter(idFilter);
            }
            if (StringUtils.equals(ShareTypeEnum.SHARE_FACTOR.getType(), ruleType)) {
                DynamicObject factorDy = model.getDataEntity().getDynamicObject("sharefactor");
                if (factorDy == null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择分摊因子。",
                            "PAShareRuleFormPlugin_9", "fi-pa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                long factorId = factorDy.getLong("id");
                // The full factor is loaded by id so that its "dimension" multi base data rows can
                // be read. Their ids come from "fbasedataid_id".
                DynamicObject shareFactorDy = BusinessDataServiceHelper.loadSingle(factorId,"pa_sharefactor");
                Set<Object> dimIds = shareFactorDy.getDynamicObjectCollection("dimension").stream().filter(dimRow ->
                        !String.valueOf(DimensionTypeEnum.PERIOD.getCode()).equals(dimRow.get("fbasedataid.dimensiontype")) &&
                                !"pa_analysisperiod".equals(dimRow.get("fbasedataid.dimensionsource.number"))
                ).map(dy -> dy.get("fbasedataid_id")).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", dimIds);
                evt.addCustomQFilter(idFilter);
            }
            // Runs for every rule type that reached this point, on top of any id filter added
            // above.
            evt.addCustomQFilter(PAFilterHelper.dimensionTypeNotEqualsDateFilter());
        }
    }

    /**
     * Opening the "tablimit" tab while "limitbox" is unchecked turns limiting on, drops the stored
     * limit rows and shows an empty limit form, because showSubLimitFlexInfo finds no rows. If the
     * box is already checked, nothing changes and the open limit form keeps its data.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String tabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equals(tabKey, "tablimit")) {
            boolean limit = (boolean) this.getModel().getValue("limitbox");
            if (!limit) {
                model.setValue("limitbox", Boolean.TRUE);
                model.deleteEntryData("savesublimit");
                view.setVisible(Boolean.TRUE, "limitsubflex");
                showSubLimitFlexInfo();
            }
        }
    }


    /**
     * The key tested is the toolbar's own key, so a click on any item of "toolbarap" runs
     * changeRate. That unchecks both boxes and closes both child forms.
     */
    @Override
    // 工具栏按钮点击事件
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key, "toolbarap")) {
            changeRate();
        }
    }

    /**
     * "receivebutton" works only for a fixed-ratio rule; it opens an empty ratio form, then shows
     * its container and checks "inputratiobox". "accfilterclick" needs a model that already has a
     * data table, and opens the modal condition form whose result comes back in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key, "receivebutton")) {
            // The rule type is read with toString, so this click path expects "receiverule" to
            // hold a value.
            String ruleType = this.getModel().getValue("receiverule")
                    .toString();
            if (!ShareTypeEnum.SHARE_FIXED.getType()
                    .equalsIgnoreCase(ruleType)) {
                return;
            }
            openRuleView(null);
            view.setVisible(Boolean.TRUE, "receivesubflex");
            model.setValue("inputratiobox", Boolean.TRUE);
        } else if (StringUtils.equals(key, "accfilterclick")) {
            DynamicObject analysisModel = model.getDataEntity()
                    .getDynamicObject("analysismodel");
            if (analysisModel == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择模型。", "PAShareRuleFormPlugin_0",
                                "fi-pa-formplugin", new Object[0]));
                return;
            }
            String entityNumber = VerificationHelper.getEntityNumber((Long) analysisModel.getPkValue());
            // 如果不存在分析模型对应的表单 则提示
            if ("pa_".equals(entityNumber)) {
                view.showErrorNotification(
                        ResManager.loadKDString("当前模型未创建数据表，请先创建数据表。",
                                "PAShareRuleFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                return;
            }
            showConditionForm(entityNumber, analysisModel);
        }
    }

    /**
     * Only the first entry of the change set is used as the new value. Each case sends the change
     * to one helper that resets the data depending on the changed field.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 属性字段名
        String name = e.getProperty().getName();
        // 属性字段改变后的值
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "analysissystem":
                // The analysis model is cleared because its picker depends on the analysis system.
                // updateView then refreshes it before the dependent data is deleted.
                this.getModel().setValue("analysismodel", null);
                this.getView().updateView("analysismodel");
                // 切换分析体系 则删除所有数据
                deleteData();
                break;
            case "analysismodel":
                // 切换分析模型 则删除所有数据
                deleteData();
                break;
            case "receiverule":
                // 切换分摊类型 更新分摊类型带来的数据
                updateData((String) newValue);
                break;
            case "sharefactor":
                // 切换分摊因子 清空关联分组维度 重置比例
                changeShareFactor();
                break;
            case "mulbasedatafield":
                // 切换选择分摊比例度量 将度量值带入参考度量
                changeMeasure();
                break;
            case "accfilterclick":
                // 切换参考科目 判断是否清空过滤条件
                changeAccount((String) newValue);
                break;
            case "inputratiobox":
                // 更新接收方数据
                updateInputRatio();
                break;
            case "limittype":
                // 更新限定数据
                updateLimitType();
                break;
            // A change to any receiver condition field (dimension, value or condition combo) makes
            // stored ratios and limits stale, so both child forms are closed and both boxes
            // unchecked.
            case "receivedimension":
            case "receivedimvalue":
            case "comboreceive":
                // 切换接收方的条件、维度和维度值后 重置接收方页签、比例
                changeRate();
                break;
            // Checking or unchecking the flag box toggles the flag tab and then deletes every flag
            // entry row, so either way the flag rows are discarded. The case falls through into
            // default, which only breaks.
            case "addshareflag":
                setAddShareFlag();
                changeAddShareFlag();
            default:
                break;
        }
    }


    /**
     * Only the "save" operation is checked. A stale error message is removed first, and the checks
     * then run in a fixed order, with the first failure cancelling the save. If nothing fails, the
     * limit rows and then the ratio rows are copied from the child forms into the entries. Any
     * exception is logged, cancels the save and is cached as the message, which includes the
     * KDBizException that checkReceiveEntity throws when the model has no organisation dimension.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("save", operateKey)) {
            // 重置缓存
            delFormCache();
            // The rule type is read once and passed to checkSubjects, checkShareFactor and
            // checkAndSaveSubData, so all three judge the same value.
            String shareType = this.getModel().getValue("receiverule")
                    .toString();
            try {
                // 校验发送方
                if (!checkSendEntity()) {
                    args.setCancel(true);
                    return;
                }
                // 校验维度分组
                if (!checkRelatedGroupDim()) {
                    args.setCancel(true);
                    return;
                }
                // 校验接收方
                if (!checkReceiveEntity()) {
                    args.setCancel(true);
                    return;
                }
                // checkFlagEntry runs only after the receiver rows have passed, because it
                // compares flag dimensions against those rows.
                if (!checkFlagEntry()) {
                    args.setCancel(true);
                    return;
                }
                // 校验科目
                if (!checkSubjects(shareType)) {
                    args.setCancel(true);
                    return;
                }
                // 校验分摊因子
                if (!checkShareFactor(shareType, args)) {
                    args.setCancel(true);
                    return;
                }
                // 保存限定比例
                checkAndSaveSubLimitData();
                // 保存分摊比例
                checkAndSaveSubData(shareType, args);
            } catch (Exception e) {
                logger.error("[FI-PA] PAShareRuleFormPlugin save error", e);
                args.setCancel(true);
                // 缓存异常信息
                addFormCache(e.getMessage());
            }
        }
    }



    /**
     * Only the "closeCallbackFilter" action is handled. A null or empty return leaves the current
     * filter as it was, so closing the condition form without a result changes nothing. The
     * readable description goes to "accfilterclick" and the raw JSON to "accountfilter_tag".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        if ("closeCallbackFilter".equalsIgnoreCase(actionId)) {
            String filterJson = (String) result;
            if (StringUtils.isNotEmpty(filterJson)) {
                model.setValue("accfilterclick", this.getFilterDesc(filterJson));
                model.setValue("accountfilter_tag", result);
            }
        }
    }

    /**
     * 来源为业务规则时：入参存在分析体系、分析模型、名称则赋值，
     * 并按入参控制是否可编辑及标题区域是否显示
     */
    private void processShowFormData() {
        // Returns at once when "showSource" is missing, and acts only when it equals
        // "pa_businessrule". The name is written only when the current locale value differs from
        // the passed one. "showEnable" true disables "conentpanel" and hides both toolbars, and
        // "showTBMain" is cast to Boolean; false hides the title panel and base info.
        FormShowParameter parameter = this.getView()
                .getFormShowParameter();
        Object analysisSystem = parameter.getCustomParam("analysissystem");
        Object analysisModel = parameter.getCustomParam("analysismodel");
        Object showTBMain = parameter.getCustomParam("showTBMain");
        Object source = parameter.getCustomParam("showSource");
        Object name = parameter.getCustomParam("name");
        Object enable = parameter.getCustomParam("showEnable");
        if (ObjectUtils.isEmpty(source)) {
            return;
        }
        if (StringUtils.equals(source.toString(), "pa_businessrule")) {
            if (analysisSystem != null) {
                this.getModel().setValue("analysissystem", analysisSystem);
            }
            if (analysisModel != null) {
                this.getModel().setValue("analysismodel", analysisModel);
            }
            if (name != null) {
                Object objName = this.getModel().getValue("name");
                if (Objects.isNull(objName) || !StringUtils.equals(
                        ((OrmLocaleValue) objName).getLocaleValue(),
                        name.toString())) {
                    this.getModel().setValue("name", name);
                }
            }
            if (enable != null && (Boolean) enable) {
                this.getView().setEnable(Boolean.FALSE,
                        new String[]{"conentpanel"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"toolbarap", "advcontoolbarap"});
            }
            if(!(Boolean) showTBMain) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"titleapanel", "fs_baseinfo"});
            }
        }
    }

    /**
     * "accfilterclick" holds only the readable text while "accountfilter_tag" holds the serialized
     * filter. After a load the text is rebuilt from the JSON so both agree.
     */
    private void showAccountFilter() {
        Object filterJson = this.getModel().getValue("accountfilter_tag");
        if (Objects.isNull(filterJson)) {
            return;
        }
        String filter = filterJson.toString();
        if (StringUtils.isNotEmpty(filter)) {
            this.getModel().setValue("accfilterclick",
                    this.getFilterDesc(filter));
        }
    }

    /**
     * Passes the model's entity number, the current filter JSON, the model primary key and a proxy
     * class name to "pa_expression". The form opens as a modal whose close returns to
     * closedCallBack with action "closeCallbackFilter".
     */
    private void showConditionForm(String entityNumber, DynamicObject analysisModel) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_expression");
        showParameter.setCaption(
                ResManager.loadKDString("取值条件", "PAShareRuleFormPlugin_2",
                        "fi-pa-formplugin", new Object[0]));
        showParameter.getCustomParams().put("customParamFilterForm", entityNumber);
        showParameter.getCustomParams().put("customParamConditionJson",
                this.getModel().getValue("accountfilter_tag"));
        showParameter.getCustomParams().put("analysismodel", analysisModel.getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallbackFilter"));
        // 支持第三方的逻辑加载
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaAllocationProxy");
        showParameter.getOpenStyle()
                .setShowType(ShowType.Modal);
        this.getView()
                .showForm(showParameter);
    }

    /**
     * Deserializes the JSON into a FilterCondition with SerializationUtils and returns the text of
     * its filter wrapped in a LocaleString.
     */
    private String getFilterDesc(String filterJson) {
        FilterCondition filterCondition = SerializationUtils
                .fromJsonString(filterJson, FilterCondition.class);
        return new LocaleString(filterCondition.getFilter()).toString();
    }

    /**
     * Each stored limit row keeps a JSON map in "subvaluelimit_tag". The maps are parsed,
     * collected into one list and serialized again as "detailParams", so the limit form gets every
     * row at once. With no rows, the form opens empty.
     */
    private void showSubLimitFlexInfo() {
        DynamicObjectCollection dynamicObjects = this
                .getModel().getEntryEntity("savesublimit");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.size() <= 0) {
            // 无值界面
            openLimitView(null);
            return;
        }
        List<Map<String, String>> params = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> subvaluelimit_tag = SerializationUtils
                    .fromJsonString(dynamicObject.get("subvaluelimit_tag")
                            .toString(), Map.class);
            params.add(subvaluelimit_tag);
        }
        openLimitView(SerializationUtils.toJsonString(params));
    }

    /**
     * Does nothing unless "inputratiobox" is checked. For a factor rule the detail rows come from
     * the factor's own entries, not from saved data. For fixed and subject rules they come from
     * the stored "savesubflexdata" rows; no rows means no form is opened. Other rule types open
     * nothing.
     */
    private void showSubFlexInfo() {
        boolean inputRate = (boolean) this.getModel().getValue("inputratiobox");
        if (!inputRate) {
            return;
        }
        String ruleType = this.getModel().getValue("receiverule")
                .toString();
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(ruleType);
        switch (shareTypeEnum) {
            case SHARE_FACTOR:
                openRuleView(getShareFactorParam());
                break;
            case SHARE_FIXED:
            case SHARE_SUBJECT:
                // 固定比例 科目取值 均支持录入分摊比例
                DynamicObjectCollection dynamicObjects = this
                        .getModel().getEntryEntity("savesubflexdata");
                if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
                    return;
                }
                List<Map<String, String>> params = new ArrayList<>();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Map<String, String> subvalue_tag = SerializationUtils
                            .fromJsonString(dynamicObject.get("subvalue_tag")
                                    .toString(), Map.class);
                    params.add(subvalue_tag);
                }
                openRuleView(SerializationUtils.toJsonString(params));
                break;
            default:
                break;
        }
    }

    /**
     * 如果分析体系为空，取第一个分析体系及其下第一个分析模型为默认值
     */
    private void processDefaultData() {
        // Queries "pa_anasystemsetting" ordered by number with a limit of 1, so the system with
        // the lowest number becomes the default. The first model of that system is picked the same
        // way. With no system nothing is set, and with no model only the system is set.
        Object value = this.getModel().getValue("analysissystem");
        if (!Objects.isNull(value)) {
            return;
        }
        // try-with-resources closes each DataSet after its rows are read, including on the early
        // return when no system is found.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                PAShareRuleFormPlugin.class.getName(),
                "pa_anasystemsetting", "id", null, "number",
                1)) {
            List<Long> analysisSystemIds = StreamSupport
                    .stream(Spliterators.spliteratorUnknownSize(dataSet,
                                    Spliterator.SORTED), false)
                    .map(row -> row.getLong("id"))
                    .collect(Collectors.toList());
            if (analysisSystemIds.isEmpty()) {
                return;
            }
            this.getModel().setValue("analysissystem", analysisSystemIds.get(0));
            try (DataSet rows = QueryServiceHelper.queryDataSet(
                    PAShareRuleFormPlugin.class.getName(),
                    "pa_analysismodel", "id",
                    new QFilter("analysis_system", "=",
                            analysisSystemIds.get(0)).toArray(), "number",
                    1)) {
                List<Long> ids = StreamSupport
                        .stream(Spliterators.spliteratorUnknownSize(rows,
                                        Spliterator.SORTED), false)
                        .map(row -> row.getLong("id"))
                        .collect(Collectors.toList());
                if (!ids.isEmpty()) {
                    this.getModel().setValue("analysismodel", ids.get(0));
                }
            }
        }
    }

    /**
     * 当参考度量为空且分摊比例度量只选了一个时，将其带入参考度量
     */
    private void changeMeasure() {
        // Example: selecting exactly one share-ratio measure M while "measure" is empty sets
        // "measure" to M. Selecting two measures, or one when "measure" is already filled, leaves
        // it unchanged. The view of "measure" is refreshed in every case.
        DynamicObjectCollection value = (DynamicObjectCollection) this.getModel()
                .getValue("mulbasedatafield");
        // 分摊比例只选择了一个度量
        if (value.size() == 1) {
            Object measure = this.getModel().getValue("measure");
            if (!Objects.isNull(measure)) {
                return;
            }
            DynamicObject dynamicObject = value.get(0);
            this.getModel().setValue("measure",
                    dynamicObject.getDynamicObject("fbasedataid"));
        }
        this.getView().updateView("measure");
    }

    /**
     * Runs only when the description was cleared. The stored filter JSON is then cleared as well,
     * inside beginInit/endInit, and its view refreshed, so a cleared description never keeps an
     * old filter.
     */
    private void changeAccount(String newValue) {
        if (newValue == null || newValue.isEmpty()) {
            this.getModel().beginInit();
            this.getModel().setValue("accountfilter_tag", null);
            this.getModel().endInit();
            this.getView().updateView("accountfilter_tag");
        }
    }

    /**
     * 销毁动态表单
     */
    private void changeRate() {
        // Unchecks both "inputratiobox" and "limitbox", hides both containers and closes both
        // child forms, which removes their page ids from the cache.
        this.getView().getModel().setValue("inputratiobox", Boolean.FALSE);
        this.getView().updateView("inputratiobox");
        this.getView().getModel().setValue("limitbox", Boolean.FALSE);
        this.getView().updateView("limitbox");
        this.getView().setVisible(Boolean.FALSE, "receivesubflex");
        this.getView().setVisible(Boolean.FALSE, "limitsubflex");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
    }

    /**
     * 销毁分摊因子动态表单
     */
    private void changeShareFactor() {
        // "relatedgroupdim" is cleared because, for factor rules, beforeF7Select builds its
        // choices from the selected factor's dimensions. Unlike changeRate, this leaves "limitbox"
        // and both containers as they are.
        this.getView().getModel().setValue("inputratiobox", Boolean.FALSE);
        this.getView().getModel().setValue("relatedgroupdim", null);
        this.getView().updateView("inputratiobox");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
    }

    /**
     * 清空分摊标识设置分录
     */
    private void changeAddShareFlag() {
        // Deletes every flag entry row and refreshes the grid. setAddShareFlag has already shown
        // or hidden its tab.
        this.getModel().deleteEntryData("flagentryentity");
        this.getView().updateView("flagentryentity");
    }


    /**
     * Clears everything that depends on the analysis model: the share and reference measures, the
     * factor, the sender, receiver and flag entries, both boxes and both child forms, because
     * their choices were filtered by the old model.
     */
    private void deleteData() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        model.setValue("mulbasedatafield", null);
        model.setValue("sharefactor", null);
        model.setValue("measure", null);
        model.deleteEntryData("sendentryentity");
        model.deleteEntryData("receiveentryentity");
        model.deleteEntryData("flagentryentity");
        model.setValue("inputratiobox", Boolean.FALSE);
        view.updateView("inputratiobox");
        model.setValue("limitbox", Boolean.FALSE);
        view.updateView("limitbox");
        view.setVisible(Boolean.FALSE, "receivesubflex");
        view.setVisible(Boolean.FALSE, "limitsubflex");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
    }

    /**
     * 切换分摊方式后，重置接收方相关数据
     *
     * @param newShareType 切换后的分摊方式
     */
    private void updateData(String newShareType) {
        // The rule type is read back from the model, where it already holds the new value. The
        // toolbar is hidden for factor rules; any other rule type clears the share factor and
        // shows the toolbar. The related group dimensions, receiver and flag rows, boxes and child
        // forms are reset because their valid values depend on the rule type. Last, the receiver
        // condition items are filtered for the new type.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String shareType = (String) model.getValue("receiverule");
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(shareType);
        if (ShareTypeEnum.SHARE_FACTOR == shareTypeEnum) {
            view.setVisible(Boolean.FALSE, new String[]{"toolbarap"});
        } else {
            model.setValue("sharefactor", null);
            view.setVisible(Boolean.TRUE, new String[]{"toolbarap"});
        }
        model.setValue("relatedgroupdim", null);
        model.deleteEntryData("receiveentryentity");
        model.deleteEntryData("flagentryentity");
        model.setValue("inputratiobox", Boolean.FALSE);
        view.updateView("inputratiobox");
        model.setValue("limitbox", Boolean.FALSE);
        view.updateView("limitbox");
        view.setVisible(Boolean.FALSE, "receivesubflex");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
        setComboReceiveEdit(newShareType);
    }

    /**
     * 重置限定方式
     */
    private void updateLimitType() {
        // The stored ratio rows are removed and the ratio form closed, because openRuleView passes
        // the limit type to that form through setLimitParams.
        this.getModel().deleteEntryData("savesubflexdata");
        closeChildPage("showPage");
    }

    /**
     * 取消录入分摊比例时关闭录入界面并清空数据
     */
    private void updateInputRatio() {
        // Acts only when the box was unchecked: the ratio form closes, its stored rows are deleted
        // and the container is hidden. Checking the box does nothing here.
        boolean inputRatio = (boolean) this.getModel()
                .getValue("inputratiobox");
        if (!inputRatio) {
            closeChildPage("showPage");
            this.getModel().deleteEntryData("savesubflexdata");
            this.getView().setVisible(Boolean.FALSE, "receivesubflex");
        }
    }

    /**
     * Loads the selected factor from cache by primary key and entity type name, then maps each
     * "share_factor_entry" row to {shareKeyIds: value_pks_tag, sharevalue: value}. The result is
     * JSON for "detailParams". It returns null when no factor is selected or the cache load finds
     * nothing.
     */
    private String getShareFactorParam() {
        Object shareFactor = this.getModel().getValue("sharefactor");
        if (Objects.isNull(shareFactor)) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) shareFactor;
        Object pkValue = dynamicObject.getPkValue();
        String metaName = dynamicObject.getDataEntityType()
                .getName();
        DynamicObject loadedFactor = BusinessDataServiceHelper.loadSingleFromCache(
                metaName, new QFilter("id", "=", pkValue).toArray());
        if (Objects.isNull(loadedFactor)) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = loadedFactor
                .getDynamicObjectCollection("share_factor_entry");
        List<Map<String, Object>> params = new ArrayList<>(
                dynamicObjectCollection.size());
        Map<String, Object> param;
        for (DynamicObject dy : dynamicObjectCollection) {
            param = new HashMap<>();
            Object idKey = dy.get("value_pks_tag");
            Object value = dy.get("value");
            param.put("shareKeyIds", idKey);
            param.put("sharevalue", value);
            params.add(param);
        }
        return SerializationUtils.toJsonString(params);
    }

    /**
     * Returns the factor's "factortype" as a string only for a factor rule with a loaded factor,
     * and null otherwise. openRuleView passes it to the ratio form as "factortype".
     */
    private String getShareFactorType() {
        String ruleType = this.getModel().getValue("receiverule")
                .toString();
        if (!ShareTypeEnum.SHARE_FACTOR.getType().equals(ruleType)) {
            return null;
        }
        Object shareFactor = this.getModel().getValue("sharefactor");
        if (Objects.isNull(shareFactor)) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) shareFactor;
        Object pkValue = dynamicObject.getPkValue();
        String metaName = dynamicObject.getDataEntityType()
                .getName();
        DynamicObject loadedFactor = BusinessDataServiceHelper.loadSingleFromCache(
                metaName, new QFilter("id", "=", pkValue).toArray());
        if (Objects.isNull(loadedFactor)) {
            return null;
        }
        return loadedFactor.get("factortype")
                .toString();
    }


    /**
     * 按分摊方式隐藏接收方条件的下拉项：
     * 固定比例隐藏“全部”和“非空”，分摊因子隐藏“非空”
     *
     * @param newShareType 分摊规则
     */
    private void setComboReceiveEdit(String newShareType) {
        // Because && binds tighter than ||, an item is hidden when (fixed rule and the item is ALL
        // or IS_NOTNULL) or (factor rule and the item is IS_NOTNULL). Example: for a fixed rule
        // ALL is hidden, for a factor rule ALL stays visible, and for a subject rule nothing is
        // hidden. Items are rebuilt from the property's full list every time, so switching back
        // restores hidden items.
        ComboEdit comboReceiveEdit = this
                .getControl("comboreceive");
        ComboProp comboReceiveProp = (ComboProp) comboReceiveEdit.getProperty();
        List<ValueMapItem> srcItemList = comboReceiveProp.getComboItems();
        List<ComboItem> itemList = new ArrayList<>(srcItemList.size());
        for (ValueMapItem valueMapItem : srcItemList) {
            boolean hidden =
                    ShareTypeEnum.SHARE_FIXED.getType().equals(newShareType) && (FilterConditionEnum.ALL.getCode().equals(valueMapItem.getValue()) || FilterConditionEnum.IS_NOTNULL.getCode()
                            .equals(valueMapItem.getValue())) || ShareTypeEnum.SHARE_FACTOR.getType().equals(newShareType) && FilterConditionEnum.IS_NOTNULL.getCode()
                            .equals(valueMapItem.getValue());
            ComboItem item = new ComboItem();
            item.setValue(valueMapItem.getValue());
            item.setCaption(valueMapItem.getName());
            item.setItemVisible(!hidden);
            itemList.add(item);
        }
        comboReceiveEdit.setComboItems(itemList);
    }

    /**
     * 显示或隐藏分摊标识页签
     */
    private void setAddShareFlag() {
        // Shows or hides "tabflag" according to the "addshareflag" checkbox.
        boolean addShareFlag = (boolean) this.getModel().getValue("addshareflag");
        this.getView().setVisible(addShareFlag, new String[]{"tabflag"});
    }


    /**
     * A blank cached id means no child was opened, so nothing happens. If the id is cached but the
     * view cannot be found, it returns without removing the cache entry. Otherwise the child is
     * closed, the close is sent to the client with sendFormAction, and the key is removed.
     */
    private void closeChildPage(String pageId) {
        String childPageId = getPageCache().get(pageId);
        if (StringUtils.isNotBlank(childPageId)) {
            IFormView view = this.getView();
            IFormView childView = view.getView(childPageId);
            if (Objects.isNull(childView)) {
                return;
            }
            childView.close();
            view.sendFormAction(childView);
            getPageCache().remove(pageId);
        }
    }

    /**
     * Opens "pa_sharerulelimitcomb" inside "limitsubflex" with columns from setParameter (receiver
     * dimensions only, with no share columns) and the stored rows as "detailParams". The page id
     * is cached under "showPageLimit" before showing, so closeChildPage and
     * checkAndSaveSubLimitData can find the form later.
     */
    private void openLimitView(String valueStr) {
        FormShowParameter paramEdit = new FormShowParameter();
        paramEdit.setFormId("pa_sharerulelimitcomb");
        paramEdit.getOpenStyle()
                .setTargetKey("limitsubflex");
        paramEdit.getOpenStyle()
                .setShowType(ShowType.InContainer);
        List<Map<String, Object>> params = setParameter();
        paramEdit.setCustomParam("params", SerializationUtils.toJsonString(params));
        paramEdit.setCustomParam("detailParams", valueStr);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object enable = parameter.getCustomParam("showEnable");
        // The read-only flag is passed on only when the parent itself was opened with "showEnable"
        // true.
        if (enable != null && (Boolean) enable) {
            paramEdit.setCustomParam("showEnable", enable);
        }
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("showPageLimit", paramEdit.getPageId());
        this.getView().showForm(paramEdit);
    }

    /**
     * Opens "pa_sharerulereceiveshow" inside "receivesubflex". Its columns come from getAllParams,
     * so it has the same column order the save code uses to read its cells back. The rule type,
     * detail rows, factor type and any limit keys go with it, and its page id is cached under
     * "showPage".
     */
    private void openRuleView(String valueStr) {
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("pa_sharerulereceiveshow");
        parameEdit.getOpenStyle()
                .setTargetKey("receivesubflex");
        parameEdit.getOpenStyle()
                .setShowType(ShowType.InContainer);
        List<Map<String, Object>> params = getAllParams();
        parameEdit.setCustomParam("params", SerializationUtils.toJsonString(params));
        parameEdit.setCustomParam("shareType", this.getModel().getValue("receiverule"));
        parameEdit.setCustomParam("detailParams", valueStr);
        parameEdit.setCustomParam("factortype", getShareFactorType());
        setLimitParams(parameEdit);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("showPage", parameEdit.getPageId());
        this.getView().showForm(parameEdit);
    }

    /**
     * 分摊比例 科目取值 限定条件
     *
     * @param paramEdit paramEdit
     */
    private void setLimitParams(FormShowParameter paramEdit) {
        // Does nothing while "limitbox" is unchecked. Stored limit keys are used when rows exist
        // and the first row's "subdataidlimit" is not blank. Otherwise keys are built from the
        // rows of the open limit form, and if no such form or rows exist, no limit parameters are
        // added.
        boolean limit = (boolean) this.getModel().getValue("limitbox");
        if (!limit) {
            return;
        }
        DynamicObjectCollection entity = this.getModel()
                .getEntryEntity("savesublimit");
        if (entity.isEmpty()
                || StringUtils.isBlank(entity.get(0).get("subdataidlimit")
                .toString())) {
            List<String> receiveField = getReceiveField();
            if (receiveField.isEmpty()) {
                return;
            }
            IPageCache pageCache = this.getView().getPageCache();
            String showPage = pageCache.get("showPageLimit");
            IFormView view = this.getView().getView(showPage);
            if (Objects.isNull(view)) {
                return;
            }
            IDataModel model = view.getModel();
            boolean dataLoaded = model.isDataLoaded();
            if (!dataLoaded) {
                return;
            }
            DynamicObjectCollection dynamicObjects = model
                    .getEntryEntity("entryentitylimit");
            if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
                return;
            }
            // Example: with receiver fields ["dept_0","product_1"] and a limit row whose dept cell
            // has id 10 and whose product cell has id 20, the key is "10,20". Base data cells
            // contribute their id and other cells their plain value.
            List<String> keyValue = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                StringBuilder stringBuilder = new StringBuilder();
                Object obj;
                for (int i = 0; i < receiveField.size(); i++) {
                    obj = dynamicObject.get(receiveField.get(i));
                    // Blank cells are skipped rather than discarding the row, so a row with one
                    // empty cell still gives a shorter key. A row with only blank cells gives
                    // none.
                    if (Objects.isNull(obj) || StringUtils.isBlank(obj.toString())) {
                        continue;
                    }
                    DynamicObject dynamic;
                    if (obj instanceof DynamicObject) {
                        dynamic = (DynamicObject) obj;
                        Object id = dynamic.get("id");
                        stringBuilder.append(',')
                                .append(id);
                    } else {
                        stringBuilder.append(',')
                                .append(obj);
                    }
                }
                if (StringUtils.isNotBlank(stringBuilder)) {
                    // substring(1) drops the comma written before the first value.
                    keyValue.add(stringBuilder.substring(1));
                }
            }
            if (keyValue.isEmpty()) {
                return;
            }
            paramEdit.setCustomParam("limitParams", SerializationUtils.toJsonString(keyValue));
            paramEdit.setCustomParam("limittype", this.getModel()
                    .getValue("limittype"));
            return;
        }
        // Each stored row's "subdataidlimit" is the comma key that saveSubLimitDataToEntry wrote,
        // so stored and live keys have the same format.
        List<String> idsStr = new ArrayList<>();
        for (DynamicObject dy : entity) {
            Object subdataidlimit = dy.get("subdataidlimit");
            idsStr.add(subdataidlimit.toString());
        }
        if (idsStr.isEmpty()) {
            return;
        }
        paramEdit.setCustomParam("limitParams", SerializationUtils.toJsonString(idsStr));
        paramEdit.setCustomParam("limittype", this.getModel().getValue("limittype"));
    }

    /**
     * 获取已填写维度值的接收方维度对应的列名
     *
     */
    private List<String> getReceiveField() {
        // Only rows with a dimension and a non-blank value count, and the suffix grows only for
        // the rows kept. Example: rows dept (valued), product (blank), region (valued) give
        // "dept_0" and "region_1", using each dimension's "number".
        List<String> params = new ArrayList<>(16);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model
                .getEntryEntity("receiveentryentity");
        if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
            return params;
        } else {
            int i = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                Object receivedimension = dynamicObject.get("receivedimension");
                Object dimValue = dynamicObject.get("receivedimvalue");
                if (Objects.isNull(receivedimension) || Objects.isNull(dimValue)
                        || StringUtils.isBlank(dimValue.toString())) {
                    continue;
                }
                DynamicObject base = (DynamicObject) receivedimension;
                Object dimensionNumber = base.get("number");
                params.add(dimensionNumber.toString() + '_' + i);
                i++;
            }
            return params;
        }
    }

    /**
     * Builds one column descriptor per usable receiver row. The limit form uses these alone, and
     * getAllParams places them between the period and share columns. Rows with no dimension, or
     * with condition IN and a blank value, are skipped. The column's name and lowercased number
     * come from the loaded dimension.
     */
    private List<Map<String, Object>> setParameter() {
        List<Map<String, Object>> params = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model
                .getEntryEntity("receiveentryentity");
        if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
            return params;
        } else {
            Map<String, Object> param;
            for (DynamicObject dynamicObject : entryEntity) {
                param = new HashMap<>();
                Object receivedimension = dynamicObject.get("receivedimension_id");
                DimensionTypeEnum receiveDimType = DimensionTypeEnum.getEnum(
                        dynamicObject.getString("receivedimtype"));
                Object receiveMateName = dynamicObject.get("receivematename");
                String receiveCondition = dynamicObject.getString("comboreceive");
                FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(
                        receiveCondition);
                String receivedimvalue = "";
                String receivedimid = "";
                String text = dynamicObject.getString("receivedimensiontext_tag");
                List<String> receiveDimensionValue;
                // When the text tag is set, OTHER dimensions treat it as newline-separated literal
                // values. Other dimension types treat it as a JSON map of id to name, whose names
                // become "receivedimvalue" and whose ids become "receivedimid".
                if (StringUtils.isNotBlank(text)) {
                    if (DimensionTypeEnum.OTHER == receiveDimType) {
                        receivedimvalue = text;
                        receiveDimensionValue = Arrays.asList(text.split("\n"));
                    } else {
                        HashMap<String, String> map = JSON.parseObject(
                                text, new TypeReference<HashMap<String, String>>() {
                                });
                        // values() and keySet() of the same unchanged map iterate in the same
                        // order, so the n-th name still matches the n-th id after joining.
                        receivedimvalue = String.join(",", map.values());
                        receivedimid = String.join(",", map.keySet());
                        receiveDimensionValue = new ArrayList<>(map.keySet());
                    }
                } else {
                    // Without a text tag the stored comma-separated fields are used. OTHER
                    // dimensions list their values and other dimensions list their ids.
                    receivedimvalue = dynamicObject.getString("receivedimvalue");
                    receivedimid = dynamicObject.getString("receivedimid");
                    receiveDimensionValue = DimensionTypeEnum.OTHER == receiveDimType ?
                            Arrays.asList(receivedimvalue.split(",")) : Arrays.asList(receivedimid.split(","));
                }
                // Reads as (no dimension) or (condition IN and blank value). Example: a row with
                // condition ALL and a blank value is still kept.
                if (Objects.isNull(dynamicObject.get("receivedimension"))
                        || conditionEnum == FilterConditionEnum.IN
                        && StringUtils.isBlank(receivedimvalue)) {
                    continue;
                }
                DynamicObject base = PADimensionHelper.loadDimension(receivedimension);
                Object dimensionSourceName = base.get("name");
                Object dimensionSourceNumber = base.get("number");
                OrmLocaleValue ormLocaleValue = (OrmLocaleValue) dimensionSourceName;
                param.put("columnKey", receiveMateName);
                param.put("columnName", ormLocaleValue.getLocaleValue());
                param.put("columnNumber", dimensionSourceNumber.toString()
                        .toLowerCase());
                param.put("receivedimvalue", receivedimvalue);
                param.put("receivedimid", receivedimid);
                param.put("receivedimtype", dynamicObject.getString("receivedimtype"));
                param.put("receivematename", receiveMateName);
                param.put("receiveDimensionValue", SerializationUtils.toJsonString(receiveDimensionValue));
                param.put("receivedimensiontext_tag", text);
                param.put("comboreceive", receiveCondition);
                params.add(param);
            }
            return params;
        }
    }

    /**
     * Adds the trailing share columns. A factor rule gets "sharevalue" and "sharerate", but only
     * when a factor is selected. A fixed rule gets "sharerate" alone, and a subject rule gets
     * none. Their "decimal" type makes the row flatteners read them as strings.
     */
    private List<Map<String, Object>> setPublic() {
        String ruleType = this.getModel().getValue("receiverule")
                .toString();
        List<Map<String, Object>> paramsList = new ArrayList<>();
        if (ShareTypeEnum.SHARE_FACTOR.getType()
                .equalsIgnoreCase(ruleType)) {
            shareFactorPub(paramsList);
        } else if (ShareTypeEnum.SHARE_FIXED.getType()
                .equalsIgnoreCase(ruleType)) {
            Map<String, Object> paramPublic2 = new HashMap<>();
            paramPublic2.put("columnName",
                    ResManager.loadKDString("分摊比例(%)", "PAShareRuleFormPlugin_5",
                            "fi-pa-formplugin", new Object[0]));
            paramPublic2.put("columnNumber", "sharerate");
            paramPublic2.put("receivedimtype", "decimal");
            paramPublic2.put("receivematename", "decimal");
            paramsList.add(paramPublic2);
        }
        return paramsList;
    }

    /**
     * 分摊因子类型为期间时，增加当前期间列
     */
    private List<Map<String, Object>> shareFactorPubPeriod() {
        // Adds a leading "period" column only for a factor rule whose selected factor has the
        // PERIOD factor type. The column is preset to the current period's ids and number and uses
        // "bd_period" as both metadata name and key.
        String ruleType = this.getModel().getValue("receiverule")
                .toString();
        List<Map<String, Object>> list = new ArrayList<>();
        if (!ShareTypeEnum.SHARE_FACTOR.getType()
                .equalsIgnoreCase(ruleType)) {
            return list;
        }
        Object value = this.getModel().getValue("sharefactor");
        if (Objects.isNull(value)) {
            return list;
        }
        DynamicObject factorDy = (DynamicObject) value;
        Object pkValue = factorDy.getPkValue();
        String metaName = factorDy.getDataEntityType()
                .getName();
        DynamicObject loadedFactor = BusinessDataServiceHelper.loadSingleFromCache(
                metaName, new QFilter("id", "=", pkValue).toArray());
        // The factor is loaded from cache and its "factortype" compared with the PERIOD code by
        // equals.
        Object factorType = loadedFactor.get("factortype");
        if (!Objects.isNull(factorType) && factorType.equals(ShareFactorTypeEnum.PERIOD.getCode())) {
            Map<String, Object> paramPublic1 = new HashMap<>();
            paramPublic1.put("columnName",
                    ResManager.loadKDString("期间", "PAShareRuleFormPlugin_6",
                            "fi-pa-formplugin", new Object[0]));
            paramPublic1.put("columnNumber", "period");
            paramPublic1.put("receivedimid", getNowPeriodIds());
            paramPublic1.put("receivedimvalue", getNowPeriodNumber());
            paramPublic1.put("receivedimtype", DimensionTypeEnum.DATABASE.getTypeString());
            paramPublic1.put("receivematename", "bd_period");
            paramPublic1.put("columnKey", "bd_period");
            list.add(paramPublic1);
            return list;
        }
        return list;
    }

    /**
     * 获取 当前时间在 期间 内的 期间编码
     *
     * @return 期间编码
     */
    private String getNowPeriodNumber() {
        // Returns the number of a period containing today, or the literal "period" when none is
        // found.
        String numberStr = "period";
        QFilter qFilter = getNowPeriodFilter();
        DynamicObject dynamicObjectPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{qFilter});
        if (Objects.isNull(dynamicObjectPeriod)) {
            return numberStr;
        }
        return dynamicObjectPeriod.getString("number");
    }

    /**
     * 获取 当前时间在 期间 内的 期间ID
     *
     * @return 期间ID
     */
    private String getNowPeriodIds() {
        // Returns the primary keys of every period containing today, joined by commas, or "0" when
        // none matches. Example: periods 101 and 102 match, giving "101,102".
        String pkStr = "0";
        QFilter qFilter = getNowPeriodFilter();
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[]{qFilter});
        if (objectDynamicObjectMap.isEmpty()) {
            return pkStr;
        }
        StringBuilder stringBuilder = new StringBuilder();
        Set<Object> objects = objectDynamicObjectMap.keySet();
        for (Object pk : objects) {
            stringBuilder.append(',')
                    .append(pk);
        }
        if (StringUtils.isNotBlank(stringBuilder.toString())) {
            pkStr = stringBuilder.substring(1);
        }

        return pkStr;
    }

    /**
     * 查找 期间 的过滤条件
     *
     * @return 过滤条件
     */
    private QFilter getNowPeriodFilter() {
        // Matches periods with begindate <= today < enddate, so a period ending today is not
        // matched. The model's first dimension row marked with the PERIOD necessity supplies the
        // dimension whose type filter is added. If that dimension does not load, only the date
        // range applies.
        LocalDate date = LocalDate.now();
        QFilter qFilter = new QFilter("begindate", "<=", date);
        qFilter.and("enddate", ">", date);
        // 获取分析模型
        Object analysisModelId = this.getModel().getDataEntity().get("analysismodel_id");
        DynamicObject analysisModel = PAAnalysisModelHelper.loadAnalysisModel(analysisModelId);
        // 获取期间维度
        Object dimensionId = analysisModel.getDynamicObjectCollection("dimension_entry").stream().filter(p -> DimensionNecessityEnum.PERIOD.getCode().equals(p.getString("necessity_dim"))).map(p -> p.getDynamicObject("dimension").getPkValue()).findFirst().orElse(null);
        DynamicObject dynamicObject = PADimensionHelper.loadDimension(dimensionId);

        if (Objects.isNull(dynamicObject)) {
            return qFilter;
        }
        QFilter typeQFilter = PADimensionHelper.getDimensionTypeQFilter(dynamicObject);
        if (!Objects.isNull(typeQFilter)) {
            qFilter.and(typeQFilter);
        }
        return qFilter;
    }

    /**
     * 已选分摊因子时，增加值列和分摊比例列
     */
    private void shareFactorPub(List<Map<String, Object>> paramsList) {
        // Adds the "sharevalue" column before "sharerate"; that order sets their position suffixes
        // after the receiver columns. Nothing is added while no factor is selected.
        Object value = this.getModel().getValue("sharefactor");
        if (Objects.isNull(value)) {
            return;
        }
        Map<String, Object> paramPublic = new HashMap<>();
        paramPublic.put("columnName",
                ResManager.loadKDString("值", "PAShareRuleFormPlugin_7",
                        "fi-pa-formplugin", new Object[0]));
        paramPublic.put("columnNumber", "sharevalue");
        paramPublic.put("receivedimtype", "decimal");
        paramPublic.put("receivematename", "decimal");
        paramsList.add(paramPublic);
        Map<String, Object> paramPublic2 = new HashMap<>();
        paramPublic2.put("columnName",
                ResManager.loadKDString("分摊比例(%)", "PAShareRuleFormPlugin_5",
                        "fi-pa-formplugin", new Object[0]));
        paramPublic2.put("columnNumber", "sharerate");
        paramPublic2.put("receivedimtype", "decimal");
        paramPublic2.put("receivematename", "decimal");
        paramsList.add(paramPublic2);
    }

    /**
     * Returns false and caches a message at the first incomplete sender row. sendFieldsEmpty records whether
     * the header sender fields are all empty and is passed to PARuleHelper.processCache.
     */
    private boolean checkSendEntity() {
        // Every sender row needs a dimension and a condition. Only IN and NOT_IN also need a
        // value, so other conditions pass with a blank value. The header emptiness flag is
        // computed and handed to PARuleHelper before any row is checked.
        IDataModel model = this.getModel();
        boolean sendFieldsEmpty = ObjectUtils.isEmpty(model.getValue("senddimension")) && ObjectUtils.isEmpty(model.getValue("combofield")) && StringUtils.isBlank(model.getValue("dimensionvalue"));
        PARuleHelper.processCache(this, sendFieldsEmpty);
        DynamicObjectCollection entryEntity = this
                .getModel().getEntryEntity("sendentryentity");
        Object dim;
        String condition;
        String dimValue;
        for (DynamicObject dy : entryEntity) {
            dim = dy.get("senddimension");
            condition = dy.getString("combofield");
            dimValue = dy.getString("dimensionvalue");
            if (Objects.isNull(dim)) {
                addFormCache(ResManager.loadKDString("请先输入发送方维度。",
                        "PAShareRuleFormPlugin_10", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
            if (Objects.isNull(condition) || StringUtils.isBlank(condition)) {
                addFormCache(ResManager.loadKDString("请先输入发送方条件。",
                        "PAShareRuleFormPlugin_11", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
            // A value is demanded for the conditions that take one (in, not in).
            if (Arrays.asList(FilterConditionEnum.IN.getCode(), FilterConditionEnum.NOT_IN.getCode()).contains(condition) && ( Objects.isNull(dimValue) || StringUtils.isBlank(dimValue))) {
                addFormCache(ResManager.loadKDString("请先输入发送方维度值。",
                        "PAShareRuleFormPlugin_12", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Example: six related group dimensions fail, while five, none or a null value pass.
     */
    private boolean checkRelatedGroupDim() {
        DynamicObjectCollection relatedGroupDims = (DynamicObjectCollection) this.getModel()
                .getValue("relatedgroupdim");
        if (relatedGroupDims != null && relatedGroupDims.size() > 5) {
            addFormCache(ResManager.loadKDString("关联分组维度数量不能超过5个。",
                    "PAShareRuleFormPlugin_19", "fi-pa-formplugin",
                    new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * The model must have an organisation dimension number, or a KDBizException is thrown for
     * beforeDoOperation to catch. "multiorgshare" is reset to NO and set to YES as soon as any
     * receiver row uses the organisation dimension. A row whose condition is IN, with a dimension
     * but a blank value, fails the check.
     */
    private boolean checkReceiveEntity() {
        long modelId = this.getModel().getDataEntity().getLong("analysismodel_id");
        DynamicObject analysisModelDy = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModelDy);
        if (StringUtils.isEmpty(orgDimNum)) {
            throw new KDBizException("orgDim is null");
        }
        this.getModel().setValue("multiorgshare", MultiOrgShareEnum.NO.getCode());
        DynamicObjectCollection entryEntity = this
                .getModel().getEntryEntity("receiveentryentity");
        Object dimValue;
        Object dim;
        String receiveCondition;
        FilterConditionEnum conditionEnum;
        for (DynamicObject dynamicObject : entryEntity) {
            dimValue = dynamicObject.get("receivedimvalue");
            dim = dynamicObject.get("receivedimension");
            receiveCondition = dynamicObject
                    .getString("comboreceive");
            conditionEnum = FilterConditionEnum.getFilterConditionEnum(
                    receiveCondition);
            if (FilterConditionEnum.IN == conditionEnum && !Objects.isNull(
                    dim) && StringUtils.isNotBlank(dim.toString())
                    && (Objects.isNull(dimValue) || StringUtils.isBlank(
                    dimValue.toString()))) {
                addFormCache(ResManager.loadKDString("请先输入接收方维度值。",
                        "PAShareRuleFormPlugin_13", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
            // Rows are compared by dimension "number" against the organisation dimension number,
            // so the rule becomes multi-organisation whenever a receiver row uses that dimension.
            if (dim != null && orgDimNum.equals(((DynamicObject) dim).getString("number"))) {
                this.getModel().setValue("multiorgshare", MultiOrgShareEnum.YES.getCode());
            }
        }
        return true;
    }

    /**
     * Applies only to factor rules, which fail when no factor is selected. The save is cancelled
     * here as well as by the caller.
     */
    private boolean checkShareFactor(String shareType,
                                     BeforeDoOperationEventArgs args) {
        if (ShareTypeEnum.SHARE_FACTOR.getType().equals(shareType)) {
            Object value = this.getModel().getValue("sharefactor");
            if (Objects.isNull(value)) {
                addFormCache(ResManager.loadKDString("请先选择分摊因子。",
                        "PAShareRuleFormPlugin_9", "fi-pa-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }


    /**
     * Applies only to subject rules, which need a reference measure, an account filter description
     * and a limit type, checked in that order.
     */
    private boolean checkSubjects(String shareType) {
        if (shareType.equals(ShareTypeEnum.SHARE_SUBJECT.getType())) {
            Object measure = this.getModel().getValue("measure");
            if (Objects.isNull(measure) || StringUtils.isBlank(
                    measure.toString())) {
                addFormCache(ResManager.loadKDString("请先输入参考度量值。",
                        "PAShareRuleFormPlugin_14", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
            Object filterAccount = this.getModel().getValue("accfilterclick");
            if (Objects.isNull(filterAccount) || StringUtils.isBlank(
                    filterAccount.toString())) {
                addFormCache(ResManager.loadKDString("请先输入科目过滤条件。",
                        "PAShareRuleFormPlugin_15", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
            Object limitType = this.getModel().getValue("limittype");
            if (Objects.isNull(limitType) || StringUtils.isBlank(limitType.toString())) {
                addFormCache(ResManager.loadKDString("请先选择限定方式。",
                        "PAShareRuleFormPlugin_16", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验分摊标识设置分录
     * @return 校验是否通过
     */
    private boolean checkFlagEntry() {
        // Applies only when "addshareflag" is checked. There must be 1 to 5 flag rows, and each
        // needs a target dimension. A VALUE row also needs a constant and a SENDER row a sender
        // dimension. Messages give the row number counted from 1.
        boolean addShareFlag = (boolean) this.getModel().getValue("addshareflag");
        if (addShareFlag) {
            DynamicObjectCollection flagEntryDyCol = this.getModel().getEntryEntity("flagentryentity");
            if (flagEntryDyCol == null || flagEntryDyCol.isEmpty()) {
                addFormCache(ResManager.loadKDString("请至少输入一行“分摊标识设置”分录。",
                        "PAShareRuleFormPlugin_21", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
            if(flagEntryDyCol.size() > 5) {
                addFormCache(ResManager.loadKDString("“分摊标识设置”分录应小于等于5行。",
                        "PAShareRuleFormPlugin_22", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }

            for (int i = 0; i < flagEntryDyCol.size(); i++) {
                DynamicObject flagEntryDy = flagEntryDyCol.get(i);
                int rowIndex = i + 1;
                DynamicObject targetDy = flagEntryDy.getDynamicObject("f_targetdim");
                if (targetDy == null) {
                    addFormCache(String.format(ResManager.loadKDString("请输入分摊标识设置分录中第%s行的记录分摊标识维度。", "PAShareRuleFormPlugin_27",
                                    "fi-pa-formplugin", new Object[0])
                            , rowIndex));
                    return false;
                }
                String flagType = flagEntryDy.getString("f_flagtype");
                if (StringUtils.equals(AllocationFlagEnum.VALUE.getCode(), flagType)) {
                    String value = flagEntryDy.getString("f_value");
                    if (StringUtils.isEmpty(value)) {
                        addFormCache(String.format(ResManager.loadKDString("请输入分摊标识设置分录中第%s行的常量。", "PAShareRuleFormPlugin_25",
                                        "fi-pa-formplugin", new Object[0])
                                , rowIndex));
                        return false;
                    }
                }
                if (StringUtils.equals(AllocationFlagEnum.SENDER.getCode(), flagType)) {
                    DynamicObject sourceDy = flagEntryDy.getDynamicObject("f_sourcedim");
                    if (sourceDy == null) {
                        addFormCache(String.format(ResManager.loadKDString("请输入分摊标识设置分录中第%s行的发送方维度。", "PAShareRuleFormPlugin_26",
                                        "fi-pa-formplugin", new Object[0])
                                , rowIndex));
                        return false;
                    }
                }
            }
            // Duplicate targets are found by size. Example: targets {7, 7} collapse to a set of
            // size 1, which differs from 2 rows, so the check fails.
            Set<Long> flagDimIdSet = flagEntryDyCol.stream().map(dy -> dy.getLong("f_targetdim_id"))
                    .collect(Collectors.toSet());
            if (flagDimIdSet.size() != flagEntryDyCol.size()) {
                addFormCache(ResManager.loadKDString("“记录分摊标识的维度”存在重复的维度，请重新选择。",
                        "PAShareRuleFormPlugin_23", "fi-pa-formplugin",
                        new Object[0]));
                return false;
            }
            DynamicObjectCollection receiveEntryDyCol = this.getModel().getEntryEntity("receiveentryentity");
            Set<Long> receiveDimIdSet = receiveEntryDyCol.stream().map(dy -> dy.getLong("receivedimension_id"))
                    .collect(Collectors.toSet());
            // A flag target may not equal any receiver dimension id in the receiver entry.
            for (Long receiveDimId : receiveDimIdSet) {
                if (flagDimIdSet.contains(receiveDimId)) {
                    addFormCache(ResManager.loadKDString("“记录分摊标识的维度”所选的维度与接收方条件中的维度重复，请重新选择。",
                            "PAShareRuleFormPlugin_24", "fi-pa-formplugin",
                            new Object[0]));
                    return false;
                }
            }

        }
        return true;
    }


    /**
     * Applies only to fixed-ratio rules. A missing ratio form, or one with no rows, cancels the
     * save with a message. A form that has not loaded its data returns without cancelling. The
     * cancel flag is set from checkSubRate, and the complete rows are then flattened and stored
     * whether or not that check failed.
     */
    private void checkAndSaveSubData(String shareType,
                                     BeforeDoOperationEventArgs args) {
        if (!ShareTypeEnum.SHARE_FIXED.getType()
                .equals(shareType)) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        String showPage = pageCache.get("showPage");
        IFormView view = this.getView()
                .getView(showPage);
        if (Objects.isNull(view)) {
            addFormCache(ResManager.loadKDString("请先输入分摊比例。",
                    "PAShareRuleFormPlugin_17", "fi-pa-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }
        IDataModel model = view.getModel();
        boolean dataLoaded = model.isDataLoaded();
        if (!dataLoaded) {
            return;
        }
        DynamicObjectCollection dynamicObjects = model
                .getEntryEntity("entryentity");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
            addFormCache(ResManager.loadKDString("请先输入分摊比例。",
                    "PAShareRuleFormPlugin_17", "fi-pa-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }
        // getAllParams is rebuilt from the current model so the column names match those the ratio
        // form was opened with.
        List<Map<String, Object>> paramsAll = getAllParams();
        args.setCancel(checkSubRate(shareType, dynamicObjects, paramsAll));
        List<String> jsonList = getSubValue(dynamicObjects, paramsAll);
        if (jsonList.isEmpty()) {
            return;
        }
        // After storing, the ratio container is shown and "inputratiobox" checked, so
        // afterBindData reopens the form from these rows.
        saveSubDataToEntry(jsonList, jsonList.size());
        this.getView().setVisible(Boolean.TRUE, "receivesubflex");
        this.getModel().setValue("inputratiobox", Boolean.TRUE);
    }

    /**
     * Columns are ordered period (if any), receiver dimensions, then share columns, and each
     * column's suffix is its position here. Example: a period factor with two receiver dimensions
     * gives period_0, dept_1, product_2, sharevalue_3, sharerate_4.
     */
    private List<Map<String, Object>> getAllParams() {
        List<Map<String, Object>> paramsAll = new ArrayList<>();
        List<Map<String, Object>> maps = shareFactorPubPeriod();
        if (!CollectionUtils.isEmpty(maps)) {
            paramsAll.addAll(maps);
        }
        List<Map<String, Object>> paramsList = setParameter();
        paramsAll.addAll(paramsList);
        paramsAll.addAll(setPublic());
        return paramsAll;
    }

    /**
     * Returns true when the save must be cancelled. Every "sharerate_j" cell of every row is
     * summed, and only a total equal to 100 passes. Non-fixed rules always pass. Example: rows 40
     * and 60 pass; 40 and 50 total 90, cache the message and return true. compareTo makes 100.00
     * equal 100.
     */
    private boolean checkSubRate(String shareType,
                                 DynamicObjectCollection dynamicObjects,
                                 List<Map<String, Object>> paramsAll) {
        if (!ShareTypeEnum.SHARE_FIXED.getType().equals(shareType)) {
            return false;
        }
        BigDecimal total = new BigDecimal(0);
        DynamicObject dynamicObject;
        Object rate;
        int i, j;
        String column;
        for (i = 0; i < dynamicObjects.size(); i++) {
            dynamicObject = dynamicObjects.get(i);
            j = 0;
            for (Map<String, Object> map : paramsAll) {
                Object columnNumber = map.get("columnNumber");
                column = columnNumber.toString() + '_' + j;
                // The test is on the full column name, so any descriptor whose number contains
                // "sharerate" is summed.
                if (column.contains("sharerate")) {
                    rate = dynamicObject.get(column);
                    total = total.add((BigDecimal) rate);
                }
                j++;
            }
        }
        if (total.compareTo(new BigDecimal("100")) == 0) {
            return false;
        }
        addFormCache(ResManager.loadKDString("分摊比例总和只能为100%。",
                "PAShareRuleFormPlugin_18", "fi-pa-formplugin",
                new Object[0]));
        return true;
    }

    /**
     * Replaces the stored ratio rows: old rows are deleted and new ones created and filled in init
     * mode. "subdataid" holds the row index, "subvalue_tag" the full row JSON and "subvalue" a
     * 10-character prefix of it.
     */
    private void saveSubDataToEntry(List<String> jsonList, int count) {
        IDataModel model = this.getModel();
        model.deleteEntryData("savesubflexdata");
        model.beginInit();
        model.batchCreateNewEntryRow("savesubflexdata", count);
        DynamicObjectCollection dynamicObjects = model
                .getEntryEntity("savesubflexdata");
        DynamicProperty subdataid = dynamicObjects.getDynamicObjectType()
                .getProperty("subdataid");
        DynamicProperty subvalue = dynamicObjects.getDynamicObjectType()
                .getProperty("subvalue_tag");
        DynamicProperty subvalue2 = dynamicObjects.getDynamicObjectType()
                .getProperty("subvalue");
        DynamicObject entry;
        for (int i = 0; i < count; i++) {
            entry = dynamicObjects.get(i);
            subdataid.setValueFast(entry, i);
            subvalue.setValueFast(entry, jsonList.get(i));
            subvalue2.setValueFast(entry, jsonList.get(i)
                    .substring(0, 10));
        }
        model.endInit();
    }

    /**
     * 保存限定比例到表体
     */
    private void checkAndSaveSubLimitData() {
        // "limitbox" is checked first on every save, even when no limit form is open or it has no
        // rows, in which case nothing is stored.
        this.getModel().setValue("limitbox", Boolean.TRUE);
        IPageCache pageCache = this.getView().getPageCache();
        String showPage = pageCache.get("showPageLimit");
        IFormView view = this.getView()
                .getView(showPage);
        if (Objects.isNull(view)) {
            return;
        }
        IDataModel model = view.getModel();
        boolean dataLoaded = model.isDataLoaded();
        if (!dataLoaded) {
            return;
        }
        DynamicObjectCollection dynamicObjects = model
                .getEntryEntity("entryentitylimit");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
            return;
        }
        // setParameter gives the same receiver-only columns the limit form was opened with, so the
        // cell names line up.
        List<Map<String, Object>> params = setParameter();
        List<String> jsonList = getSubValue(dynamicObjects, params);
        // getSubValue and getSubValueStr drop exactly the same incomplete rows, so the key list
        // and JSON list stay the same length and aligned by index.
        List<String> keyList = getSubValueStr(dynamicObjects, params);
        if (jsonList.isEmpty()) {
            return;
        }
        saveSubLimitDataToEntry(keyList, jsonList);
    }

    /**
     * 保存限定比例到分录
     *
     * @param keyList  每行数据以逗号拼接的值
     * @param jsonList 每行数据的json字符串
     */
    private void saveSubLimitDataToEntry(List<String> keyList, List<String> jsonList) {
        // Old rows are deleted first and the rows are written in init mode, as in saveSubDataToEntry,
        // so a save replaces the stored limits.
        IDataModel model = this.getModel();
        model.deleteEntryData("savesublimit");
        model.beginInit();
        model.batchCreateNewEntryRow("savesublimit", jsonList.size());
        DynamicObjectCollection dynamicObjects = model
                .getEntryEntity("savesublimit");
        DynamicProperty subdataid = dynamicObjects.getDynamicObjectType()
                .getProperty("subdataidlimit");
        DynamicProperty subvalue = dynamicObjects.getDynamicObjectType()
                .getProperty("subvaluelimit_tag");
        DynamicProperty subvalue2 = dynamicObjects.getDynamicObjectType()
                .getProperty("subvaluelimit");
        DynamicObject entry;
        for (int i = 0; i < jsonList.size(); i++) {
            entry = dynamicObjects.get(i);
            // The comma key stored here is what setLimitParams later passes to the ratio form as
            // "limitParams".
            subdataid.setValueFast(entry, keyList.get(i));
            subvalue.setValueFast(entry, jsonList.get(i));
            subvalue2.setValueFast(entry, jsonList.get(i)
                    .substring(0, 10));
        }
        model.endInit();
    }

    /**
     * 遍历表格 将表格一行多列转换为一行一列
     *
     * @param dynamicObjects 表格数据
     * @return 返回每行数据 json字符串
     */
    private List<String> getSubValue(DynamicObjectCollection dynamicObjects,
                                     List<Map<String, Object>> paramsAll) {
        // Turns each grid row into a LinkedHashMap keyed by column name in column order.
        // String-typed columns (no type, DENUMS, decimal, OTHER) keep their text, and base data
        // columns keep the referenced id. A blank or null cell empties the map and stops the row,
        // so only complete rows are kept. Example: dept_0 with id 10 and note_1 holding "A" give
        // {"dept_0":10,"note_1":"A"}.
        List<String> jsonList = new ArrayList<>();
        DynamicObject dynamicObject;
        Object id;
        Object columnNumber, mateType;
        String column, string;
        Object value;
        Map<String, Object> jsonMap;
        // 多行循环
        for (int i = 0; i < dynamicObjects.size(); i++) {
            jsonMap = new LinkedHashMap<>();
            dynamicObject = dynamicObjects.get(i);
            int j = 0;
            // 一行列循环
            for (Map<String, Object> map : paramsAll) {
                columnNumber = map.get("columnNumber");
                mateType = map.get("receivedimtype");
                column = columnNumber.toString() + '_' + j;
                if (Objects.isNull(mateType) || DimensionTypeEnum.DENUMS.getTypeString().equalsIgnoreCase(mateType.toString())
                        || "decimal".equalsIgnoreCase(mateType.toString())
                        || DimensionTypeEnum.OTHER.getTypeString().equalsIgnoreCase(mateType.toString())) {
                    string = dynamicObject.getString(column);
                    if (StringUtils.isBlank(string)) {
                        jsonMap = new LinkedHashMap<>();
                        break;
                    }
                    jsonMap.put(column, string);
                } else {
                    value = dynamicObject.get(column);
                    if (Objects.isNull(value)) {
                        jsonMap = new LinkedHashMap<>();
                        break;
                    }
                    // The cell was already checked for null, so it is read again and cast to
                    // DynamicObject to take its id.
                    id = ((DynamicObject) dynamicObject.get(column)).get(
                            "id");
                    jsonMap.put(column, id);
                }
                j++;
            }
            if (!jsonMap.isEmpty()) {
                jsonList.add(JSON.toJSONString(jsonMap));
            }
        }
        return jsonList;
    }

    /**
     * 遍历表格 将表格一行多列转换为一行一列 的 值
     *
     * @param dynamicObjects 表格数据
     * @return 返回每行数据 字符串
     */
    private List<String> getSubValueStr(DynamicObjectCollection dynamicObjects,
                                        List<Map<String, Object>> paramsAll) {
        // Uses the same cell rules and row skipping as getSubValue but joins the values with
        // commas. Example: dept_0 with id 10 and note_1 holding "A" give "10,A", with the leading
        // comma removed by substring(1).
        List<String> jsonList = new ArrayList<>();
        DynamicObject dynamicObject;
        Object columnNumber, mateType;
        String column, string;
        int i, j;
        Object id, value;
        StringBuilder stringBuilder;
        // 多行循环
        for (i = 0; i < dynamicObjects.size(); i++) {
            dynamicObject = dynamicObjects.get(i);
            j = 0;
            stringBuilder = new StringBuilder();
            for (Map<String, Object> map : paramsAll) {
                mateType = map.get("receivedimtype");
                columnNumber = map.get("columnNumber");
                column = columnNumber.toString() + '_' + j;
                if (Objects.isNull(mateType) || DimensionTypeEnum.DENUMS.getTypeString().equalsIgnoreCase(mateType.toString())
                        || DimensionTypeEnum.OTHER.getTypeString().equalsIgnoreCase(mateType.toString())
                        || "decimal".equalsIgnoreCase(mateType.toString())) {
                    string = dynamicObject.getString(column);
                    if (StringUtils.isBlank(string)) {
                        stringBuilder.setLength(0);
                        break;
                    }
                    stringBuilder.append(',')
                            .append(string);
                } else {
                    value = dynamicObject.get(column);
                    if (Objects.isNull(value)) {
                        stringBuilder.setLength(0);
                        break;
                    }
                    id = ((DynamicObject) dynamicObject.get(column)).get(
                            "id");
                    stringBuilder.append(',')
                            .append(id);
                }
                j++;
            }
            if (StringUtils.isNotBlank(stringBuilder)) {
                jsonList.add(stringBuilder.substring(1));
            }
        }
        return jsonList;
    }

    /**
     * 将错误信息写入页面缓存
     *
     * @param errorMess 错误信息
     */
    private void addFormCache(String errorMess) {
        // Holds a single message: each call replaces the previous one, so the cached text is the
        // last failure written.
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("shareRuleErrorKey");
        pageCache.put("shareRuleErrorKey", errorMess);
    }

    /**
     * 缓存置空
     */
    private void delFormCache() {
        // Called at the start of every save so that a message from an earlier attempt does not
        // remain after a save that passes.
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("shareRuleErrorKey");
    }


}
