/*
 * Plays the execution log list script and checks the rows, the filter choices and the permission
 * check on opening a row. The model filter follows the chosen system and the period filter follows
 * the chosen model. Opening a log needs the query right, which row 505 lacks and row 501 has.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class ExecutionLogListPluginTest {

    @Test
    void listShowsEachRowsPeriodFollowsTheChoicesAndNeedsTheLogsOrg() throws IOException {
        String out = Scripts.play("execlog-list.txt");

        // a model without a period dimension among the rows: each row keeps its own period
        assertTrue(out.contains("filters: analysis_system.id=1\nrows: 9\n  [500] analysis_system = 利润分析体系 (1), analysis_model = 无期间模型 (15), "
                + "org_field = 总部 (31), itemclasstypefield = , startperiod = ,"), out);
        assertTrue(out.contains("  [508] analysis_system = 利润分析体系 (1), analysis_model = 半年模型 (17), org_field = 总部 (31), "
                + "itemclasstypefield = pa_analysisperiod, startperiod = 2025下半年 (221),"), out);
        // A row of a model that has no period dimension must not bring a Java error into the
        // output.
        assertFalse(out.contains("error: java"), out);
        // Choosing system 2 cuts the model filter to its model 16 and leaves the period filter
        // empty until a model is chosen.
        assertTrue(out.contains("> filter analysis_system.id 2\nfilter analysis_system.name (1 利润分析体系, 2 成本分析体系)\n"
                + "filter analysis_model.name (16 成本模型)\nfilter startperiod.name ()\n"), out);
        // With model 16 chosen, its periods 211 and 212 are offered.
        assertTrue(out.contains("filter analysis_model.name (16 成本模型)\nfilter startperiod.name (211 2025年11期, 212 2025年12期)\n"), out);
        assertTrue(out.contains("opened: list pa_executionlog analysis_system=1 analysis_model=15\nfilter analysis_system.name (1 利润分析体系, 2 成本分析体系)\n"
                + "filter analysis_model.name (11 收入模型, 12 日期模型, 13 未建表模型, 17 半年模型)\nfilter org_field.name ()\n"), out);
        assertTrue(out.contains("filters: analysis_system.id=1 analysis_model.id=11 startperiod.id=212\nrows: 5\n"), out);
        // Without the query right for row 505, the modify operation stops with this error and
        // opens nothing.
        assertTrue(out.contains("> select 505\n> op modify\nerror: 无“执行日志”的“查询”权限，请联系管理员。\n"), out);
        assertTrue(out.contains("> select 501\n> op modify\nopened: pa_executionlog\n"), out);
    }
}
