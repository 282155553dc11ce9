/*
 * Plays scripts against the business rule form: header defaults and period checks, step rows whose
 * derivation or share rules are saved when the row changes, the account filter, saving and
 * submitting, and the removal of step rules left behind. Each step opens its derivation rule
 * (pa_derivationrule) or share rule (pa_sharerulenew) in a child form. The checks read the child
 * form's messages next to the rule's own.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PABusinessRuleFormPluginTest {

    /**
     * The single blank step a rule starts with, or returns to once its step fields are cleared;
     * two tests below use it as expected text.
     */
    private static final String EMPTY_STEP = "stepentry: 1 rows\n  [0] executeseq = 执行顺序：01, cardstepname = , cardhandletype = , cardderivationmodel = , "
            + "cardsharemodel = , derivationview = 推导, shareview = 分摊, copystatus = false, newadded = false\n";

    @Test
    void headerTakesItsDefaultsChecksThePeriodsAndConfirmsAModelChange() throws IOException {
        String out = Scripts.play("rule-header.txt");

        // A new rule takes the model, the current org as create, use and org, and the model's
        // period entity bd_period.
        assertTrue(out.contains("analysismodel = 收入模型 (11)\ncreateorg = 总部 (31)\nuseorg = 总部 (31)\norg = 总部 (31)\nperiodbasetype = bd_period\n"), out);
        // An end period before the start period is refused with this tip.
        assertTrue(out.contains("tip: 结束期间必须大于等于起始期间。\n> show\n"), out);
        assertTrue(out.contains("startperiod = 2026年1期 (201)\nendperiod = 2026年1期 (201)\n"), out);
        // the periods of a model's own period entity are checked in that entity
        assertTrue(out.contains("> set startperiod 212\ntip: 结束期间必须大于等于起始期间。\n"), out);
        // A model with its own period entity switches periodbasetype to pa_analysisperiod and
        // fills both periods from it.
        assertTrue(out.contains("periodbasetype = pa_analysisperiod\nstartperiod = 2026上半年 (211)\nendperiod = 2026上半年 (211)\n"), out);
        // Answering no to the model-change confirmation keeps model 11.
        assertTrue(out.contains("> no\n> show\nform: pa_businessrule\nnumber = \nname = \nenable = 1\nstatus = A\nanalysissystem = 利润分析体系 (1)\n"
                + "analysismodel = 收入模型 (11)\n"), out);
        // Once the change is confirmed, the header of model 12 shows both periods empty.
        assertTrue(out.contains("analysismodel = 半年模型 (12)\ncreateorg = 总部 (31)\nuseorg = 总部 (31)\norg = 总部 (31)\nperiodbasetype = pa_analysisperiod\n"
                + "startperiod = \nendperiod = \n"), out);
        // The step fields come back empty along with the model fields, leaving one blank step.
        assertTrue(out.contains("sharemodel = \n" + EMPTY_STEP + "hidden: accfilterclick,"), out);
    }

    @Test
    void stepRulesAreSavedOnARowChangeAndStepsMoveAndDelete() throws IOException {
        String out = Scripts.play("rule-steps.txt");

        // Switching rows saves the open step rule first; a missing number makes that save fail,
        // the failure is reported with the step's sequence 01, and the child form closes.
        assertTrue(out.contains("> row stepentry 1\nerror: 请填写“number”。\ntip: 执行顺序为01的步骤保存失败：请填写“number”。\nclosed: pa_derivationrule\n"), out);
        // Handle type B opens a share rule with the rule's system and model.
        assertTrue(out.contains("> set handletype B\nopened: pa_sharerulenew analysissystem=1 analysismodel=11"), out);
        assertTrue(out.contains("success: 执行顺序为01的步骤保存成功。\n"), out);
        // the step of a rule not saved yet reopens the rule its row switch saved
        assertTrue(out.contains("form: pa_derivationrule\nid = 100012\nnumber = D9\n"), out);
        assertTrue(out.contains("  [0] executeseq = 执行顺序：01, cardstepname = , cardhandletype = B, cardderivationmodel = , cardsharemodel = , "
                + "derivationview = 推导, shareview = 分摊, copystatus = false, newadded = false\n"
                + "  [1] executeseq = 执行顺序：02, cardstepname = , cardhandletype = A, cardderivationmodel =  (1000"), out);
        // Each row hides the view link that does not match its handle type: row 0, of type B,
        // hides derivation, and row 1, of type A, hides share.
        assertTrue(out.contains("hidden: derivationmodel, sharemodel, stepentry[0].derivationview, stepentry[1].shareview\n"), out);
        // Moving the last step down is refused, and deleting a step asks for confirmation first.
        assertTrue(out.contains("> click vectorapmovedown\ntip: 所选步骤已是最后执行的步骤。\n> op deleteentry\nconfirm: 是否确认删除选中的执行步骤？\n"), out);
        // The last remaining step cannot be deleted.
        assertTrue(out.endsWith("> op deleteentry\ntip: 执行步骤至少有一项。\n"), out);
    }

    @Test
    void accountFilterKeepsTheConditionAndItsText() throws IOException {
        String out = Scripts.play("rule-filter.txt");

        // The account filter opens the expression form on table pa_t1 with model 11 and an empty
        // condition.
        assertTrue(out.contains("opened: pa_expression customParamFilterForm=pa_t1 customParamConditionJson= analysismodel=11 "
                + "PROXY_CLASS=kd.fi.pa.formplugin.verification.PaAllocationProxy\n"), out);
        // The chosen condition is kept as JSON in the tag, holding both its filter text and its
        // rows.
        assertTrue(out.contains("accountfilter_tag = {\"filter\":\"acct.number IN ('6001', 'M01')\",\"filterRow\":[{\"compareType\":\"19\""), out);
        // The visible field shows the filter text alone.
        assertTrue(out.contains("accfilterclick = acct.number IN ('6001', 'M01')\n"), out);
        // After accfilterclick is set to -, both the tag and the visible text are empty, as the
        // end of the output shows.
        assertTrue(out.contains("> set accfilterclick -\n> show\nform: pa_businessrule\nnumber = \nname = \nenable = 1\nstatus = A\n"), out);
        assertTrue(out.endsWith("accountfilter_tag = \naccfilterclick = \nstepname = \nhandletype = \nderivationmodel = \nsharemodel = \n" + EMPTY_STEP
                + "hidden: derivationmodel, sharemodel, stepdetailflex, stepentry[0].derivationview, stepentry[0].shareview\nmust input: endperiod, startperiod\n"), out);
    }

    @Test
    void saveChecksTheStepsAndTheAccountFilterAndSubmitAsksAboutEmptySenders() throws IOException {
        String out = Scripts.play("rule-save.txt");

        // Saving with an incomplete step is refused.
        assertTrue(out.contains("> op save\ntip: 请完善执行步骤信息。\n"), out);
        // An account filter that matches no account is refused on save.
        assertTrue(out.contains("> op save\ntip: 当前条件匹配不到对应科目，请修改\"科目过滤条件\"。\n"), out);
        // Submitting a rule whose step 衍生客户 has no sender condition asks first; after yes, the
        // rule, its step and the submission all succeed.
        assertTrue(out.contains("confirm: 以下步骤未配置发送方条件，将适用于执行期间和组织的所有数据，是否确认提交？步骤：衍生客户\n> yes\n"
                + "success: 保存成功\nsuccess: 执行顺序为01的步骤保存成功。\nsuccess: 提交成功\n"), out);
        // Once submitted, the rule's status is B.
        assertTrue(out.contains("\"status\":\"B\""), out);
        assertTrue(out.contains("hidden: derivationmodel, sharemodel, stepentry[0].shareview, stepopflex\n"), out);
        assertTrue(out.contains("hidden: derivationmodel, sharemodel, stepentry[0].shareview\nmust input: endperiod, startperiod\n> set name"), out);
        // saved once, the rule is in edit status: its step reopens its stored rule, which saves again
        assertTrue(out.contains("> op save\nsuccess: 保存成功\nsuccess: 执行顺序为01的步骤保存成功。\nsuccess: 保存成功\nclosed: pa_derivationrule\n"), out);
    }

    @Test
    void abandonedStepRulesAreDeletedOnSaveAndOnClose() throws IOException {
        String out = Scripts.play("rule-abandon.txt");

        // The abandoned derivation rule D9 is gone from the stored data.
        assertFalse(out.contains("\"number\":\"D9\""), out);
        assertTrue(out.contains("> close\nclosed: pa_businessrule\n> data pa_sharerulenew\n"), out);
        assertTrue(out.contains("\"number\":\"F8\""), out);
        // In the last dump the share rule F8 is gone, while F9 remains.
        assertFalse(out.substring(out.lastIndexOf("> data pa_sharerulenew")).contains("\"number\":\"F8\""), out);
        assertTrue(out.substring(out.lastIndexOf("> data pa_sharerulenew")).contains("\"number\":\"F9\""), out);
    }
}
