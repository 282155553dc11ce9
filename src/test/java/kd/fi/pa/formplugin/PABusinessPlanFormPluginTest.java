package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PABusinessPlanFormPluginTest {

    @Test
    void newPlanTakesItsDefaultsAndRulesOfItsModel() throws IOException {
        String out = Scripts.play("plan-form.txt");

        assertTrue(out.contains("analysissystem = 利润分析体系 (1)\nanalysismodel = 成本模型 (12)\ncreateorg = 总部 (31)\n"), out);
        assertTrue(out.contains("client: periodbasetype setComboItems bd_period=bd_period\n"), out);
        assertTrue(out.contains("f7: rulenumber 1 rows\n  成本分摊 (303)\n"), out);
        // Answering no to the change confirm leaves the plan's system and model as they were.
        assertTrue(out.contains("> no\n> show\nform: pa_businessplan\nnumber = \nname = \nenable = 1\nanalysissystem = 利润分析体系 (1)\nanalysismodel = 成本模型 (12)\n"), out);
        assertTrue(out.contains("f7: rulenumber 2 rows\n  收入分摊 (301)\n  费用分摊 (302)\n"), out);
        // rulecount follows the number of rule rows, and each row takes the periods of its rule.
        assertTrue(out.contains("rulecount = 2\nrulesummaryswitchdata_tag = \npa_businessplan_rule: 2 rows\n"
                + "  [0] rulenumber = 收入分摊 (301), ruledesc = , startperiod = 2026年1期 (201), endperiod = 2026年3期 (203)\n"
                + "  [1] rulenumber = 费用分摊 (302), ruledesc = , startperiod = 2026年2期 (202), endperiod = 2026年3期 (203)\n"), out);
        // Without a system and a model the rule picker is refused and cancelled.
        assertTrue(out.contains("> f7 rulenumber\ntip: 请先选择分析体系和分析模型。\nf7: rulenumber cancelled\n"), out);
        // opened without an org, the plan takes the user's current org and its rules
        assertTrue(out.endsWith("> f7 rulenumber\nf7: rulenumber 2 rows\n  收入分摊 (301)\n  费用分摊 (302)\n"), out);
    }

    @Test
    void saveIsRefusedForNoRowsARowWithoutRuleOrARepeatedRule() throws IOException {
        // This reads the save part of the same script the previous test plays.
        String out = Scripts.play("plan-form.txt");

        assertTrue(out.contains("> op save\ntip: 业务规则列表不能为空。\n"), out);
        assertTrue(out.contains("> op save\ntip: 规则编号不能为空。\n"), out);
        // Rows are numbered from 1 in the tip, and all rows holding the repeated rule are named.
        assertTrue(out.contains("> op save\ntip: 第[1,2]行规则编号重复，请更改。\n"), out);
        assertTrue(out.contains("> pick 302\n> op save\nsuccess: 保存成功\n"), out);
    }

    @Test
    void rowsMoveUpAndDownWithinTheirBounds() throws IOException {
        String out = Scripts.play("plan-roworder.txt");

        // Moving the first row up or the last row down gives a tip instead of moving it.
        assertTrue(out.contains("> item tbmain uprow\ntip: 所选步骤的执行顺序已是最优先。\n"), out);
        assertTrue(out.contains("  [0] rulenumber = 费用分摊 (302), ruledesc = 再费用, startperiod = 2026年2期 (202), endperiod = 2026年3期 (203)\n"
                + "  [1] rulenumber = 收入分摊 (301)"), out);
        assertTrue(out.endsWith("> item tbmain downrow\ntip: 所选步骤已是最后执行的步骤。\n"), out);
    }
}
