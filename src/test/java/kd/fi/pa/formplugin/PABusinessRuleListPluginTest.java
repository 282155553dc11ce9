/*
 * Plays the business rule list script: a new rule takes the current org, and rows show their start
 * and end periods. Manual execution opens the execute page only for a single rule that is enabled
 * and audited.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PABusinessRuleListPluginTest {

    @Test
    void newRuleTakesTheCurrentOrgRowsShowTheirPeriodsAndOnlyAnEnabledAuditedRuleExecutes() throws IOException {
        String out = Scripts.play("rule-list.txt");

        // Modify with nothing selected gives the tip and opens nothing.
        assertTrue(out.contains("> op modify\ntip: 请选择要执行的数据。\n"), out);
        assertTrue(out.contains("createorg = 总部 (31)\nuseorg = 总部 (31)\norg = 总部 (31)\n"), out);
        assertTrue(out.contains("startperiod = 2026年1期 (201), endperiod = 2026年3期 (203)"), out);
        assertTrue(out.contains("> op manualexecute\ntip: 请选择一条数据。\n"), out);
        // Rule 302 fails the enabled-and-audited check.
        assertTrue(out.contains("> select 302\n> op manualexecute\ntip: 仅启用状态为可用且数据状态为已审核的数据可以手工执行。\n"), out);
        // Rule 301 opens the execute page with business_plan empty and its own id in
        // business_rule.
        assertTrue(out.contains("opened: pa_businessexecute analysis_system=1 analysis_model=11 org_field=31 business_plan= business_rule=301\n"), out);
        // a model whose period dimension, of the period type, has its own period entity: the periods come from that entity
        assertTrue(out.contains("periodbasetype = pa_analysisperiod, startperiod = 2026上半年 (211), endperiod = 2026上半年 (211)"), out);
    }
}
