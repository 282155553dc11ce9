package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志 (pa_executionlog): the logs of the runs of business rules.
 */
public class PALogHelper {

    /**
     * The ids of the execution logs of the model's runs (execution mode execute) that ran the
     * business rule (a rule row of entryentity), each once.
     */
    public static List<Object> getExecLogIdList(Long modelId, Long businessRuleId) {
        // The filter is on an entry field, so a log whose rule rows hold the rule several times
        // can come back once per such row.
        QFilter filter = new QFilter("analysis_model", QCP.equals, modelId)
                .and(new QFilter("execution_mode", QCP.equals, ExecutionModeEnum.execute.getCodeString()))
                .and(new QFilter("entryentity.entry_businessrule", QCP.equals, businessRuleId));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_executionlog", "id", filter.toArray())) {
            // Each log id is kept once, in the order first seen. contains is a linear scan, so the
            // cost grows with the square of the rows.
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }
}
