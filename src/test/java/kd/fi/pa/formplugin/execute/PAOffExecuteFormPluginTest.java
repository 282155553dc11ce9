/*
 * Plays the writeoff-batch script through the batch write-off execute form and checks its output
 * in stages. These stages are the F7 lookups, the tips that stop an execute click one at a time,
 * the progress of the write-off org by org, the detail rows left afterwards, and the execution log
 * the run leaves. Each stage is matched with contains alone, so these assertions don't fix the
 * stages' order in the output.
 */
package kd.fi.pa.formplugin.execute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAOffExecuteFormPluginTest {

    @Test
    void batchWriteOffChecksInOrderThenClearsTheOrgsAnOrgATick() throws IOException {
        String out = Scripts.play("writeoff-batch.txt");

        // Opening the model F7 before a system is filled in gives a tip, and the lookup is
        // cancelled.
        assertTrue(out.contains("> f7 analysis_model\ntip: 请填写分析体系。\nf7: analysis_model cancelled\n"), out);
        assertTrue(out.contains("f7: analysis_system 2 rows\n  利润分析体系 (1)\n  成本分析体系 (2)\n"), out);
        assertTrue(out.contains("f7: analysis_model 3 rows\n  收入模型 (11)\n  日期模型 (12)\n  半年模型 (17)\n"), out);
        assertTrue(out.contains("hidden: detailfp, startperiod\nmust input: daterange\n"), out);
        assertTrue(out.contains("> click apportionment_execute\ntip: 分析体系被更改已不是可用状态，请重新选择。\n"), out);
        assertTrue(out.contains("> click apportionment_execute\ntip: 该模型还没有数据表，请先建表。\n"), out);
        assertTrue(out.contains("f7: org_field 2 rows\n  总部 (31)\n  华东 (32)\n"), out);
        assertTrue(out.contains("> click apportionment_execute\ntip: 请填写组织。\n"), out);
        assertTrue(out.contains("> click apportionment_execute\ntip: 请填写期间。\n"), out);
        assertTrue(out.contains("> yes\ntip: 当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。\n"), out);
        // Progress is the completed org count over 3 orgs as a whole percent: 1 of 3 gives 33 and
        // 2 of 3 gives 66, so the value is cut down, not rounded.
        assertTrue(out.contains("success: 执行开始。\n> progress\nprogress: progressbarap 0\nexecutioninfo = 正在初始化。\n"
                + "> progress\nprogress: progressbarap 33\nexecutioninfo = 冲销完成：1个组织，总共：3个组织\n"
                + "> progress\nprogress: progressbarap 66\nexecutioninfo = 冲销完成：2个组织，总共：3个组织\n"), out);
        // After the bar stops it shows 100, and the success line names the org and the period.
        assertTrue(out.contains("client: progressbarap stop\nprogress: progressbarap 100\nexecutioninfo = 执行成功：总部，2025年12期\n"), out);
        // the rules' rows of the org and its subordinates are gone; the synced rows and another org's stay
        assertTrue(out.contains("> data pa_t2_detail\n{\"id\":8001,\"org\":31,\"period\":212,\"amount\":1000,\"execlogid\":0,\"subexeclogid\":0}\n"
                + "{\"id\":8002,\"org\":32,\"period\":212,\"amount\":500,\"execlogid\":0,\"subexeclogid\":0}\n"
                + "{\"id\":8051,\"org\":34,\"period\":212,\"amount\":40,\"execlogid\":505,\"subexeclogid\":606}\n> click close\n"), out);
        assertTrue(out.contains("executioninfo = \nhidden: daterange, detailfp\n"), out);
        // The log list opens with the run's system, model, period and org, and with empty range
        // dates.
        assertTrue(out.contains("opened: list pa_executionlog analysis_system=1 analysis_model=11 startperiod=212 range_startdate= range_enddate= org_field=31\n"), out);
        // Four log rows match these four filters.
        assertTrue(out.contains("filters: analysis_system.id=1 analysis_model.id=11 startperiod.id=212 org_field.id=31\nrows: 4\n"), out);
        // (?s) lets .* span lines, so the log row may sit anywhere in the output, and \[\d+\]
        // accepts any row id.
        assertTrue(out.matches("(?s).*\\[\\d+\\] analysis_system = 利润分析体系 \\(1\\), analysis_model = 收入模型 \\(11\\), org_field = 总部 \\(31\\), "
                + "itemclasstypefield = bd_period, startperiod = 2025年12期 \\(212\\), range_startdate = , range_enddate = , "
                + "execution_mode = 1, execution_type = 1, execution_status = 2,.*"), out);
    }
}
