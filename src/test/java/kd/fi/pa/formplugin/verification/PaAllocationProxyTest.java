/*
 * Plays condition-allocation and checks the allocation condition editor: the account columns with
 * their compare types, the filter it starts with, an F7 on acct.number, a tip on OK, and the
 * filter it returns.
 */
package kd.fi.pa.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PaAllocationProxyTest {

    @Test
    void offersTheAccountColumnsAndReturnsTheCondition() throws IOException {
        String out = Scripts.play("condition-allocation.txt");

        assertTrue(out.contains("ffiltergrid columns: acct.number (= <> like start end in notin isnull notnull), "
                + "acct.name (= <> like start end in notin isnull notnull), acct.dc (= <> like start end in notin isnull notnull)\n"
                + "ffiltergrid filter: acct.name LIKE '%收入%'\nhidden: tabpageap_expression\n"), out);
        assertTrue(out.contains("f7: acct.number 2 rows\n  主营业务收入 (51)\n  其他业务收入 (52)\n"), out);
        assertTrue(out.contains("> click btnok\ntip: 请填写有效的取值条件。\n"), out);
        // Only the start of the first filter row is matched, so the rest of the returned JSON may
        // vary.
        assertTrue(out.contains("closed: pa_expression\nreturned: {\"filter\":\"acct.number IN ('6001', '6051') AND acct.dc = '1'\","
                + "\"filterRow\":[{\"compareType\":\"19\",\"fieldName\":\"acct.number\""), out);
    }
}
