/*
 * Plays the sync-list script and checks that the list's model filter offers only the models of the
 * filtered system. Enable needs a selected row whose model does not need an upgrade.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PASyncDataParamListPluginTest {

    @Test
    void modelFilterFollowsTheSystemAndEnableNeedsANewVersionModel() throws IOException {
        String out = Scripts.play("sync-list.txt");

        // Without a system filter, the model filter offers no models and no filters apply.
        assertTrue(out.contains("filter model.name ()\nfilters: \n"), out);
        assertTrue(out.contains("> op enable\ntip: 请选择要执行的数据。\n> filter system.id 1\n"), out);
        // Filtering by system 1 lists its four models.
        assertTrue(out.contains("filter model.name (11 收入模型, 12 旧版模型, 13 日期模型, 14 未建表模型)\nfilters: system.id=1\n"), out);
        // Row 802's model needs an upgrade, so enable is refused.
        assertTrue(out.contains("> select 802\n> op enable\ntip: 该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。\n"), out);
        assertTrue(out.contains("  [801] number = X1, name = 收入提取, enable = 1,"), out);
    }
}
