/*
 * Plays the share-range script and checks the range input dialog. The dialog opens with the
 * clicked value passed as addValue and shown in inputvalue, and the reset item empties it.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareRangeInputFormPluginTest {

    @Test
    void dialogStartsFromTheValueAndResetClearsIt() throws IOException {
        String out = Scripts.play("share-range.txt");

        assertTrue(out.contains("> click dimensionvalue\nopened: pa_sharerangeinput addValue=华为\n> show\nform: pa_sharerangeinput\ninputvalue = 华为\n"), out);
        // endsWith makes the cleared inputvalue the final state of the dialog.
        assertTrue(out.endsWith("> item toolbarap reset\n> show\nform: pa_sharerangeinput\ninputvalue = \n"), out);
    }
}
