/*
 * Plays input dialog scripts and checks that closing returns the typed lines as value and their
 * comma-joined form as text. A long text is cut and ends with an ellipsis.
 */
package kd.fi.pa.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAInputTextFormPluginTest {

    @Test
    void returnsTheTextAndItsCommaJoinedDescription() throws IOException {
        String out = Scripts.play("inputtext.txt");

        assertTrue(out.contains("text (成本中心) = 北京\\n上海\n"), out);
        assertTrue(out.contains("closed: pa_inputdialog\nreturned: {\"text\":\"北京,上海\",\"value\":\"北京\\n上海\"}\n"), out);
    }

    @Test
    void longDescriptionIsCutAndMarkedWithAnEllipsis() throws IOException {
        String out = Scripts.play("inputtext-long.txt");

        // Here 200 characters are kept before the ellipsis.
        assertTrue(out.contains("\"text\":\"" + "abcdefghij".repeat(20) + "...\""), out);
        assertTrue(out.contains("\"text\":\"" + "a,".repeat(99) + "a\\n...\""), out);
    }
}
