/*
 * Plays the sumquery-tree script and checks the sum-query report's account tree, the row count the
 * report shows for each clicked node, and the tree search that focuses and clicks matching nodes.
 */
package kd.fi.pa.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class SumQueryReportTreeDataPluginTest {

    @Test
    void treeHoldsTheChosenAccountsWithTheirFamilyAndANodeShowsItsSubtree() throws IOException {
        String out = Scripts.play("sumquery-tree.txt");

        // 61 with its parent 60, 70 with its child 71; not 62 nor the account outside the rule's account filter
        assertTrue(out.contains("client: reporttreeap setNodes [{\"id\":\"-1\",\"text\":\"会计科目\",\"children\":[{\"id\":\"70\",\"text\":\"管理费用\","
                + "\"children\":[{\"id\":\"71\",\"text\":\"办公费\"}]},{\"id\":\"60\",\"text\":\"销售费用\",\"children\":[{\"id\":\"61\",\"text\":\"广告费\"}]}]}]\n"
                + "report: 5 rows (node -1)\n"), out);
        // The two expected rows fit after = before − sent + received: 300.00 − 300.00 + 0.00 =
        // 0.00 for one org and 0.00 − 0.00 + 300.00 = 300.00 for the other.
        assertTrue(out.contains("> node reporttreeap 70\nreport: 2 rows (node 70)\n  组织 | 科目 | 分摊前数据 | 发送数据 | 接收数据 | 分摊后数据\n"
                + "  总部 | 管理费用 | 300.00 | 300.00 | 0.00 | 0.00\n  华东 | 管理费用 | 0.00 | 0.00 | 300.00 | 300.00\n"), out);
        // Clicking the root -1 again gives back all 5 rows.
        assertTrue(out.contains("> node reporttreeap -1\nreport: 5 rows (node -1)\n"), out);
        // the search moves to the next match, then wraps to the first
        assertTrue(out.contains("client: reporttreeap focusNode 70\nclient: reporttreeap treeNodeClick 70\nreport: 2 rows (node 70)\n"), out);
        assertTrue(out.contains("client: reporttreeap focusNode 60\nclient: reporttreeap treeNodeClick 60\nreport: 3 rows (node 60)\n"), out);
        // Searching from where focusNode 60 appears finds a later focusNode 70, which is what
        // shows the search wrapped; a plain contains would also match the first focus on 70.
        assertTrue(out.indexOf("focusNode 70", out.indexOf("focusNode 60")) > 0, out);
        // endsWith pins these as the script's last lines: a term with no match gives a tip, and so
        // does an empty term.
        assertTrue(out.endsWith("> search searchap 差旅\ntip: 已完成搜索，有没找到搜索项。\n> search searchap\ntip: 搜索内容不能为空。\n"), out);
    }
}
