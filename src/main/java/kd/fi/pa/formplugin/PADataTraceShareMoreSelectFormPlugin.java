/*
 * Shows, as a modal dialog, the allocated detail rows that one share-rule run produced for a
 * summary node, lets the user choose which of them to display, and returns the chosen ids to the
 * opener. The static openBy method packs every input into custom show parameters, and each later
 * step reads from those same parameters, parsing the ids back out of strings. After new data is
 * created, initCardEntry builds one card per detail, sorted by measure value in descending order.
 * After binding, the header labels are filled and the previously chosen cards are preselected. Row
 * clicks keep the traced card selected and fill the dimension entry for the focused card, and
 * confirm hands the choice back through the "shareDetailSelect" close callback.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PAMeasureHelper;
import kd.fi.pa.review.DataReviewHelper;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.dto.PASummaryDataByStampDTO;
import kd.fi.pa.review.model.Node;

/**
 * Serves as the form plugin and also as the row-click listener of the card entry, so card clicks
 * arrive at entryRowClick.
 */
public class PADataTraceShareMoreSelectFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Form id of the dialog that openBy shows.
     */
    private static final String FORM_ID = "pa_data_review_select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry cardentry = this.getControl("cardentry");
        cardentry.addRowClickListener(this);
        this.addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initCardEntry();
    }

    /**
     * 初始化数据
     */
    private void initCardEntry() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Each id parameter is cast to String and parsed, so a missing or non-numeric value throws
        // before any rows are built.
        Long modelId = Long.parseLong((String)formShowParameter.getCustomParam("modelId"));
        String measureNumber = formShowParameter.getCustomParam("measureNumber");
        Long parentSummaryId = Long.parseLong((String)formShowParameter.getCustomParam("summaryId"));
        Long subExecLogId = Long.parseLong((String)formShowParameter.getCustomParam("subExecLogId"));
        // 获取中枢分摊规则返回的明细数据, 按度量值降序
        List<DynamicObject> detailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(
                modelId, parentSummaryId, subExecLogId, measureNumber, DataStatusEnum.ALLOCATE)
                .stream()
                .sorted(Comparator.comparing((detail) -> detail.getBigDecimal(measureNumber), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // With no details, no rows are created and afterBindData then has nothing to select.
        if (CollectionUtils.isEmpty(detailsByExecLogId)) {
            return;
        }
        // Exactly one row is created per detail, so the loop below can pair detail i with card i
        // in the sorted order.
        this.getModel().batchCreateNewEntryRow("cardentry", detailsByExecLogId.size());
        DynamicObjectCollection cardentry = this.getModel().getEntryEntity("cardentry");
        // The properties are looked up once, outside the loop, and then written per row with
        // setValueFast.
        DynamicProperty detailId = cardentry.getDynamicObjectType().getProperty("detailid");
        DynamicProperty cardAmount = cardentry.getDynamicObjectType().getProperty("cardamount");
        DynamicProperty cardOrg = cardentry.getDynamicObjectType().getProperty("cardorg");
        DynamicProperty cardAccount = cardentry.getDynamicObjectType().getProperty("cardaccount");
        DynamicProperty cardDimension = cardentry.getDynamicObjectType().getProperty("carddimension");
        DynamicProperty proportion = cardentry.getDynamicObjectType().getProperty("proportion");
        DynamicObject anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityMap =
                DataReviewHelper.getDimensionNecessityMap(anaModel);
        // The total sums the raw, unrounded values and is the base for every card's proportion;
        // orElse only covers an empty stream.
        BigDecimal totalMeasureValue = detailsByExecLogId.stream()
                .map(detail -> detail.getBigDecimal(measureNumber))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // The decimal scale is read from the analysis system's measure settings and applies to the
        // displayed amounts only.
        int measureScale = PAMeasureHelper.getMeasureScale(
                anaModel.getDynamicObject("analysis_system").getLong("id"), measureNumber
        );
        // The display name comes from the first model measure whose number matches; if none
        // matches, it is empty and the amount text starts with a space.
        String measureName = anaModel.getDynamicObjectCollection("measure_entry")
                .stream()
                .filter(measureEntry -> measureEntry.getDynamicObject("measure").getString("number").equals(measureNumber))
                .map(measureEntry -> measureEntry.getDynamicObject("measure").getString("name"))
                .findFirst().orElse("");
        // Resolved once for all cards; if the share rule has no receiving dimension other than the
        // organisation, this throws and no card is filled.
        DynamicObject firstDimensionInShareRule = getFirstDimensionWhichNotOrgInShareRule(subExecLogId, anaModel);
        int i = 0;
        for (DynamicObject detail : detailsByExecLogId) {
            DynamicObject cardEntity = cardentry.get(i);
            // A null measure is shown as zero at the measure scale; a value of 1234.5 at scale 2
            // becomes 1234.50.
            BigDecimal measureValue = detail.getBigDecimal(measureNumber) != null ? detail.getBigDecimal(measureNumber)
                        .setScale(measureScale, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO.setScale(measureScale, RoundingMode.HALF_UP);
            detailId.setValueFast(cardEntity, detail.getLong("id"));
            // For example, the name "Cost" and the value 1234.50 give the text "Cost 1234.50".
            cardAmount.setValueFast(cardEntity, String.format(ResManager.loadKDString("%1$s %2$s", "PADataTraceShareMoreSelectFormPlugin_0", "fi-pa-formplugin"), measureName, measureValue));
            DynamicObject orgDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ORG);
            // The organisation and account texts are only written when the model has those
            // dimensions; otherwise the fields stay empty.
            if (orgDimension != null) {
                cardOrg.setValueFast(cardEntity, String.format(ResManager.loadKDString("组织 : %s", "PADataTraceShareMoreSelectFormPlugin_1", "fi-pa-formplugin"), DataReviewHelper.translateDataValueToDimensionValue(orgDimension, detail)));
            }
            DynamicObject accountDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ACCOUNT);
            if (accountDimension != null) {
                cardAccount.setValueFast(cardEntity, String.format(ResManager.loadKDString("科目 : %s", "PADataTraceShareMoreSelectFormPlugin_2", "fi-pa-formplugin"), DataReviewHelper.translateDataValueToDimensionValue(accountDimension, detail)));
            }
            // Every card shows the same share-rule dimension, which is also used for the header
            // label in initPanelInfo.
            cardDimension.setValueFast(cardEntity, String.format("%1$s : %2$s",
                    firstDimensionInShareRule.getString("name"),
                    DataReviewHelper.translateDataValueToDimensionValue(firstDimensionInShareRule, detail)));
            // The proportion is value × 100 / total, rounded HALF_UP to two places: a value of 25
            // and a total of 200 give "占比12.50%". A zero total skips the division, which would
            // otherwise throw ArithmeticException.
            if (totalMeasureValue.compareTo(BigDecimal.ZERO) != 0) {
                proportion.setValueFast(cardEntity, String.format(ResManager.loadKDString("占比%s", "PADataTraceShareMoreSelectFormPlugin_3", "fi-pa-formplugin"), detail.getBigDecimal(measureNumber).multiply(new BigDecimal("100")).divide(totalMeasureValue, 2, RoundingMode.HALF_UP)) + "%");
            } else {
                proportion.setValueFast(cardEntity, "0.00%");
            }
            // The counter advances in step with the sorted details, keeping each card aligned with
            // its detail.
            ++i;
        }
    }

    /**
     * 取出分摊规则里面非组织以外的第一个数据
     * @param subExecLogId 实例数据id
     * @param anaModel 当前模型
     * @return 分摊规则里面非组织以外的第一个数据
     */
    private DynamicObject getFirstDimensionWhichNotOrgInShareRule(Long subExecLogId, DynamicObject anaModel) {
        // Takes the receiving dimensions of the rule from item1 of each tuple, keeps their order,
        // and drops the one whose number equals the model's organisation dimension.
        PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
        // A model without an organisation dimension has no number to skip, as initCardEntry
        // tolerates a missing one.
        DynamicObject orgDimension = DataReviewHelper.getDimensionNecessityMap(anaModel).get(DimensionNecessityEnum.ORG);
        String orgDimensionNumber = orgDimension == null ? null : orgDimension.getString("number");
        // 首先从分摊规则里面取出接收维度, 再过滤掉组织维度, 最后取第一个.
        List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos()
                .stream()
                .map(t -> t.item1)
                .collect(Collectors.toList());
        // When orgDimensionNumber is null, equals(null) is false and the first receiving dimension
        // is returned. An empty list, or one holding only the organisation, throws KDBizException.
        return receiveDimensions.stream()
                .filter(dimension -> !dimension.getString("number").equals(orgDimensionNumber))
                .findFirst()
                .orElseThrow(() -> new KDBizException(ResManager.loadKDString("当前推导业务流程不存在非组织外的源维度",
                        "PADataTraceShareMoreSelectFormPlugin_4", "fi-pa-formplugin")));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initPanelInfo();
        this.initDefaultSelectedCard();
        this.getView().setVisible(Boolean.TRUE, "dimensionentry");
    }

    /**
     * 获取选择卡片行
     * @return 卡片行
     */
    private int[] getSelectedCardRow() {
        // Reads the selected row indexes from the grid state that the client reports, not from the
        // model.
        CardEntry cardEntry = this.getControl("cardEntry");
        AbstractGrid.GridState entryState = cardEntry.getEntryState();
        return entryState.getSelectedRows();
    }

    /**
     * The labels describe the parent summary row at the given date stamp, not any single detail
     * card.
     */
    private void initPanelInfo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = Long.parseLong((String)formShowParameter.getCustomParam("modelId"));
        Long summaryId = Long.parseLong((String)formShowParameter.getCustomParam("summaryId"));
        String measureNumber = formShowParameter.getCustomParam("measureNumber");
        Long dateStamp = Long.parseLong((String)formShowParameter.getCustomParam("dateStamp"));
        PASummaryDataByStampDTO paSummaryDataByStampDTO = new PASummaryDataByStampDTO(modelId, summaryId, measureNumber, dateStamp);
        Tuple<String,String> measureNameAndValue = paSummaryDataByStampDTO.getMeasureNameAndValue();
        Label amountlabel = this.getControl("amountlabel");
        amountlabel.setText(String.format("%1$s : %2$s", measureNameAndValue.item1, measureNameAndValue.item2));
        // 组织
        Tuple<String, String> orgNameAndValue = paSummaryDataByStampDTO.getNecessaryDimensionNameAndValue(DimensionNecessityEnum.ORG);
        // A null tuple means the model lacks that dimension, so its label keeps its design-time
        // text.
        if (orgNameAndValue != null) {
            Label orgLabel = this.getControl("orglabel");
            orgLabel.setText(String.format("%1$s : %2$s", orgNameAndValue.item1, orgNameAndValue.item2));
        }
        // 科目
        Tuple<String, String> accountNameAndValue = paSummaryDataByStampDTO.getNecessaryDimensionNameAndValue(DimensionNecessityEnum.ACCOUNT);
        if (accountNameAndValue != null) {
            Label accountLabel = this.getControl("accountlabel");
            accountLabel.setText(String.format("%1$s : %2$s", accountNameAndValue.item1, accountNameAndValue.item2));
        }
        // 除组织以外的维度
        Long subExecLogId = Long.parseLong((String)formShowParameter.getCustomParam("subExecLogId"));
        // Uses the same dimension as the cards, but takes its value from the summary row instead
        // of a detail.
        DynamicObject firstDimensionWhichNotOrgInShareRule = getFirstDimensionWhichNotOrgInShareRule(subExecLogId, paSummaryDataByStampDTO.getAnaModel());
        String firstDimensionName = firstDimensionWhichNotOrgInShareRule.getString("name");
        String firstDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstDimensionWhichNotOrgInShareRule, paSummaryDataByStampDTO.getSummary());
        Label firstDimensionLabel = this.getControl("dimensionlabel");
        firstDimensionLabel.setText(String.format("%1$s : %2$s", firstDimensionName, firstDimensionValue));
        // 分摊方式
        PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
        // Finds the display name of the rule's share type among the combo items of the receiverule
        // field of pa_sharerulenew, matching on the item value; no match leaves the label blank.
        LocaleString shareTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiverule"))
                .getComboItems()
                .stream()
                .filter(item -> shareRuleInfoDTO.getShareTypeEnum().getType().equals(item.getValue()))
                .map(ValueMapItem::getName)
                .findFirst()
                .orElse(null);
        Label shareRuleLabel = this.getControl("sharerulelabel");
        shareRuleLabel.setText(shareTypeName == null ? "" : shareTypeName.toString());
    }

    /**
     * 初始化默认选中的卡片
     */
    private void initDefaultSelectedCard() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Holds the dataId strings that openBy extracted, compared against each card's detailid
        // read as a string.
        List<Object> selectedDetailIds = (List) formShowParameter.getCustomParam("selectedDetailIds");
        DynamicObjectCollection cardEntry = this.getModel().getEntryEntity("cardentry");
        int index = 0;
        // Sized for every requested id; only the first index slots are filled, one per id with a
        // matching card.
        int[] selectedIndexes = new int[selectedDetailIds.size()];
        // Cards are scanned in order, so the selected indexes come out ascending, and each
        // matching card is recorded once.
        for (int i = 0; i < cardEntry.size(); ++i) {
            DynamicObject detailEntity = cardEntry.get(i);
            if (selectedDetailIds.contains(detailEntity.getString("detailid"))) {
                selectedIndexes[index++] = i;
            }
        }
        CardEntry cardEntryControl = this.getControl("cardEntry");
        // copyOf cuts the array down to the slots actually filled, and the current focus row is
        // passed on unchanged.
        cardEntryControl.selectRows(Arrays.copyOf(selectedIndexes, index), cardEntryControl.getEntryState().getFocusRow());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("confirm".equals(key)) {
            // More than ten selected cards shows a tip and leaves the dialog open; otherwise the
            // map goes to the parent and the dialog closes.
            if (this.getSelectedCardRow().length > 10) {
                this.getView().showTipNotification(ResManager.loadKDString("最多允许展示10个分摊明细卡片。", "PADataTraceShareMoreSelectFormPlugin_6", "fi-pa-formplugin"));
            } else {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                Map<String, Object> returnParamMap = new HashMap<>(7);
                returnParamMap.put("modelId", formShowParameter.getCustomParam("modelId"));
                // The new ids are Longs in card order, whereas the old node ids are passed back as
                // openBy's "selectedNodeIds" under the key oldSelectedNodeIds.
                returnParamMap.put("newSelectedDetailIds", this.getDetailIdsByRows());
                returnParamMap.put("parentNodeId", formShowParameter.getCustomParam("parentNodeId"));
                returnParamMap.put("summaryId", formShowParameter.getCustomParam("summaryId"));
                returnParamMap.put("measureNumber", formShowParameter.getCustomParam("measureNumber"));
                returnParamMap.put("moreNodeId", formShowParameter.getCustomParam("moreNodeId"));
                returnParamMap.put("oldSelectedNodeIds", formShowParameter.getCustomParam("selectedNodeIds"));
                returnParamMap.put("trunkDetailNodeId", formShowParameter.getCustomParam("trunkDetailNodeId"));
                returnParamMap.put("trunkDetailDataId", formShowParameter.getCustomParam("trunkDetailDataId"));
                // The parent receives this map in its close callback registered by openBy under
                // "shareDetailSelect".
                this.getView().returnDataToParent(returnParamMap);
                this.getView().close();
            }
        }

    }

    /**
     * Walks the cards with a running index and keeps the detailid of each selected one, so the
     * result follows card order (descending measure), not click order.
     */
    private List<Long> getDetailIdsByRows() {
        int[] selectedCardRow = this.getSelectedCardRow();
        int cardIndex = 0;
        List<Long> detailIds = new ArrayList<>(selectedCardRow.length);
        for (DynamicObject detailCard : this.getModel().getEntryEntity("cardentry")) {
            if (ArrayUtils.contains(selectedCardRow, cardIndex)) {
                detailIds.add(detailCard.getLong("detailid"));
            }
            ++cardIndex;
        }
        return detailIds;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        CardEntry cardEntry = this.getControl("cardEntry");
        AbstractGrid.GridState entryState = cardEntry.getEntryState();
        int focusRow = entryState.getFocusRow();
        int[] selectedRows = entryState.getSelectedRows();
        // If the click deselected the traced card, the selection is rebuilt with it in front: with
        // selected [1, 3] and focus 0 this gives [0, 1, 3]. getTrunkDetailCardIndex throws on
        // every click when the traced id is blank or matches no card.
        if (focusRow == this.getTrunkDetailCardIndex() && !ArrayUtils.contains(selectedRows, focusRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("被追溯的数据不能隐藏。", "PADataTraceShareMoreSelectFormPlugin_7", "fi-pa-formplugin"));
            int[] restoredRows = new int[selectedRows.length + 1];
            restoredRows[0] = focusRow;
            System.arraycopy(selectedRows, 0, restoredRows, 1, selectedRows.length);
            CardEntry cardEntryControl = this.getControl("cardEntry");
            cardEntryControl.selectRows(restoredRows, focusRow);
        } else {
            // A selected focus row shows the detail panel and refills its dimension rows; a
            // deselected one hides the panel.
            if (ArrayUtils.contains(selectedRows, focusRow)) {
                this.getView().setVisible(Boolean.TRUE, "flex_detail");
                this.initDimensionEntryInfo(focusRow);
            } else {
                this.getView().setVisible(Boolean.FALSE, "flex_detail");
            }

        }
    }

    /**
     * 获取被追溯数据对应卡片的下标
     * @return 下标
     */
    private int getTrunkDetailCardIndex() {
        // Compares the card detailid as a string with the traced data id and returns the first
        // matching index.
        String trunkDetailDataId = this.getView().getFormShowParameter().getCustomParam("trunkDetailDataId");
        if (StringUtils.isBlank(trunkDetailDataId)) {
            throw new KDBizException("trunkDetailDataId is null.");
        }
        DynamicObjectCollection cardEntry = this.getModel().getEntryEntity("cardentry");
        for (int i = 0; i < cardEntry.size(); ++i) {
            DynamicObject detailEntity = cardEntry.get(i);
            if (detailEntity.getString("detailid").equals(trunkDetailDataId)) {
                return i;
            }
        }
        throw new KDBizException("trunkDetailDataId is not exist.");
    }


    /**
     * 初始化卡片详细信息(维度值行)
     * @param focusRow 当前聚焦行
     */
    private void initDimensionEntryInfo(int focusRow) {
        // Clearing first keeps repeated clicks from stacking rows from earlier cards.
        this.getModel().deleteEntryData("dimensionentry");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter(); // 带入数据
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        String measureNumber = formShowParameter.getCustomParam("measureNumber");
        DynamicObject card = this.getModel().getEntryEntity("cardentry").get(focusRow);
        // The detail is reloaded by id, because the card holds only formatted text, not the raw
        // dimension values.
        DynamicObject detailById = DataReviewHelper.getDetailById(modelId, card.getLong("detailId"), measureNumber);
        DynamicObject anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        DynamicObjectCollection dimensionEntryInModel = anaModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntryInModel = anaModel.getDynamicObjectCollection("measure_entry");
        // One row per model dimension plus one extra row; the dimension rows fill in model order
        // and the extra row takes the measure.
        this.getModel().batchCreateNewEntryRow("dimensionentry",dimensionEntryInModel.size() + 1);
        DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("dimensionentry");
        DynamicProperty dimensionName = dimensionEntry.getDynamicObjectType().getProperty("dimensionname");
        DynamicProperty dimensionValue = dimensionEntry.getDynamicObjectType().getProperty("dimensionvalue");
        int index = 0;
        // The writes are bracketed by beginInit and endInit, and then updateView pushes the
        // rebuilt entry to the client.
        this.getModel().beginInit();
        for (DynamicObject entry : dimensionEntryInModel) {
            DynamicObject dynamicObject = dimensionEntry.get(index++);
            DynamicObject dimension = entry.getDynamicObject("dimension");
            dimensionName.setValueFast(dynamicObject, dimension.getString("name"));
            dimensionValue.setValueFast(dynamicObject, DataReviewHelper.translateDataValueToDimensionValue(dimension, detailById));
        }
        // Only the measure matching measureNumber is written, then the loop stops; if none
        // matches, the extra row stays blank.
        for (DynamicObject entry : measureEntryInModel) {
            DynamicObject measure = entry.getDynamicObject("measure");
            if (!measure.getString("number").equals(measureNumber)) {
                continue;
            }
            DynamicObject dynamicObject = dimensionEntry.get(index);
            int measureScale = PAMeasureHelper.getMeasureScale(
                    anaModel.getDynamicObject("analysis_system").getLong("id"), measureNumber
            );
            dimensionName.setValueFast(dynamicObject, measure.getString("name"));
            // Rounded HALF_UP to the measure scale, so 7.125 at scale 2 becomes 7.13.
            dimensionValue.setValueFast(dynamicObject, detailById.getBigDecimal(measureNumber).setScale(measureScale, RoundingMode.HALF_UP));
            break;
        }
        this.getModel().endInit();
        this.getView().updateView("dimensionentry");
    }

    /**
     * 打开分摊多选卡片弹框
     * @param moreNodeId 画布上点击的更多节点id
     * @param selectedDetailIds 选择的详情id
     * @param shareSummaryNode 中枢数据对应节点(不是中枢下的分摊数据的节点它自己)
     * @param plugin 触发的插件
     */
    public static void openBy(Long moreNodeId, List<Object> selectedDetailIds, Node shareSummaryNode, AbstractFormPlugin plugin) {
        // Each selected item must be a JSONObject carrying "id" (the node id) and "dataId" (the
        // detail id); both lists are built in the same order.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("moreNodeId", moreNodeId);
        formShowParameter.setCustomParam("selectedNodeIds", selectedDetailIds.stream().map(json -> ((JSONObject) json).getString("id")).collect(Collectors.toList()));
        formShowParameter.setCustomParam("selectedDetailIds", selectedDetailIds.stream()
                .map(json -> ((JSONObject)json).getString("dataId")).collect(Collectors.toList()));
        formShowParameter.setCustomParam("trunkDetailNodeId", shareSummaryNode.getData().getTrunkDetailNodeId());
        // The traced detail's data id is what getTrunkDetailCardIndex looks for among the cards.
        formShowParameter.setCustomParam("trunkDetailDataId", shareSummaryNode.getData().getTrunkDetailDataId());
        formShowParameter.setCustomParam("parentNodeId", shareSummaryNode.getId());
        formShowParameter.setCustomParam("summaryId", shareSummaryNode.getDataId());
        formShowParameter.setCustomParam("modelId", shareSummaryNode.getModelId());
        formShowParameter.setCustomParam("subExecLogId", shareSummaryNode.getData().getSubExecLogId());
        formShowParameter.setCustomParam("measureNumber", shareSummaryNode.getData().getMeasureNumber());
        formShowParameter.setCustomParam("dateStamp", shareSummaryNode.getDetailDatestamp());
        // The callback ties the returned map to the calling plugin under the action id
        // "shareDetailSelect".
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "shareDetailSelect"));
        plugin.getView().showForm(formShowParameter);
    }
}
