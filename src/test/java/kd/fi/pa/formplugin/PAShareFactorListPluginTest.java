/*
 * Plays the factor list script and checks how the list's system and model filters feed new
 * factors. It then checks which delete and disable requests are refused or confirmed. Delete
 * refuses enabled or referenced factors, asks a general confirmation, and asks a specific one when
 * the factor already has values.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareFactorListPluginTest {

    @Test
    void listFiltersByModelAndChecksDisableAndDelete() throws IOException {
        String out = Scripts.play("factor-list.txt");

        // the system of the name filter checks the model of the id filter
        assertTrue(out.contains("> op new\nopened: pa_sharefactor analysis_system=2 analysis_model=14\n"), out);
        // The name filters list three systems and two models, but the applied filters use ids,
        // system 1 and model 11, giving 4 rows.
        assertTrue(out.contains("filter analysis_system.name (1 利润分析体系, 2 成本分析体系, 3 新建体系)\n"
                + "filter analysis_model.name (11 收入模型, 12 成本模型)\nfilters: analysis_system.id=1 analysis_model.id=11\nrows: 4\n"), out);
        assertTrue(out.contains("f7: analysis_model.id 2 rows\n  收入模型 (11)\n  成本模型 (12)\n"), out);
        // Delete is refused for enabled rows, then for the referenced F5, before any confirmation.
        assertTrue(out.contains("> op delete\ntip: 启用状态的数据不允许删除，请重新选择。\n"), out);
        assertTrue(out.contains("> op delete\ntip: 编号[F5]被引用不允许删除，请重新选择。\n"), out);
        assertTrue(out.contains("> op delete\nconfirm: 数据删除后无法恢复，是否继续删除？\n> no\n> select 902\n"), out);
        // Confirming the delete of F2, which has values, removes one row, so the same filters now
        // give 3 rows instead of 4.
        assertTrue(out.contains("> op delete\nconfirm: 编号[F2]分摊因子已维护因子值，是否继续删除？\n> yes\nsuccess: 成功删除1条数据。\n"
                + "filters: analysis_system.id=1 analysis_model.id=11\nrows: 3\n  [901]"), out);
        // Disable is refused for the referenced F4, and a new factor then opens with the currently
        // filtered model 12.
        assertTrue(out.contains("> op disable\ntip: 编号[F4]被引用不允许禁用，请重新选择。\n> op new\n"
                + "opened: pa_sharefactor analysis_system=1 analysis_model=12\n"), out);
    }
}
