/*
 * Plays the business plan list script: the filters by system and model, and the manual execute
 * operation. That operation opens the execute page for a single enabled plan, passing the plan,
 * system, model and organisation.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PABusinessPlanListPluginTest {

    @Test
    void manualExecutionOpensTheExecutePageForOneEnabledPlan() throws IOException {
        String out = Scripts.play("plan-list.txt");

        assertTrue(out.contains("filter analysissystem.name (1 利润分析体系, 2 成本分析体系)\nfilter analysismodel.name (11 收入模型, 12 成本模型)\n"
                + "filters: analysissystem.id=1 analysismodel.id=11\nrows: 2\n  [501] number = P1"), out);
        // No selection and two selections give the same tip; exactly one row is needed.
        assertTrue(out.contains("> op manualexecute\ntip: 请选择一条数据。\n> select 501 502\n> op manualexecute\ntip: 请选择一条数据。\n"), out);
        assertTrue(out.contains("> select 502\n> op manualexecute\ntip: 仅启用状态为可用的数据可以手工执行。\n"), out);
        // Plan 501 opens the execute page once for org 31 and once for org 32, with business_rule
        // left empty.
        assertTrue(out.contains("opened: pa_businessexecute analysis_system=1 analysis_model=11 org_field=31 business_plan=501 business_rule=\n"), out);
        assertTrue(out.contains("opened: pa_businessexecute analysis_system=1 analysis_model=11 org_field=32 business_plan=501 business_rule=\n"), out);
        // With system 2 the useorg filter holds both orgs, 32 and 31.
        assertTrue(out.contains("filter analysismodel.name (14 成本体系模型)\nfilters: analysissystem.id=2 useorg.id=32,31 analysismodel.id=14\nrows: 1\n  [503]"), out);
    }
}
