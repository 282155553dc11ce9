package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 数据执行首页参数: what the home card shows results for: the analysis system and model, the orgs,
 * the entity of the model's periods (periodNumber) and the period.
 */
public class DataExecuteParameterDTO implements Serializable {
    /**
     * Kept at 1L so serialized copies still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long systemId;
    private Long modelId;
    private List<Long> orgIds;
    private String periodNumber;
    /**
     * The id of a row of the periodNumber entity; the two are set as a pair, since an id means
     * nothing without its entity.
     */
    private Long period;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }
}
