package kd.fi.pa.review.dto;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.DerivationTypeEnum;

/**
 * 推导规则信息: the derivation rule (pa_derivationrule) a rule log ran, with the business rule the
 * step belongs to.
 */
public class PADerivationRuleInfoDTO {

    /**
     * Both are set once from the rule log by DataReviewHelper and are read as they stand.
     */
    private final DynamicObject businessRule;
    private final DynamicObject derivationRule;

    public PADerivationRuleInfoDTO(DynamicObject businessRule, DynamicObject derivationRule) {
        this.businessRule = businessRule;
        this.derivationRule = derivationRule;
    }

    public Object getBusinessRuleId() {
        return businessRule.getPkValue();
    }

    public String getBusinessRuleName() {
        return businessRule.getString("name");
    }

    public DerivationTypeEnum getDerivationModeEnum() {
        // The derivation mode is stored as text on the rule and mapped here to the enum.
        return DerivationTypeEnum.getDerivationTypeEnum(derivationRule.getString("derivationmode"));
    }

    /** The dimensions the rule derives from. */
    public List<DynamicObject> getSourceDimensionList() {
        return dimensions("sourcedimension");
    }

    /** The dimensions the rule derives. */
    public List<DynamicObject> getTargetDimensionList() {
        return dimensions("targetdimension");
    }

    /** The base data a mapping-table derivation reads. */
    public DynamicObject getSourceBaseData() {
        return derivationRule.getDynamicObject("sourcebasedata");
    }

    /** The mapping relationship a relationship derivation reads. */
    public DynamicObject getMappingRelationship() {
        return derivationRule.getDynamicObject("mappingrelationship");
    }

    /**
     * Each row of the multi-value field holds one dimension in fbasedataid. The list keeps the
     * rows' order.
     */
    private List<DynamicObject> dimensions(String field) {
        return derivationRule.getDynamicObjectCollection(field).stream()
                .map(row -> row.getDynamicObject("fbasedataid")).collect(Collectors.toList());
    }
}
