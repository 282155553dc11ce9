/*
 * Plays scripts against the execution result form: opening logs of different kinds, tracing a rule
 * to its report and writing off a single rule. The checks read which controls each kind of run
 * hides and which date range and adjustment rows it shows. After a write-off they read the detail
 * rows and log entries as stored data, dumped after each "> data" line.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class ExecutionResultFormPluginTest {

    @Test
    void resultShowsWhatEachRunNeeds() throws IOException {
        String out = Scripts.play("execlog-result.txt");

        // The failed row 1 has its status cell painted red as soon as the form opens.
        assertTrue(out.contains("opened: pa_executionlog\nclient: entryentity setCellStyle 1.entry_executionstatus=red\n"), out);
        assertTrue(out.contains("hidden: adjustentry, daterange, entry_writeoffstatus, itemclasstypefield, operate\n"), out);
        // The date range fields hold the first and last day of December 2025.
        assertTrue(out.contains("range_startdate = 2025-12-01\nrange_enddate = 2025-12-31\n"), out);
        // Each hidden list depends on the kind of log opened; this one hides the adjust entry and
        // the execution status and time columns.
        assertTrue(out.contains("hidden: adjustentry, entry_executionstatus, entry_executiontime, itemclasstypefield, startperiod\n"), out);
        assertTrue(out.contains("hidden: daterange, flexpanelap, itemclasstypefield\n"), out);
        // A log of an adjustment run lists its bills with their write-off status and hides the
        // rule entry instead.
        assertTrue(out.contains("adjustentry: 2 rows\n  [0] adjustid = 901, adjustnumber = TZ101, writeoffstatus = 1\n"
                + "  [1] adjustid = 902, adjustnumber = TZ102, writeoffstatus = 0\nhidden: daterange, entryentity, itemclasstypefield\n"), out);
        // Clicking a bill number in row 0 opens that bill read-only.
        assertTrue(out.contains("> click adjustnumber 0\nopened: pa_dataadjust (view)\n"), out);
    }

    @Test
    void ruleTraceOpensTheReportOfItsRuleLog() throws IOException {
        String out = Scripts.play("execlog-trace.txt");

        // The report opens with the log's id, the clicked rule's sub-log id 602, its timestamp,
        // and the system and model names with the model id.
        assertTrue(out.contains("> op viewdata\nopened: pa_reviewsource_2 id=501 execlogid=501 subexeclogid=602 isNeedColor=false shownumber=false "
                + "timestamp=1766196001000 report_analysis=利润分析体系 report_analysis_model=收入模型 report_analysis_model_id=11\n"), out);
        // A rule with no execution log found gives a tip instead of a report.
        assertTrue(out.contains("> op viewdata\ntip: 查不到规则执行日志。\n"), out);
        assertTrue(out.contains("> op viewdata\nerror: 无“执行日志”的“查询”权限，请联系管理员。\n"), out);
    }

    @Test
    void singleRuleWriteOffClearsTheRuleAndTheLaterOnes() throws IOException {
        String out = Scripts.play("writeoff-rule.txt");

        // A row already written off is not written off again.
        assertTrue(out.contains("> op writeoff\ntip: 当前行数据已冲销，无需重复处理。\n"), out);
        assertTrue(out.contains("> op writeoff\nerror: 无“执行日志”的“冲销”权限，请联系管理员。\n"), out);
        assertTrue(out.contains("> yes\nsuccess: 提交成功，可在执行日志列表查询执行情况。\n"), out);
        // rule 2 and 3 of log 501 and the later log 502 of org 32 are cleared; rule 1 and log 507, run before, stay
        assertTrue(out.contains("> data pa_t2_detail\n{\"id\":8001,"), out);
        // Cleared rows are not deleted: 8002 keeps its amount 500 with both log ids set to 0.
        assertTrue(out.contains("{\"id\":8002,\"org\":32,\"period\":212,\"amount\":500,\"execlogid\":0,\"subexeclogid\":0}\n"
                + "{\"id\":8011,\"org\":31,\"period\":212,\"amount\":100,\"execlogid\":501,\"subexeclogid\":601}\n"
                + "{\"id\":8051,\"org\":34,\"period\":212,\"amount\":40,\"execlogid\":505,\"subexeclogid\":606}\n"
                + "{\"id\":8071,\"org\":31,\"period\":212,\"amount\":70,\"execlogid\":507,\"subexeclogid\":607}\n> data"), out);
        assertTrue(out.contains("\"rule_pk\":7001,\"entry_executiontime\":\"2025-12-20 10:00:01\",\"entry_executionstatus\":\"2\",\"entry_writeoffstatus\":\"1\"}"), out);
        // Rule 7002 appears once for each run date, both times with the same write-off status
        // code.
        assertTrue(out.contains("\"rule_pk\":7002,\"entry_executiontime\":\"2025-12-20 10:00:02\",\"entry_executionstatus\":\"2\",\"entry_writeoffstatus\":\"4\"}"), out);
        assertTrue(out.contains("\"rule_pk\":7002,\"entry_executiontime\":\"2025-12-21 10:00:02\",\"entry_executionstatus\":\"0\",\"entry_writeoffstatus\":\"4\"}"), out);
        // The write-off itself is recorded as a log with these mode, type and status codes.
        assertTrue(out.contains("\"execution_mode\":\"1\",\"execution_type\":\"1\",\"execution_status\":\"2\""), out);
    }
}
