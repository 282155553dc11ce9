/*
 * Plays the share-sender script and checks the sender rows. The value picker follows the dimension
 * type, names and ids are stored per type, and condition C clears and disables the value.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareSendEntryPluginTest {

    @Test
    void valuePickerFollowsTheDimensionTypeAndAConditionWithoutValuesClearsTheRow() throws IOException {
        String out = Scripts.play("share-sender.txt");

        // For an account under condition A, names are comma-joined in dimensionvalue and ids are
        // kept in the dimensiontext map, in the order 52 then 51, while dimensionid stays blank.
        assertTrue(out.contains("  [0] senddimension = 科目 (22), combofield = A, dimensionvalue = 主营业务收入,其他业务收入, dimensionid = , "
                + "dimensiontext = {52:\"其他业务收入\",51:\"主营业务收入\"}"), out);
        assertTrue(out.contains("  [1] senddimension = 客户等级 (23), combofield = A, dimensionvalue = 一级客户,"), out);
        assertTrue(out.contains("  [2] senddimension = 客户名称 (25), combofield = A, dimensionvalue = 华为,小米,"), out);
        // For the enum channel, the code off goes into dimensionid.
        assertTrue(out.contains("  [3] senddimension = 渠道 (24), combofield = A, dimensionvalue = 线下, dimensionid = off,"), out);
        // Switching row 0 to condition C blanks all its value fields, and its value cell is then
        // disabled.
        assertTrue(out.contains("  [0] senddimension = 科目 (22), combofield = C, dimensionvalue = , dimensionid = , dimensiontext = , dimensiontext_tag = ,"), out);
        assertTrue(out.contains("disabled: sendentryentity[0].dimensionvalue\n"), out);
    }
}
