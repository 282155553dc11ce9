/*
 * Plays the plan-summary script and checks that a rule step's summary switch is kept and shown
 * again. Step 402 first shows issummary = false, the flags are then held as a JSON map from step
 * id to boolean in rulesummaryswitchdata_tag, and the transcript ends with 402 shown as true.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PARuleSummarySwitchFormPluginTest {

    @Test
    void planKeepsTheStepFlagsAndShowsThemAgain() throws IOException {
        String out = Scripts.play("plan-summary.txt");

        assertTrue(out.contains("  [1] businessrule = 收入分摊 (301), stepid = 402, stepname = 分摊到客户, handletype = B, issummary = false, rowenable = true\n"), out);
        assertTrue(out.contains("rulesummaryswitchdata_tag = {\"401\":false,\"402\":true,\"403\":false}\n"), out);
        // endsWith makes this the final output, and row 2 (step 403) still showing false confirms
        // that only step 402 changed.
        assertTrue(out.endsWith("  [1] businessrule = 收入分摊 (301), stepid = 402, stepname = 分摊到客户, handletype = B, issummary = true, rowenable = true\n"
                + "  [2] businessrule = 费用分摊 (302), stepid = 403, stepname = 分摊费用, handletype = B, issummary = false, rowenable = true\n"), out);
    }
}
