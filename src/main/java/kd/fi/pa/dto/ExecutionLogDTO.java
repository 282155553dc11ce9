package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志: what the execution engine is asked to run, and the id of the execution log
 * (pa_executionlog) it writes for the run.
 */
public class ExecutionLogDTO implements Serializable {
    /**
     * Kept at 1L so serialized copies still read back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long analysisSystem;
    private Long analysisModel;
    private Long[] orgIds;
    /**
     * Set for a model kept by period; a model kept by date uses startDate and endDate instead.
     */
    private Long startPeriod;
    /** The entity of the model's period dimension, which startPeriod is a row of. */
    private String itemClassTypeField;
    /** A run over a date range (a model whose period dimension is a date): from startDate, before endDate. */
    private Date startDate;
    /**
     * endDate lies outside the run, so a DateRangeDTO's inclusive end needs one day added:
     * 2026-01-01~2026-03-31 gives an endDate of 2026-04-01.
     */
    private Date endDate;
    /**
     * The mode decides which fields below apply: writeOffType and the single-rule ids for
     * writeOff, adjustIds for adjust.
     */
    private ExecutionModeEnum executionMode;
    /**
     * Holds an ExecutionTypeEnum code as text, e.g. "1" for manual, not the enum itself.
     */
    private String executionType;
    private Date executionTime;
    /** The run's time stamp, which its rule logs keep. */
    private Long detailTime;
    private PASyncLogStatusEnum executionStatus;
    /** 冲销类型 (WriteOffTypeEnum) of a write-off. */
    private String writeOffType;
    /** A single-rule write-off: the execution log, its row and the business rule of the row. */
    private Long editLogId;
    private Long logRuleEntryId;
    private Long currentRowBusinessRuleId;
    /** The data adjustment bills an adjust run applies. */
    private List<Long> adjustIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAnalysisSystem() {
        return analysisSystem;
    }

    public void setAnalysisSystem(Long analysisSystem) {
        this.analysisSystem = analysisSystem;
    }

    public Long getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(Long analysisModel) {
        this.analysisModel = analysisModel;
    }

    public Long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Long[] orgIds) {
        this.orgIds = orgIds;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public ExecutionModeEnum getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionModeEnum executionMode) {
        this.executionMode = executionMode;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public Date getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Date executionTime) {
        this.executionTime = executionTime;
    }

    public List<Long> getAdjustIds() {
        return adjustIds;
    }

    public void setAdjustIds(List<Long> adjustIds) {
        this.adjustIds = adjustIds;
    }

    public String getItemClassTypeField() {
        return itemClassTypeField;
    }

    public void setItemClassTypeField(String itemClassTypeField) {
        this.itemClassTypeField = itemClassTypeField;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(Long detailTime) {
        this.detailTime = detailTime;
    }

    public PASyncLogStatusEnum getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(PASyncLogStatusEnum executionStatus) {
        this.executionStatus = executionStatus;
    }

    public String getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(String writeOffType) {
        this.writeOffType = writeOffType;
    }

    public Long getEditLogId() {
        return editLogId;
    }

    public void setEditLogId(Long editLogId) {
        this.editLogId = editLogId;
    }

    public Long getLogRuleEntryId() {
        return logRuleEntryId;
    }

    public void setLogRuleEntryId(Long logRuleEntryId) {
        this.logRuleEntryId = logRuleEntryId;
    }

    public Long getCurrentRowBusinessRuleId() {
        return currentRowBusinessRuleId;
    }

    public void setCurrentRowBusinessRuleId(Long currentRowBusinessRuleId) {
        this.currentRowBusinessRuleId = currentRowBusinessRuleId;
    }
}
