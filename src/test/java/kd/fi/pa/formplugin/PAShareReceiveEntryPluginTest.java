/*
 * Plays the share-receiver script and checks that the receiver row's value picker depends on the
 * dimension's type. It also checks how chosen values are split between the display text and the id
 * fields.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareReceiveEntryPluginTest {

    @Test
    void valuePickerFollowsTheDimensionType() throws IOException {
        String out = Scripts.play("share-receiver.txt");

        // An account dimension opens the bd_accountview list as its picker.
        assertTrue(out.contains("opened: list bd_accountview\n"), out);
        // For the account row, names go into receivedimvalue and ids into the receivedimensiontext
        // map such as {52:...}, while receivedimid stays blank.
        assertTrue(out.contains("  [0] receivedimension = 科目 (22), comboreceive = , receivedimvalue = 其他业务收入, receivedimid = , "
                + "receivedimensiontext = {52:\"其他业务收入\"}"), out);
        // For the enum channel row, the codes on and off go into receivedimid beside the display
        // names.
        assertTrue(out.contains("  [1] receivedimension = 渠道 (24), comboreceive = , receivedimvalue = 线上,线下, receivedimid = on,off,"), out);
    }
}
