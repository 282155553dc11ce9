/*
 * Plays two formula scripts and checks the income and report-item formula editors. In both, the
 * expression, the extra expression and the description must stay in step as tree nodes and buttons
 * are clicked.
 */
package kd.fi.pa.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PaIncomeProxyTest {

    @Test
    void treeAndButtonsKeepTheThreeExpressionsInStep() throws IOException {
        String out = Scripts.play("formula-income.txt");

        assertTrue(out.contains("> click btnok\ntip: 请输入公式表达式。\n"), out);
        // With a bracket left open, the three fields stay parallel: the code 6001, the bracketed
        // [6001] and the account name, while ftranexpr stays empty.
        assertTrue(out.contains("fexpression = 6001+(6051\nftranexpr = \nfextraexpression = [6001]+([6051]\nfdescription = 主营业务收入+(其他业务收入\n"), out);
        assertTrue(out.contains("> click btnok\ntip: 表达式错误。\n"), out);
        // Once the bracket is closed, the returned JSON holds all three forms of the same formula.
        assertTrue(out.contains("returned: {\"fextraexpression\":\"[6001]+([6051])\",\"description\":\"主营业务收入+(其他业务收入)\",\"expression\":\"6001+(6051)\"}\n"), out);
    }

    @Test
    void reportItemsInsertTheirFormulaItemAndOnlyItemsAreFound() throws IOException {
        String out = Scripts.play("formula-reportitem.txt");

        // A search for a class name finds nothing, since only items are found.
        assertTrue(out.contains("> search searchap 收入类\nclient: tv_fields deleteAllNodes\ntip: 查无结果。\n"), out);
        assertTrue(out.contains("returned: {\"fextraexpression\":\"[R01]-[R02]\",\"description\":\"营业收入-营业成本\",\"expression\":\"R01-R02\"}\n"), out);
        // After clr, OK asks for a formula again, so clr empties the expression.
        assertTrue(out.endsWith("> click clr\n> click btnok\ntip: 请输入公式表达式。\n"), out);
    }
}
