/*
 * Form plugin for a share-factor record whose factor rows are edited in an embedded child form,
 * "pa_sharefactorshow", shown in the container "show_factor_entry". The main entry
 * "share_factor_entry" stays hidden and is rebuilt from the child rows when the record is saved.
 * The child page id is kept in this page's cache under "factorChildPage", and nearly every method
 * reaches the child through it. The child's own cache flag "entryChange" records unsaved row
 * edits. Changing analysis system, analysis model, factor type or selected dimensions asks for
 * confirmation when dependent data exists; the answer either clears dependent fields and rebuilds
 * the child, or restores the old value. F7 lookups for analysis model and dimension are narrowed
 * by the current system and model.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.ShareFactorDimensionDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 分摊系数表单插件
 */
public class PAShareFactorFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Registers the toolbar item-click listener and makes this plugin the F7 listener for the
     * dimension and analysis_model fields, so beforeF7Select runs for those two fields.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
        MulBasedataEdit dimensionEdit = this.getControl("dimension");
        dimensionEdit.addBeforeF7SelectListener(this);
        BasedataEdit analysisModelEdit = this.getControl("analysis_model");
        analysisModelEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        IFormView view = getView();
        Long id = (Long) model.getValue("id");
        // A non-null, non-zero id means an existing record. Its key fields are locked only while
        // BaseDataRefrenceHelper reports the record as referenced. A new record instead takes its
        // system and model defaults from the custom params of the opening form, when present.
        if (id != null && id != 0L) {
            // 编辑
            view.setEnable(!BaseDataRefrenceHelper.isRefrenced("pa_sharefactor", id), "analysis_system", "analysis_model", "number", "factortype", "dimension", "unitfield", "describe");
        } else {
            // 新增
            FormShowParameter fsp = view.getFormShowParameter();
            // 取自定义参数，设置分析模型和分析体系的默认值
            Long analysisSystem = fsp.getCustomParam("analysis_system");
            if (analysisSystem != null) {
                model.setValue("analysis_system", analysisSystem);
            }
            Long analysisModel = fsp.getCustomParam("analysis_model");
            if (analysisModel != null) {
                model.setValue("analysis_model", analysisModel);
            }
        }
        // The real entry is hidden because rows are edited in the child page. The child is opened
        // with "false" because this opening is not caused by a property change.
        view.setVisible(false, "share_factor_entry");
        initChildPage(Boolean.FALSE.toString());
    }

    /**
     * 初始化子单据体页面
     *
     * @param isPropertyChange 是否属性改变了
     */
    private void initChildPage(String isPropertyChange) {
        // 先关闭旧页面
        closeChildPage();
        // The old child is closed first, so the cache only ever points at the child currently
        // shown. The new form is placed inside the show_factor_entry container instead of a
        // separate window.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pa_sharefactorshow");
        fsp.getOpenStyle().setTargetKey("show_factor_entry");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        // 记录属性是否改变
        fsp.setCustomParam("factorChildPropertyChange", isPropertyChange);
        // 记录打开的子页面ID
        getPageCache().put("factorChildPage", fsp.getPageId());
        this.getView().showForm(fsp);
    }

    /**
     * 销毁子单据体页面
     */
    private void closeChildPage() {
        // When nothing is cached yet, as on the first open from afterBindData, there is no child
        // to close and the method does nothing.
        String childPageId = getPageCache().get("factorChildPage");
        if (StringUtils.isNotEmpty(childPageId)) {
            IFormView view = this.getView();
            IFormView childView = view.getView(childPageId);
            // 关闭子单据体
            childView.close();
            // 将子页面的关闭动作发送到前端
            view.sendFormAction(childView);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read, so the old value comes from one change at a
        // time.
        String key = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (key) {
            case "analysis_system":
            case "analysis_model":
                // The old base-data object is reduced to its id as a string, so it can travel as
                // the confirm box custom value. A null old value becomes "", so a first-time
                // selection still goes through confirmChange.
                if (oldValue != null) {
                    DynamicObject obj = (DynamicObject) oldValue;
                    Long id = obj.getLong("id");
                    confirmChange(key, String.valueOf(id));
                } else {
                    confirmChange(key, "");
                }
                break;
            case "factortype":
                // With no previous factor type, nothing is confirmed and the child is not rebuilt.
                if (oldValue != null) {
                    confirmChange(key, oldValue.toString());
                }
                break;
            case "dimension":
                if (oldValue != null) {
                    // Index 1 of each multi-basedata row holds the referenced dimension object.
                    // The ids are serialized in selection order, for example ids 10 and 20 give
                    // "[10,20]", which confirmCallBack parses back into a Long array on rollback.
                    DynamicObjectCollection oldDimensionCol = (DynamicObjectCollection) oldValue;
                    Set<Long> dimensionIdSet = new LinkedHashSet<>(oldDimensionCol.size());
                    oldDimensionCol.forEach(obj -> dimensionIdSet.add((Long) ((DynamicObject) obj.get(1)).get("id")));
                    confirmChange(key, JSON.toJSONString(dimensionIdSet));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 二次确认更改字段（分析体系、分析模型、系数类型 、已选确定维度)
     *
     * @param key      字段key
     * @param oldValue 字段旧值
     */
    private void confirmChange(String key, String oldValue) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        boolean needShowConfirm = false;
        // The checks below need more dependent data for the higher-level fields. A system change
        // counts a chosen model, chosen dimensions or child rows. A model change counts dimensions
        // or rows. A factor type or dimension change counts only child rows.
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        switch (key) {
            case "analysis_system":
                // 当编辑时修改分析体系，判断维度是否锁定：分析模型、已选确定维度、分录数据
                DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
                if (analysisModelId != null && analysisModelId > 0L || (dimensionCol != null && !dimensionCol.isEmpty()) || getChildEntryRowCount() > 0) {
                    needShowConfirm = true;
                }
                break;
            case "analysis_model":
                // 当编辑时修改分析模型，判断维度是否锁定：已选确定维度、分录数据
                dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
                if ((dimensionCol != null && !dimensionCol.isEmpty()) || getChildEntryRowCount() > 0) {
                    needShowConfirm = true;
                }
                break;
            case "factortype":
            case "dimension":
                // 当编辑时修改系数类型/已选确定维度，判断数据是否锁定：分录数据
                if (getChildEntryRowCount() > 0) {
                    needShowConfirm = true;
                }
                break;
            default:
                break;
        }
        // The field key becomes the callback id and the old value travels as the custom value,
        // which is how confirmCallBack knows what to clear or restore. With no dependent data,
        // only a factor type or dimension change rebuilds the child, since those change the
        // child's columns; a system or model change is simply kept.
        if (needShowConfirm) {
            view.showConfirm(ResManager.loadKDString("更改字段将重新填写关联信息，是否确认？", "PAShareFactorFormPlugin_0", "fi-pa-formplugin"), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(key, this), null, oldValue);
        } else if ("factortype".equals(key) || "dimension".equals(key)) {
            initChildPage(Boolean.TRUE.toString());
        }
    }

    /**
     * 获取子单据体分录行数
     */
    private int getChildEntryRowCount() {
        // Returns 0 when no child view is found, so the confirm checks treat a missing child as
        // having no rows.
        IFormView childView = this.getView().getView(getPageCache().get("factorChildPage"));
        if (childView != null) {
            return childView.getModel().getEntryRowCount("show_entry");
        }
        return 0;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String actionId = messageBoxClosedEvent.getCallBackId();
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // 若用户选择是，清除原字段，并刷新子页面
        if (MessageBoxResult.Yes == messageBoxResult) {
            // "entryChange" comes from beforeClosed. Removing the flag before close keeps
            // beforeClosed from cancelling this close and asking again.
            if ("entryChange".equals(actionId)) {
                IFormView childView = this.getView().getView(getPageCache().get("factorChildPage"));
                childView.getPageCache().remove("entryChange");
                view.close();
            } else {
                // Writes are wrapped in beginInit/endInit, and updateView then refreshes the
                // "sharefactor" area so the cleared values appear on the client. Factor type and
                // dimension answers clear nothing here, but still rebuild the child below.
                model.beginInit();
                switch (actionId) {
                    case "analysis_system":
                        // 清除分析模型和已选确定维度
                        model.setValue("analysis_model", null);
                        model.setValue("dimension", null);
                        break;
                    case "analysis_model":
                        // 清除已选确定维度
                        model.setValue("dimension", null);
                        break;
                    default:
                        break;
                }
                model.endInit();
                view.updateView("sharefactor");
                // 刷新子页面
                initChildPage(Boolean.TRUE.toString());
            }
        } else {
            // Answering No to the close prompt does nothing more; beforeClosed already cancelled
            // the close, so the form stays open with its edits.
            if (!"entryChange".equals(actionId)) {
                // 若用户选否，返回该字段之前的值
                model.beginInit();
                // Dimension is multi-select, so its JSON id list such as "[10,20]" is parsed back
                // to Long[10,20]. Other keys get the stored string back; for system or model that
                // string is an id, or "" when the field was empty before.
                if ("dimension".equals(actionId)) {
                    // 已选确定维度字段是多选，需要转换
                    model.setValue(actionId, JSON.parseObject(oldValue, Long[].class));
                } else {
                    // The restore is made under beginInit/endInit, like the clearing in the Yes
                    // branch, before the view is refreshed.
                    model.setValue(actionId, oldValue);
                }
                model.endInit();
                view.updateView("sharefactor");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate;
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            formOperate = (FormOperate) source;
            // Only the save operation is intercepted. The required-field check runs first, and
            // through || the duplicate check runs only when nothing is missing; either failure
            // cancels the save.
            String key = formOperate.getOperateKey();
            if ("save".equals(key)) {
                if (isRequiredFieldsMissing() || isCombinationRepeat()) {
                    args.setCancel(true);
                } else {
                    // 将子页面（分录数据）数据写入主分录
                    childDataWriteToEntry();
                    IFormView view = this.getView();
                    IFormView childView = view.getView(getPageCache().get("factorChildPage"));
                    if (childView != null) {
                        childView.getPageCache().remove("entryChange");
                    }
                }
            }
        }
    }

    /**
     * 判断是否存在必填字段为空
     *
     */
    private boolean isRequiredFieldsMissing() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView childView = view.getView(getPageCache().get("factorChildPage"));
        IDataModel childModel = childView.getModel();
        // With no child rows there is nothing to require, so the result is false.
        int childEntryRowCount = childModel.getEntryRowCount("show_entry");
        if (childEntryRowCount < 1) {
            return false;
        }
        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
        // Each selected dimension's number is also a field key in the child model, so these
        // numbers are used to read each row's dimension cells.
        List<String> dimensionNumberList = new ArrayList<>(dimensionCol.size());
        dimensionCol.forEach(obj -> dimensionNumberList.add((String) ((DynamicObject) obj.get(1)).get("number")));
        boolean isPeriodType = ShareFactorTypeEnum.PERIOD.getCode().equals(model.getValue("factortype"));
        // Rows are scanned in order and the first gap ends the check with a tip. The period is
        // required only for period-type factors. Index i is shown as i + 1, so index 2 is reported
        // as row 3.
        for (int i = 0; i < childEntryRowCount; i++) {
            if (isPeriodType) {
                Long periodId = (Long) childModel.getValue("period_id", i);
                // 期间是必录字段
                if (periodId == null || periodId == 0L) {
                    view.showTipNotification(String.format(ResManager.loadKDString("请填写第%d行期间。", "PAShareFactorFormPlugin_1", "fi-pa-formplugin"), i + 1));
                    return true;
                }
            }
            for (String dimensionNumber : dimensionNumberList) {
                Object value = childModel.getValue(dimensionNumber, i);
                // 已选确定维度字段为必录字段，因此维度也必录
                if (value == null || StringUtils.isEmpty(value.toString())) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行维度需全部填写。", "PAShareFactorFormPlugin_2", "fi-pa-formplugin"), i + 1));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将子页面（分录数据）数据填充到主分录
     *
     */
    private void childDataWriteToEntry() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 清除分录数据
        model.deleteEntryData("share_factor_entry");
        IFormView childView = view.getView(getPageCache().get("factorChildPage"));
        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
        if (childView != null && dimensionCol != null && !dimensionCol.isEmpty()) {
            IDataModel childModel = childView.getModel();
            int childEntryRowCount = childModel.getEntryRowCount("show_entry");
            if (childEntryRowCount < 1) {
                return;
            }
            boolean isPeriodType = ShareFactorTypeEnum.PERIOD.getCode().equals(model.getValue("factortype"));
            Long analysisModelId = (Long) model.getValue("analysis_model_id");
            // The model is read from cache to find which dimension type it uses for its period,
            // and that type goes into the period DTO.
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            // 获取期间的切片类型
            DimensionTypeEnum periodEnum = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
            model.beginInit();
            for (int i = 0; i < childEntryRowCount; i++) {
                // Each new row is appended after the entry was emptied, so main row i matches
                // child row i, and setValue with index i targets it.
                model.createNewEntryRow("share_factor_entry");
                // 写入系数值到主分录
                model.setValue("value", childModel.getValue("value", i), i);
                List<ShareFactorDimensionDTO> factorDimensionDTOList = new ArrayList<>(dimensionCol.size());
                // 组合（维度值含期间）辅助字段值，用来系数匹配：期间取主键值，基础/辅助资料维度取主键值，其他类型取值
                StringBuilder valueBuilder = new StringBuilder();
                // 填充分录数据
                if (isPeriodType) {
                    Long periodId = (Long) childModel.getValue("period_id", i);
                    valueBuilder.append(',').append(periodId);
                    // For period-type factors the period goes first, under the key "period", ahead
                    // of the selected dimensions in their selection order.
                    factorDimensionDTOList.add(new ShareFactorDimensionDTO("period", periodEnum, periodId));
                }
                for (DynamicObject obj : dimensionCol) {
                    DynamicObject dynamicObject = (DynamicObject) obj.get(1);
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
                    String dimensionNumber = dynamicObject.getString("number");
                    // 根据维度类型取对应的值，基础/辅助资料的拿id，其余的拿值
                    Object value;
                    // Base-data and assistant-data dimensions store the child's "<number>_id"
                    // value. Other and enum dimensions store the raw cell value. Any other type
                    // throws KDBizException, which stops the save.
                    switch (dimensionType) {
                        case DATABASE:
                        case ASSISTANTDATA:
                            value = childModel.getValue(dimensionNumber + "_id", i);
                            break;
                        case OTHER:
                        case DENUMS:
                            value = childModel.getValue(dimensionNumber, i);
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFormPlugin_9", "fi-pa-formplugin"));
                    }
                    // 拼接系数辅助字段值
                    valueBuilder.append(',').append(value);
                    ShareFactorDimensionDTO dto = new ShareFactorDimensionDTO(dimensionNumber, dimensionType, value);
                    factorDimensionDTOList.add(dto);
                }
                // 把系数匹配的维度集合序列化一下，写入主分录
                model.setValue("dimensionjson_tag", JSON.toJSONString(factorDimensionDTOList), i);
                // The length check only guards substring(1); with at least one dimension selected
                // the builder is never empty.
                if (valueBuilder.length() > 0) {
                    model.setValue("value_pks_tag", valueBuilder.substring(1), i);
                }
            }
            model.endInit();
            // 填充分录数据，刷新主页面
            view.updateView("share_factor_entry");
        }
    }

    /**
     * 系数表按期间+维度组合校验，存在多个相同组合时，给出提示。
     *
     */
    private boolean isCombinationRepeat() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        boolean isPeriodType = ShareFactorTypeEnum.PERIOD.getCode().equals(model.getValue("factortype"));
        // 找到子页面（分录数据）
        IFormView childView = view.getView(getPageCache().get("factorChildPage"));
        // 当前已选确定维度
        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
        if (childView != null && dimensionCol != null && !dimensionCol.isEmpty()) {
            // 子页面模型
            IDataModel childModel = childView.getModel();
            // 找到子页面分录行数
            int childEntryRowCount = childModel.getEntryRowCount("show_entry");
            // Fewer than two rows cannot hold a duplicate.
            if (childEntryRowCount < 2) {
                return false;
            }
            // 按期间+维度组合，判断是否存在相同的组合
            Map<String, List<String>> combinationMap = new LinkedHashMap<>(1);
            for (int i = 0; i < childEntryRowCount; i++) {
                StringBuilder currentRowCombination = new StringBuilder();
                if (isPeriodType) {
                    Long periodId = (Long) childModel.getValue("period_id", i);
                    currentRowCombination.append(',').append(periodId);
                }
                for (DynamicObject obj : dimensionCol) {
                    DynamicObject dynamicObject = (DynamicObject) obj.get(1);
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
                    String dimensionNumber = dynamicObject.getString("number");
                    // 根据维度类型取对应的值，元数据是 基础/辅助资料 的拿id，其余的拿值
                    Object value;
                    switch (dimensionType) {
                        case DATABASE:
                        case ASSISTANTDATA:
                            value = childModel.getValue(dimensionNumber + "_id", i);
                            break;
                        case OTHER:
                        case DENUMS:
                            value = childModel.getValue(dimensionNumber, i);
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFormPlugin_9", "fi-pa-formplugin"));
                    }
                    currentRowCombination.append(',').append(value);
                }
                if (currentRowCombination.length() > 0) {
                    String combinationKey = currentRowCombination.substring(1);
                    List<String> combinationRowList = combinationMap.get(combinationKey);
                    if (combinationRowList == null) {
                        // A new list is created on the first occurrence of a key and put back into
                        // the map below; put on later occurrences only replaces the entry with the
                        // same list.
                        combinationRowList = new ArrayList<>(1);
                    }
                    // 行号从 1 开始
                    combinationRowList.add(String.valueOf(i + 1));
                    combinationMap.put(combinationKey, combinationRowList);
                }
            }
            if (!combinationMap.isEmpty()) {
                StringBuilder repeatMsgBuilder = new StringBuilder();
                // The LinkedHashMap keeps keys in first-occurrence order, so the message lists
                // groups in row order. For example, rows 1 and 3 matching and rows 2 and 4
                // matching give "[1,3],[2,4]".
                for (Map.Entry<String, List<String>> entry : combinationMap.entrySet()) {
                    List<String> combinationRowList = entry.getValue();
                    if (combinationRowList != null && combinationRowList.size() > 1) {
                        repeatMsgBuilder.append(',').append("[").append(String.join(",", combinationRowList)).append("]");
                    }
                }
                if (repeatMsgBuilder.length() > 0) {
                    // The wording names the period only when the factor type is period.
                    if (isPeriodType) {
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行期间+维度组合重复，请更改。",
                                "PAShareFactorFormPlugin_4", "fi-pa-formplugin"), repeatMsgBuilder.substring(1)));
                    } else {
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行维度组合重复，请更改。",
                                "PAShareFactorFormPlugin_5", "fi-pa-formplugin"), repeatMsgBuilder.substring(1)));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Both ids are read up front. Each case below cancels the lookup with a tip when the field
        // it depends on is empty.
        Long analysisSystemId = (Long) model.getValue("analysis_system_id");
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "analysis_model":
                if (analysisSystemId == null || analysisSystemId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorFormPlugin_6", "fi-pa-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Models are limited to the chosen analysis system plus the two PARuleHelper
                // filters.
                QFilter filter = new QFilter("analysis_system", "=", analysisSystemId)
                        .and(PARuleHelper.getAnalysisPeriodFilter())
                        .and(PARuleHelper.getDateTimeFilterInModel());
                param.getListFilterParameter().setFilter(filter);
                break;
            case "dimension":
                if (analysisModelId == null || analysisModelId == 0L) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "PAShareFactorFormPlugin_7", "fi-pa-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // 已选确定维度范围是分析模型维度列表，并按分析体系过滤
                filter = new QFilter("system", "=", analysisSystemId);
                // 获取模型维度列表
                DynamicObject analysisModelDyn = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel", "dimension_entry, dimension_entry.dimension");
                DynamicObjectCollection dimensionEntryCol = analysisModelDyn.getDynamicObjectCollection("dimension_entry");
                Set<Long> dimensionIds = new HashSet<>(dimensionEntryCol.size());
                for (DynamicObject dimensionEntry : dimensionEntryCol) {
                    dimensionIds.add(dimensionEntry.getLong("dimension_id"));
                }
                // 过滤维度ID
                filter.and(new QFilter("id", "in", dimensionIds));
                //过滤期间维度
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                // The dimension whose number equals the model's period base entity is excluded,
                // because the period is entered through its own period_id column in the child.
                String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                filter.and(new QFilter("number", "!=", periodEntity));
                // 查询期间类型的维度
                QFilter sourceFilter = new QFilter("dimensiontype", "=", DimensionTypeEnum.PERIOD.getTypeString()).and(new QFilter("system", "=", analysisSystemId));
                // Period-type dimensions of the system are queried, and those sourced from
                // bd_period are excluded by id. The "not in" filter is added only when such ids
                // exist.
                DynamicObjectCollection dimensionCol = QueryServiceHelper.query("pa_dimension", "id,dimensionsource.number", sourceFilter.toArray());
                HashSet<Long> periodDimensionSourceSet = new HashSet<>(4);
                for (DynamicObject dimensionObj : dimensionCol) {
                    String dimensionSourceNumber = dimensionObj.getString("dimensionsource.number");
                    // 仅过滤来源为 bd_period 的期间维度
                    if ("bd_period".equals(dimensionSourceNumber)) {
                        periodDimensionSourceSet.add(dimensionObj.getLong("id"));
                    }
                }
                if (!periodDimensionSourceSet.isEmpty()) {
                    filter.and(new QFilter("id", "not in", periodDimensionSourceSet));
                }
                // 过滤标准维度中的相关时间维度
                param.getListFilterParameter().setFilter(filter.and(PADimensionHelper.getNoDateTimeDimFilter()));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = this.getModel();
        // 主页面数据未改变时，检查子页面分录是否被修改
        if (!model.getDataChanged()) {
            IFormView view = getView();
            IFormView childView = view.getView(getPageCache().get("factorChildPage"));
            if (childView != null) {
                String entryChange = childView.getPageCache().get("entryChange");
                // The flag is parsed as a boolean string, so only a value such as "true" blocks
                // the close.
                if (StringUtils.isNotEmpty(entryChange) && Boolean.parseBoolean(entryChange)) {
                    e.setCancel(true);
                    // The close is cancelled first, and the confirm uses callback id
                    // "entryChange". A Yes answer in confirmCallBack clears the flag and closes
                    // the view again.
                    view.showConfirm(ResManager.loadKDString("检验到您修改了分录数据，确认放弃本次修改吗？", "PAShareFactorFormPlugin_8", "fi-pa-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("entryChange", this));
                }
            }
        }
    }

}
