/*
 * Plays the sync-edit script, once per test, against the data sync parameter form. Each picker
 * needs the field above it: system, then model, then org, then plan. Models needing an upgrade are
 * refused, at most two orgs may be ticked, and save needs a plan or a rule.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PASyncDataParamEditPluginTest {

    @Test
    void pickersFollowTheFieldsAboveAndOfferTheSystemsModelsNewestFirst() throws IOException {
        String out = Scripts.play("sync-edit.txt");

        assertTrue(out.contains("> f7 model\ntip: 请先录入“分析体系”。\nf7: model cancelled\n"), out);
        assertTrue(out.contains("> f7 org\ntip: 请先录入“分析模型”。\nf7: org cancelled\n"), out);
        // The models are listed 12, 13, 11 rather than by id.
        assertTrue(out.contains("f7: model 3 rows\n  旧版模型 (12)\n  日期模型 (13)\n  收入模型 (11)\n"), out);
        assertTrue(out.contains("> f7 businessplan\ntip: 请先录入“组织”。\nf7: businessplan cancelled\n"), out);
        // The org picker first offers two orgs, and later three.
        assertTrue(out.contains("f7: org 2 rows\n  总部 (31)\n  华东 (32)\n"), out);
        assertTrue(out.contains("f7: org 3 rows\n  总部 (31)\n  华东 (32)\n  华南 (33)\n"), out);
    }

    @Test
    void modelsOrgsAndThePlanOrRuleAreChecked() throws IOException {
        String out = Scripts.play("sync-edit.txt");

        // Picking model 12 is refused with a tip to upgrade that model first.
        assertTrue(out.contains("> pick 12\ntip: 该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。\n"), out);
        // Picking model 13 clears org and sets timetype 2.
        assertTrue(out.contains("model = 日期模型 (13)\norg = \ntimetype = 2\n"), out);
        // With timetype 1 a period base data is set, and a rule is chosen while the plan stays
        // empty.
        assertTrue(out.contains("org = 总部 (31), 华东 (32)\ntimetype = 1\nperiodbasedata = 期间 (91)\nbusinessplan = \nbusinessrule = 收入规则 (301)\n"), out);
        // Ticking three orgs is refused, since only two are allowed.
        assertTrue(out.contains("> pick 31 32 33\ntip: 只允许勾选2家组织进行规则执行，请重新选择。\n"), out);
        assertTrue(out.contains("> op save\ntip: 请选择要执行的规则组或业务规则。\n"), out);
        // Picking 501 fills the missing plan or rule, and save then succeeds.
        assertTrue(out.endsWith("> pick 501\n> op save\nsuccess: 保存成功\n"), out);
    }
}
