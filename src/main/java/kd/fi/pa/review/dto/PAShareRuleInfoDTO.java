package kd.fi.pa.review.dto;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.ShareTypeEnum;

/**
 * 分摊规则信息: the share rule (pa_sharerulenew) a rule log ran, with the business rule the step
 * belongs to.
 */
public class PAShareRuleInfoDTO {

    /**
     * Both are set once from the rule log by DataReviewHelper and are read as they stand.
     */
    private final DynamicObject businessRule;
    private final DynamicObject shareRule;

    public PAShareRuleInfoDTO(DynamicObject businessRule, DynamicObject shareRule) {
        this.businessRule = businessRule;
        this.shareRule = shareRule;
    }

    public Object getBusinessRuleId() {
        return businessRule.getPkValue();
    }

    public String getBusinessRuleName() {
        return businessRule.getString("name");
    }

    public ShareTypeEnum getShareTypeEnum() {
        // The share type is read from the receiverule field.
        return ShareTypeEnum.getShareTypeEnum(shareRule.getString("receiverule"));
    }

    public DynamicObject getShareFactor() {
        return shareRule.getDynamicObject("sharefactor");
    }

    public DynamicObject getMeasure() {
        return shareRule.getDynamicObject("measure");
    }

    /** The sender rows: the dimension, its condition (FilterConditionEnum) and the values as text. */
    public List<ThreeTuple<DynamicObject, String, String>> getSendDimensionInfos() {
        // There is one tuple per sender row, in row order. The condition and the values stay raw
        // text and are not parsed here.
        return shareRule.getDynamicObjectCollection("sendentryentity").stream()
                .map(row -> new ThreeTuple<>(row.getDynamicObject("senddimension"), row.getString("combofield"), row.getString("dimensionvalue")))
                .collect(Collectors.toList());
    }

    /** The receiver rows: the dimension, its condition (FilterConditionEnum) and the values as text. */
    public List<ThreeTuple<DynamicObject, String, String>> getReceiveDimensionInfos() {
        // This is the same shape as the sender rows, but it reads the receiver entry's own fields,
        // comboreceive and receivedimvalue.
        return shareRule.getDynamicObjectCollection("receiveentryentity").stream()
                .map(row -> new ThreeTuple<>(row.getDynamicObject("receivedimension"), row.getString("comboreceive"), row.getString("receivedimvalue")))
                .collect(Collectors.toList());
    }
}
