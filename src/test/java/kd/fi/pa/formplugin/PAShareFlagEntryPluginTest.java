/*
 * Plays the share-flag script and checks the flag entry of a share rule. The value field is hidden
 * at first and opens an assistant-data list. A text value is refused for a non-text dimension, and
 * no more than five rows may be added.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareFlagEntryPluginTest {

    @Test
    void flagRowsTakeTheirValueByTypeAndAreAtMostFive() throws IOException {
        String out = Scripts.play("share-flag.txt");

        assertTrue(out.contains("hidden: f_valuetext, limitsubflex, receivesubflex\n"), out);
        assertTrue(out.contains("> click f_valuetext\nopened: list bos_assistantdata_detail\n"), out);
        // Typing text is an error when the flag's dimension type is not text.
        assertTrue(out.contains("> set f_valuetext 华为 1\nerror: “记录分摊标识的维度”的维度类型不是文本。\n"), out);
        assertTrue(out.contains("error: 分摊标识设置分录最多可新增5行。\n"), out);
        // A type-1 row keeps the grade's name in f_valuetext and its id 72 in f_value, with no
        // source dimension.
        assertTrue(out.contains("flagentryentity: 5 rows\n  [0] f_targetdim = 客户等级 (23), f_flagtype = 1, f_sourcedim = , f_valuetext = 二级客户, f_value = 72\n"), out);
    }
}
