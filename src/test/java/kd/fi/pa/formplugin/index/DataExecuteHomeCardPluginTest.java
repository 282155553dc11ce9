/*
 * Plays the home-card script and checks the card's default system, model, orgs and period, its
 * counters and pie charts, and the task-log lists its panels open.
 */
package kd.fi.pa.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class DataExecuteHomeCardPluginTest {

    @Test
    void cardCountsTheUsersDefaultsAndOpensTheSyncLogs() throws IOException {
        String out = Scripts.play("home-card.txt");

        // the data file's periods all began before today: the last one is the current one
        assertTrue(out.contains("anasystem = 利润分析体系 (1)\nanamodel = 收入模型 (11)\norg = 总部 (31), 华东 (32), 华南 (33), 西北 (34)\n"
                + "period_type = bd_period\nperiod = 2025年12期 (212)\n"), out);
        // The counters and both pie charts read the data file's logs: 3 successful and 1 failed
        // sync, and 7 successful and 1 failed rule run.
        assertTrue(out.contains("label unaudit = 2\n"), out);
        assertTrue(out.contains("label failadjust = 1\n"), out);
        assertTrue(out.contains("client: datasync_piechart setData 数据获取: 成功=3, 失败=1\n"), out);
        assertTrue(out.contains("client: ruleexecute_piechart setData 规则执行: 成功=7, 失败=1\n"), out);
        assertTrue(out.contains("label ruleexecute_success = 7\n"), out);
        assertTrue(out.contains("hidden: default_panel\n"), out);
        assertTrue(out.contains("> click datasyc_success_panel\nopened: list pa_tasklog\nfilters: \nrows: 3\n"), out);
        // The fail panel's list holds the single failed task, row 1004.
        assertTrue(out.contains("> click datasyc_fail_panel\nopened: list pa_tasklog\nfilters: \nrows: 1\n  [1004] number = T4,"), out);
        // With model 17, the period type becomes pa_analysisperiod and the period becomes 221,
        // while all four orgs stay.
        assertTrue(out.contains("anamodel = 半年模型 (17)\norg = 总部 (31), 华东 (32), 华南 (33), 西北 (34)\nperiod_type = pa_analysisperiod\n"
                + "period = 2025下半年 (221)\n"), out);
    }
}
