/*
 * Fills this dialog's entry grid with the summary step items of the parent business plan form,
 * lets the user edit them, and on the OK button sends the choices back and closes. When new data
 * is created, initialEntry reads the parent's flags string and rule entry rows. It passes them to
 * PARuleHelper, loads the referenced business rules in one batch, creates one row per item and
 * fills each row in list order. The click handler then reads the same grid and returns a map of
 * step id to summary flag to the parent view.
 */
package kd.fi.pa.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.BusinessStepSummaryItemDTO;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 业务规则摘要模式切换表单插件
 */
public class PARuleSummarySwitchFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        initialEntry();
    }

    private void initialEntry(){
        IFormView parentView = this.getView().getParentView();
        // The dialog is opened only from the business plan form, because the flags value and the
        // rule entry rows below are read from that form's model.
        if(parentView == null || !"pa_businessplan".equals(parentView.getFormShowParameter().getFormId())){
            throw new KDBizException("the view of parent is invalid");
        }
        IDataModel parentModel = parentView.getModel();
        String summaryFlags = (String) parentModel.getValue("rulesummaryswitchdata_tag");

        // 获取指定业务规则分组下的所有摘要项
        List<BusinessStepSummaryItemDTO> ruleStepSummaryItems =
                PARuleHelper.getRuleStepSummaryItems(summaryFlags, parentModel.getEntryEntity("pa_businessplan_rule"));

        // On a null or empty item list the grid stays empty, and OK then returns an empty map.
        if (!CollectionUtils.isEmpty(ruleStepSummaryItems)) {
            // 获取业务规则主表数据
            final Object[] ruleIds = ruleStepSummaryItems.stream()
                    .map(BusinessStepSummaryItemDTO::getBusinessRuleId).distinct().toArray();
            DynamicObject[] businessRules
                    = BusinessDataServiceHelper.load(ruleIds, EntityMetadataCache.getDataEntityType("pa_businessrule"));

            // 批量创建分录
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // The loop reads rows from entryEntity by position, so one row per item must exist
            // before any row is filled.
            getModel().batchCreateNewEntryRow("entryentity", ruleStepSummaryItems.size());
            // 获取分录字段
            final DynamicProperty businessRule
                    = entryEntity.getDynamicObjectType().getProperty("businessrule");
            final DynamicProperty stepId
                    = entryEntity.getDynamicObjectType().getProperty("stepid");
            final DynamicProperty stepName
                    = entryEntity.getDynamicObjectType().getProperty("stepname");
            final DynamicProperty handleType
                    = entryEntity.getDynamicObjectType().getProperty("handletype");
            final DynamicProperty isSummary
                    = entryEntity.getDynamicObjectType().getProperty("issummary");
            final DynamicProperty rowEnable
                    = entryEntity.getDynamicObjectType().getProperty("rowenable");

            // 逐行批量赋值
            int index = 0;
            // Row i receives item i, so the grid keeps the order of the helper's list.
            for (BusinessStepSummaryItemDTO businessStepSummaryItemDTO: ruleStepSummaryItems){
                DynamicObject dynamicObject = entryEntity.get(index);
                // The matching rule is found by id with a linear scan over the loaded array; if no
                // loaded rule has that id, the field is set to null.
                businessRule.setValueFast(dynamicObject,
                        Arrays.stream(businessRules)
                        .filter(rule ->
                                businessStepSummaryItemDTO.getBusinessRuleId().longValue() == rule.getLong("id"))
                        .findFirst().orElse(null));
                stepId.setValueFast(dynamicObject, businessStepSummaryItemDTO.getStepId());
                stepName.setValueFast(dynamicObject, businessStepSummaryItemDTO.getStepName());
                // The enum's code is stored in the row, not the enum itself.
                handleType.setValueFast(dynamicObject, businessStepSummaryItemDTO.getRuleTypeEnum().getCode());
                isSummary.setValue(dynamicObject, businessStepSummaryItemDTO.getSummary());
                rowEnable.setValue(dynamicObject, businessStepSummaryItemDTO.getRowEnable());
                ++index;
            }
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control ctl = (Control)evt.getSource();
        String key = ctl.getKey();
        if ("btnok".equals(key)){
            LinkedHashMap<Long, Boolean> stepSummaryHistorySettingMap = new LinkedHashMap<>(8);
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : entryEntity) {
                // Rows are keyed by step id, so if two rows share a step id the later row's flag
                // overwrites the earlier one; LinkedHashMap keeps grid order.
                stepSummaryHistorySettingMap.put(entry.getLong("stepid"), entry.getBoolean("issummary"));
            }
            // The data is handed to the parent before the view is closed.
            getView().returnDataToParent(stepSummaryHistorySettingMap);
            getView().close();
        }
    }
}
