/*
 * Plays condition-derivation and checks the derivation condition editor: the model's columns with
 * their compare types, an F7 lookup, rejected input, and how the returned rows carry their values.
 */
package kd.fi.pa.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PaDerivationProxyTest {

    @Test
    void columnsComeFromTheModelAndValuesAreCheckedOnOk() throws IOException {
        String out = Scripts.play("condition-derivation.txt");

        // Id columns offer only = and <>. Text columns add like and the null checks, and amount
        // and qty add the range comparisons and in/notin.
        assertTrue(out.contains("ffiltergrid columns: org.id (= <>), org.number (= <> like isnull notnull), org.name (= <> like isnull notnull), "
                + "acct.id (= <>), acct.number (= <> like isnull notnull), acct.name (= <> like isnull notnull), acct.dc (= <> like isnull notnull), "
                + "grade.id (= <>), grade.number (= <> like isnull notnull), grade.name (= <> like isnull notnull), customer (= <> like isnull notnull), "
                + "amount (= <> > >= < <= in notin isnull notnull), qty (= <> > >= < <= in notin isnull notnull)\n"), out);
        assertTrue(out.contains("f7: grade.number 2 rows\n  一级客户 (71)\n  二级客户 (72)\n"), out);
        // Asking for in on customer, which offers no in, is expected to print as an
        // IllegalArgumentException error.
        assertTrue(out.contains("error: java.lang.IllegalArgumentException: the column customer offers no in\n"), out);
        // qty takes whole numbers only, so 2.5 gets a tip on OK.
        assertTrue(out.contains("> click btnok\ntip: qty：“2.5”不是整数。\n"), out);
        // amount's value comes back with two decimals, 5.00.
        assertTrue(out.contains("{\"compareType\":\"12\",\"fieldName\":\"amount\",\"logic\":\"0\",\"value\":[{\"value\":\"5.00\"}]}"), out);
        // a row that takes no value (isnull, notnull) carries one empty value, neither padded nor checked
        assertTrue(out.contains("{\"compareType\":\"18\",\"fieldName\":\"amount\",\"logic\":\"1\",\"value\":[{\"value\":\"\"}]},"
                + "{\"compareType\":\"22\",\"fieldName\":\"qty\",\"logic\":\"1\",\"value\":[{\"value\":\"\"}]}"), out);
    }
}
