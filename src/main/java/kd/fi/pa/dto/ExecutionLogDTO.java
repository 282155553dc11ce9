package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志: what the execution engine is asked to run, and the id of the execution log
 * (pa_executionlog) it writes for the run.
 */
public class ExecutionLogDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long analysisSystem;
    private Long analysisModel;
    private Long[] orgIds;
    private Long startPeriod;
    private ExecutionModeEnum executionMode;
    private String executionType;
    private Date executionTime;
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
}
