/*
 * Plays condition-verification and checks that the verification condition editor drops the status
 * columns, offers an F7 on grade.number and returns an empty expression along with the filter
 * condition.
 */
package kd.fi.pa.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PaConditionVerificationProxyTest {

    @Test
    void dropsTheStatusColumnsFiltersTheGroupAndReturnsTheCondition() throws IOException {
        String out = Scripts.play("condition-verification.txt");

        assertTrue(out.contains("qty (= <> > >= < <= in notin isnull notnull)\nhidden: tabpageap_expression\n"), out);
        // Matching "operationstatus (" tests for the column entry with its compare types, not just
        // the word.
        assertFalse(out.contains("operationstatus ("), out);
        assertTrue(out.contains("f7: grade.number 2 rows\n  一级客户 (71)\n  二级客户 (72)\n>"), out);
        assertTrue(out.contains("closed: pa_expression\nreturned: {\"expression\":\"\",\"exprTran\":\"\",\"filterCondition\":"
                + "{\"filter\":\"grade.number = 'A' OR customer LIKE '%华%'\""), out);
    }
}
