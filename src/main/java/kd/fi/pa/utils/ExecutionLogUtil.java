package kd.fi.pa.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志: the runs handed to the execution engine.
 */
public class ExecutionLogUtil {

    /** A run of data adjustment bills: the system, model, org and period of the bill, started now. */
    public static ExecutionLogDTO buildLogDTO(DynamicObject adjustBill, String executionType, List<Long> adjustIds, ExecutionModeEnum mode) {
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setAnalysisSystem(adjustBill.getLong("analysissystem_id"));
        dto.setAnalysisModel(adjustBill.getLong("analysismodel_id"));
        // The run covers only the bill's creating org, as a one-element array.
        dto.setOrgIds(new Long[]{adjustBill.getLong("createorg_id")});
        // Only the start period is set. The run is given no end period.
        dto.setStartPeriod(adjustBill.getLong("period_id"));
        dto.setExecutionMode(mode);
        dto.setExecutionType(executionType);
        // The start time is taken when the DTO is built, not when the engine runs it.
        dto.setExecutionTime(new Date());
        dto.setAdjustIds(adjustIds);
        return dto;
    }
}
