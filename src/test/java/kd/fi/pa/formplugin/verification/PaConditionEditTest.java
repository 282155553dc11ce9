/*
 * Plays condition-host once per test and checks the condition editor. Clicks in the field tree
 * build an expression and its translation, a search rebuilds the tree, and bad input or a bad
 * proxy class shows an error.
 */
package kd.fi.pa.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PaConditionEditTest {

    @Test
    void treeClicksBuildTheExpressionAndTheSearchFiltersTheTree() throws IOException {
        String out = Scripts.play("condition-host.txt");

        assertTrue(out.contains("fexpression = amount>qty\nftranexpr = 金额>数量\n"), out);
        // A search first deletes all nodes, then adds back only the matching field under its
        // parent and the root.
        assertTrue(out.contains("> search searchap 编码\nclient: tv_fields deleteAllNodes\nclient: tv_fields addNode "
                + "{\"id\":\"root\",\"text\":\"字段\",\"children\":[{\"id\":\"acct\",\"text\":\"科目\",\"children\":[{\"id\":\"acct.number\",\"text\":\"科目编码\"}]}]}\n"), out);
        // A term that matches nothing leaves the tree empty and adds only a tip.
        assertTrue(out.contains("> search searchap xyz\nclient: tv_fields deleteAllNodes\ntip: 查无结果。\n"), out);
        // An empty search rebuilds the whole tree, which starts with the amount field.
        assertTrue(out.contains("> search searchap\nclient: tv_fields deleteAllNodes\nclient: tv_fields addNode {\"id\":\"root\",\"text\":\"字段\",\"children\":[{\"id\":\"amount\""), out);
    }

    @Test
    void badExpressionOrProxyClassIsShownAsAnError() throws IOException {
        String out = Scripts.play("condition-host.txt");

        assertTrue(out.contains("> click btnok\nerror: 表达式错误：表达式不完整\n"), out);
        assertTrue(out.contains("> click btnok\nerror: 表达式错误：“)”附近有误\n"), out);
        // The proxy class error is the last line the script prints.
        assertTrue(out.endsWith("error: 参数PROXY_CLASS需为继承IPaConditionEditProxy的代理类全类名\n"), out);
    }
}
