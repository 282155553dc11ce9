/*
 * Holds one step of a business rule as a mutable bean: the rule and step ids, the step's name and
 * handle type, and two flags. It has plain getters and setters and no checks.
 */
package kd.fi.pa.dto;

import kd.fi.pa.enums.RuleTypeEnum;

/**
 * 业务规则步骤摘要项: one step of a business rule and whether its results are summarized.
 */
public class BusinessStepSummaryItemDTO {

    private Long businessRuleId;
    private Long stepId;
    private String stepName;
    private RuleTypeEnum ruleTypeEnum;
    /**
     * Both flags are Boolean wrappers, so a flag that was never set reads as null, not false.
     * Unboxing it in a condition then throws NullPointerException.
     */
    private Boolean summary;
    private Boolean rowEnable;

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public Long getStepId() {
        return stepId;
    }

    public void setStepId(Long stepId) {
        this.stepId = stepId;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public RuleTypeEnum getRuleTypeEnum() {
        return ruleTypeEnum;
    }

    public void setRuleTypeEnum(RuleTypeEnum ruleTypeEnum) {
        this.ruleTypeEnum = ruleTypeEnum;
    }

    public Boolean getSummary() {
        return summary;
    }

    public void setSummary(Boolean summary) {
        this.summary = summary;
    }

    public Boolean getRowEnable() {
        return rowEnable;
    }

    public void setRowEnable(Boolean rowEnable) {
        this.rowEnable = rowEnable;
    }
}
