/*
 * Drives the grid of allocation-flag rows ("flagentryentity") on a form that has an analysis
 * model. It narrows the F7 lists for each row's target and source dimension, fills the row's value
 * through a popup whose results come back in closedCallBack, clears dependent fields when the flag
 * type or dimension changes, caps the grid at five rows, and shows or hides the value and source
 * columns by flag type. Every handler works on the grid's current row index, not on a row index
 * carried by the event. Any exception is rethrown through PluginExceptionHelper.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * <p>分摊标识设置分录 FormPlugin
 *
 */
public class PAShareFlagEntryPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {


    /**
     * Runs after data is bound so that a loaded record shows the value and source columns that
     * match the flag types already saved in its rows.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        try {
            processFlagEntryVisible();
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the value-text cell opens the value chooser in click. Both dimension fields
        // send their F7 events to beforeF7Select on this same object, which tells them apart by
        // field name.
        addClickListeners("f_valuetext");
        //分摊标识维度选择前过滤
        BasedataEdit targetDimEdit = this.getControl("f_targetdim");
        targetDimEdit.addBeforeF7SelectListener(this);

        //分摊标识取值维度选择前过滤
        BasedataEdit sourceDimEdit = this.getControl("f_sourcedim");
        sourceDimEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Only the value-text cell is handled. The popup depends on the row's target dimension, so
     * without one the user gets an error and nothing opens.
     */
    @Override
    public void click(EventObject evt) {

        super.click(evt);

        IFormView view = this.getView();
        IDataModel model = this.getModel();

        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        try {
            if (StringUtils.equals("f_valuetext", key)) {
                // 本行实施记录分摊的维度  用于控制交互控件的展示
                int valueIndex = model.getEntryCurrentRowIndex("flagentryentity");
                DynamicObject targetDimDy = (DynamicObject) model.getValue("f_targetdim", valueIndex);
                if (targetDimDy != null) {
                    processFlagValueTextDisplay(targetDimDy);
                } else {
                    view.showErrorNotification(ResManager.loadKDString("请先选择“记录分摊标识的维度”。",
                            "PAShareFlagEntryPlugin_2", "fi-pa-formplugin", new Object[0]));
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }


    /**
     * The two action ids are the ones passed to PARuleHelper in processFlagValueTextDisplay. The
     * first gets a row-list selection and the second gets a JSON enum pick. An empty result, such
     * as a popup closed without choosing, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        try {
            if (StringUtils.equals("valueCallBack", actionId) && !ObjectUtils.isEmpty(result)) {
                // 回写字段  当前分录的值回写
                ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
                int valueIndex = model.getEntryCurrentRowIndex("flagentryentity");
                // 设置主键/文本
                model.beginInit();
                model.setValue("f_valuetext", listSelectedRow.getName(), valueIndex);
                model.setValue("f_value", listSelectedRow.getPrimaryKeyValue(), valueIndex);
                model.endInit();
                view.updateView("flagentryentity");
            } else if (StringUtils.equals("enumValueCallBack", actionId) && !ObjectUtils.isEmpty(result)) {
                //枚举标识回调
                Map<String, String> resultMap = SerializationUtils.fromJsonString(result.toString(), Map.class);

                int valueIndex = model.getEntryCurrentRowIndex("flagentryentity");
                model.beginInit();
                model.setValue("f_valuetext", resultMap.get("title"), valueIndex);
                model.setValue("f_value", resultMap.get("value"), valueIndex);
                model.endInit();
                view.updateView("flagentryentity");
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        try {
            if (StringUtils.equals("f_targetdim", fieldKey)) {
                //分析模型过滤
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy == null) {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                            "PAShareFlagEntryPlugin_0", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                // 非必录的校验
                DynamicObjectCollection dimEntryCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
                // Offers as targets only the model's dimensions whose necessity_dim is empty. If
                // that set is empty, no id filter is added, so the list is not limited to the
                // model's dimensions.
                Set<Long> dimIdSet = dimEntryCol.stream().filter(dy -> {
                    String necessityDim = dy.getString("necessity_dim");
                    return StringUtils.isEmpty(necessityDim);
                }).map(dy -> dy.getLong("dimension_id")).collect(Collectors.toSet());
                if (!dimIdSet.isEmpty()) {
                    QFilter idFilter = new QFilter("id", "in", dimIdSet);
                    evt.addCustomQFilter(idFilter);
                }

                //不能分摊的维度
                int flagIndex = model.getEntryCurrentRowIndex("flagentryentity");
                // A null or 0 source id counts as unset. When a source is set, the filter is built
                // from it by PADimensionHelper; otherwise the helper's default filter is used.
                Long curSourceDimId = (Long) model.getValue("f_sourcedim_id", flagIndex);
                if (curSourceDimId != null && curSourceDimId != 0L) {
                    QFilter specialDimFilter = PADimensionHelper.getSpecialDimFilter(curSourceDimId);
                    evt.addCustomQFilter(specialDimFilter);
                } else {
                    QFilter defaultDimFilter = PADimensionHelper.getDefaultDimFilter();
                    evt.addCustomQFilter(defaultDimFilter);
                }

                //分摊标识不能重复
                DynamicObjectCollection flagEntryDyCol = model.getEntryEntity("flagentryentity");
                Long curTargetDimId = (Long) model.getValue("f_targetdim_id", flagIndex);
                // Collects every row's target id except values equal to this row's own target, so
                // the current choice stays selectable. For example, rows with targets 11 and 22
                // and a current target of 11 give "id not in [22]". If the current target is null,
                // nothing is skipped.
                List<Long> targetIdList = flagEntryDyCol.stream().map(dy -> dy.getLong("f_targetdim_id")).filter(targetDimId -> !targetDimId.equals(curTargetDimId)).collect(Collectors.toList());
                if (!targetIdList.isEmpty()) {
                    QFilter notIdFilter = new QFilter("id", "not in", targetIdList);
                    evt.addCustomQFilter(notIdFilter);
                }
            } else if (StringUtils.equals("f_sourcedim", fieldKey)) {
                //分析模型过滤
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy != null) {
                    // Any dimension of the model may be a source, with no necessity check, unlike
                    // the target list.
                    DynamicObjectCollection dimEntryCol = analysisModelDy.getDynamicObjectCollection("dimension_entry");
                    Set<Long> dimIdSet = dimEntryCol.stream().map(dy -> dy.getLong("dimension_id")).collect(Collectors.toSet());
                    if (!dimIdSet.isEmpty()) {
                        QFilter idFilter = new QFilter("id", "in", dimIdSet);
                        evt.addCustomQFilter(idFilter);
                    }
                } else {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。",
                            "PAShareFlagEntryPlugin_0", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                //分摊发送方不能是分摊标识的接收方
                int flagIndex = model.getEntryCurrentRowIndex("flagentryentity");
                Long curTargetDimId = (Long) model.getValue("f_targetdim_id", flagIndex);
                // Mirrors the target branch: the row's target id, when set, shapes the source
                // filter through PADimensionHelper.
                if (curTargetDimId != null && curTargetDimId != 0L) {
                    QFilter specialDimFilter = PADimensionHelper.getSpecialDimFilter(curTargetDimId);
                    evt.addCustomQFilter(specialDimFilter);
                } else {
                    QFilter defaultDimFilter = PADimensionHelper.getDefaultDimFilter();
                    evt.addCustomQFilter(defaultDimFilter);
                }

                //分摊发送方不能重复  不能有同一个维度的发送方
                DynamicObjectCollection flagEntryDyCol = model.getEntryEntity("flagentryentity");
                Long curSourceDimId = (Long) model.getValue("f_sourcedim_id", flagIndex);
                // Same not-in rule as for targets: a source id already used by another row cannot
                // be picked again. The row's own source stays available.
                List<Long> sourceIdList = flagEntryDyCol.stream().map(dy -> dy.getLong("f_sourcedim_id")).filter(sourceDimId -> !sourceDimId.equals(curSourceDimId)).collect(Collectors.toList());
                if (!sourceIdList.isEmpty()) {
                    QFilter notIdFilter = new QFilter("id", "not in", sourceIdList);
                    evt.addCustomQFilter(notIdFilter);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String key = args.getProperty().getName();
        // Only the first change in the set is read.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        try {
            if (StringUtils.equals("f_targetdim", key)) {
                //切换分摊标识的维度，其对应的取值也要置空
                int curFlagEntryIndex = model.getEntryCurrentRowIndex("flagentryentity");
                // This setValue is outside init mode, so it re-enters propertyChanged with a blank
                // value, and the f_valuetext branch then clears f_value as well.
                model.setValue("f_valuetext", null, curFlagEntryIndex);
            } else if (StringUtils.equals("f_flagtype", key)) {
                //维护控制显示
                processFlagEntryVisible();
                //切换分摊方式，清空分摊发送方和标识取值
                int curFlagEntryIndex = model.getEntryCurrentRowIndex("flagentryentity");
                model.setValue("f_sourcedim", null, curFlagEntryIndex);
                model.setValue("f_valuetext", null, curFlagEntryIndex);
            } else if (StringUtils.equals("f_valuetext", key)) {
                int curFlagEntryIndex = model.getEntryCurrentRowIndex("flagentryentity");
                // A blank text always clears the stored value, whatever the dimension type.
                if (StringUtils.isBlank(newValue)) {
                    model.setValue("f_value", null, curFlagEntryIndex);
                } else {
                    // Init mode here stops the writes to f_valuetext below from firing this same
                    // branch again. Typed text is accepted only for an OTHER-type target
                    // dimension, where the stored value equals the text. Any other case wipes both
                    // fields and shows an error.
                    model.beginInit();
                    DynamicObject targetDimDy = (DynamicObject) model.getValue("f_targetdim", curFlagEntryIndex);
                    if (targetDimDy != null) {
                        String dimensionType = targetDimDy.getString("dimensiontype");
                        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                        if (DimensionTypeEnum.OTHER == dimensionTypeEnum) {
                            model.setValue("f_value", newValue, curFlagEntryIndex);
                            model.setValue("f_valuetext", newValue, curFlagEntryIndex);
                        } else {
                            model.setValue("f_value", null, curFlagEntryIndex);
                            model.setValue("f_valuetext", null, curFlagEntryIndex);
                            view.showErrorNotification(ResManager.loadKDString("“记录分摊标识的维度”的维度类型不是文本。",
                                    "PAShareFlagEntryPlugin_1", "fi-pa-formplugin", new Object[0]));
                        }
                    } else {
                        model.setValue("f_value", null, curFlagEntryIndex);
                        model.setValue("f_valuetext", null, curFlagEntryIndex);
                        view.showErrorNotification(ResManager.loadKDString("请先选择“记录分摊标识的维度”。",
                                "PAShareFlagEntryPlugin_2", "fi-pa-formplugin", new Object[0]));
                    }
                    model.endInit();
                    view.updateView("flagentryentity");
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        try {
            if (StringUtils.equals("newentryflag", operateKey)) {
                //最多五行
                int entryRowCount = this.getModel().getEntryRowCount("flagentryentity");
                // Cancels the add once five rows exist, so this operation can never make a sixth
                // row.
                if (entryRowCount >= 5) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("分摊标识设置分录最多可新增5行。",
                            "PAShareFlagEntryPlugin_3", "fi-pa-formplugin", new Object[0]));
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        try {
            // Adding or deleting a row changes the per-type counts, so visibility is recomputed
            // after either operation.
            if (StringUtils.equals("newentryflag", operateKey)) {
                // 控制分摊设置分录的显示 根据分摊方式
                processFlagEntryVisible();
            } else if (StringUtils.equals("deleteentryflag", operateKey)) {
                processFlagEntryVisible();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 控制 分摊标识设置分录的显示  根据分摊的方式
     */
    private void processFlagEntryVisible() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection flagEntryDyCol = model.getEntryEntity("flagentryentity");
        // With no rows, only the source column is hidden. The value-text column keeps its current
        // visibility.
        if (flagEntryDyCol == null || flagEntryDyCol.isEmpty()) {
            view.setVisible(Boolean.FALSE, new String[]{"f_sourcedim"});
            return;
        }
        // Rows whose type is neither VALUE nor SENDER fall into neither count.
        long valueCount = flagEntryDyCol.stream().filter(dy -> StringUtils.equals(AllocationFlagEnum.VALUE.getCode(), dy.getString("f_flagtype"))).count();
        long senderCount = flagEntryDyCol.stream().filter(dy -> StringUtils.equals(AllocationFlagEnum.SENDER.getCode(), dy.getString("f_flagtype"))).count();
        // Chooses among four cases. Only SENDER rows hide the value column and show the source.
        // Only VALUE rows, or neither type, show the value column and hide the source. Both types
        // show both columns. For example, 2 VALUE rows and 0 SENDER rows show the value column and
        // hide the source.
        if (valueCount == 0L || senderCount == 0L) {
            //分摊发送方和指定值不同时存在时
            if (valueCount == 0L && senderCount != 0L) {
                //不指定标识值时隐藏标识取值
                view.setVisible(Boolean.FALSE, new String[]{"f_valuetext"});
                view.setVisible(Boolean.TRUE, new String[]{"f_sourcedim"});
            } else {
                //没有分摊发送方时隐藏分摊发送方
                view.setVisible(Boolean.TRUE, new String[]{"f_valuetext"});
                view.setVisible(Boolean.FALSE, new String[]{"f_sourcedim"});
            }
        } else {
            //分摊发送方和指定值都存在时，显示标识取值和分摊发送方
            view.setVisible(Boolean.TRUE, new String[]{"f_valuetext"});
            view.setVisible(Boolean.TRUE, new String[]{"f_sourcedim"});
        }
    }

    /**
     * 处理分摊标识 类型为指定标识值 类型为基础资料
     * 文本则是直接手输的
     */
    private void processFlagValueTextDisplay(DynamicObject dimDy) {
        // The entity number comes from dimensionsource and the group number from assistantsource.
        // Each stays an empty string when its source is absent, and PARuleHelper chooses the kind
        // of popup from these and dimDy.
        String baseDataEntityNumber = "";
        DynamicObject bdDimSourceDy = dimDy.getDynamicObject("dimensionsource");
        if (bdDimSourceDy != null) {
            baseDataEntityNumber = bdDimSourceDy.getString("number");
        }
        String assistantGroupNumber = "";
        DynamicObject assDimSourceDy = dimDy.getDynamicObject("assistantsource");
        if (assDimSourceDy != null) {
            assistantGroupNumber = assDimSourceDy.getString("number");
        }

        // The grid key, the value field and both action ids must match what closedCallBack checks,
        // or the chosen value is never written back.
        PARuleHelper.processInteractiveDisplay(this, baseDataEntityNumber, assistantGroupNumber, dimDy, "flagentryentity",
                "f_value", "valueCallBack", "enumValueCallBack", null, false,null);
    }

}
