/*
 * Plays two scripts against the source-data selection and adjustment rows of an adjustment form
 * and checks the returned transcript. In that transcript, a line starting with "> " is followed by
 * the form's reply. The first test narrows the grid of source rows with the advanced select, the
 * filter grid and a grade picker. Confirming then copies the chosen row into adjusttreeentry. The
 * second test adds, modifies, replaces and deletes adjustment rows. It checks the validation tips,
 * the per-cell colours and the final tree with its locked columns.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PASelectSourceDataFormPluginTest {

    @Test
    void choosesTheModelsRowsOfTheBillsOrgAndPeriodNotChosenYet() throws IOException {
        // Each assertTrue passes out as its message, so a failing check prints the whole
        // transcript.
        String out = Scripts.play("adjust-select.txt");

        // The advanced select answers only with a tip to choose a period first, so the period must
        // be set before any source rows are offered.
        assertTrue(out.contains("> item advcontoolbarap advsel\ntip: 请先选择期间。\n"), out);
        // The row count narrows from 3 here to 2 after the grade filter, then to 1 row of grade
        // 72. The paging text stays "from row 0" with 50 rows a page.
        assertTrue(out.contains("sourcedataentry: 3 rows (from row 0 of 3, 50 a page)\n"), out);
        // The filter grid's columns start with acct.number, so the account is filterable there.
        assertTrue(out.contains("filtergridap columns: acct.number "), out);
        // The grade picker offers two grades, 71 and 72, and picking 72 is what leaves the single
        // row checked below.
        assertTrue(out.contains("f7: grade.name 2 rows\n  一级客户 (71)\n  二级客户 (72)\n"), out);
        assertTrue(out.contains("sourcedataentry: 2 rows (from row 0 of 2, 50 a page)\n"), out);
        // Confirming with no source row chosen is refused with a tip rather than an empty copy.
        assertTrue(out.contains("> click btnok\ntip: 请选择源数据。\n"), out);
        // setCellStyle names each cell as rowIndex.column=colour, and rows copied in as
        // before-adjustment rows get a gray status cell.
        assertTrue(out.contains("client: adjusttreeentry setCellStyle 0.adjustdatastate=gray, 1.adjustdatastate=gray\n"), out);
        // The copied row carries pid 0, sequence 2 and the status 调整前 (before adjustment),
        // together with its org.
        assertTrue(out.contains("  [1] pid = 0, adjustseq = 2, adjustdatastate = 调整前, org = 总部 (31)"), out);
        assertTrue(out.contains("sourcedataentry: 1 rows (from row 0 of 1, 50 a page)\n  [0] org = 总部 (31), org_id = 31, period = 2026年12期 (212), "
                + "period_id = 212, acct = 主营业务收入 (51), acct_id = 51, grade = 二级客户 (72)"), out);
    }

    @Test
    void addsModifiesReplacesAndDeletesRows() throws IOException {
        String out = Scripts.play("adjust-rows.txt");

        // The valid column is disabled for the whole entry, while org and period are disabled only
        // for row 0, as the [0] index shows.
        assertTrue(out.contains("disabled: adjustresultentry.valid, adjustresultentry[0].org, adjustresultentry[0].period\n"), out);
        // A row missing both account and summary is reported in one tip that names both fields.
        assertTrue(out.contains("> click btnok\ntip: 请按要求填写\"科目\"、\"摘要\"。\n"), out);
        // The third row gets a red status cell while the two copied rows stay gray.
        assertTrue(out.contains("setCellStyle 0.adjustdatastate=gray, 1.adjustdatastate=gray, 2.adjustdatastate=red\n"), out);
        // the changed row deleted, the unchanged one left is no change
        assertTrue(out.contains("> op deleteentry\n> click btnok\ntip: 数据未做修改，请先修改。\n"), out);
        // Orange marks rows 1 and 2 as modified, and red marks their changed cells: only remark on
        // row 1, but acct, amount and remark on row 2.
        assertTrue(out.contains("setCellStyle 0.adjustdatastate=gray, 1.adjustdatastate=orange, 1.remark=red, 2.adjustdatastate=orange, "
                + "2.acct=red, 2.amount=red, 2.remark=red, 3.adjustdatastate=gray, 4.adjustdatastate=red\n"), out);
        // after-rows made by modify have a blank status
        assertTrue(out.contains("  [2] pid = 7000000001, adjustseq = , adjustdatastate = 调整后, org = 总部 (31), org_id = 31, period = 2026年12期 (212), "
                + "period_id = 212, acct = 其他业务收入 (52), acct_id = 52, grade = 一级客户 (71), grade_id = 71, channel = on, amount = 30, remark = 拆分, valid =  \n"), out);
        // Replace needs exactly one source row selected, otherwise it tips.
        assertTrue(out.contains("> item advcontoolbarap advrep\ntip: 请单选一行需要替换的源数据。\n"), out);
        // The replacing row appears at index 3 as a before-adjustment row with amount 300.
        assertTrue(out.contains("  [3] pid = 0, adjustseq = 2, adjustdatastate = 调整前, org = 总部 (31), org_id = 31, period = 2026年12期 (212), "
                + "period_id = 212, acct = 其他业务收入 (52), acct_id = 52, grade = 一级客户 (71), grade_id = 71, channel = on, amount = 300"), out);
        // endsWith fixes the final tree at 2 rows: a valid before-adjustment row and a 新增 (added)
        // row of grade 72 with a blank valid. After these rows, status, sequence, id, org, period
        // and valid are disabled for every row.
        assertTrue(out.endsWith("adjusttreeentry: 2 rows\n  [0] pid = 0, adjustseq = 1, adjustdatastate = 调整前, org = 总部 (31), org_id = 31, "
                + "period = 2026年12期 (212), period_id = 212, acct = 其他业务收入 (52), acct_id = 52, grade = 一级客户 (71), grade_id = 71, channel = on, "
                + "amount = 300, remark = , valid = 有效\n  [1] pid = 0, adjustseq = 2, adjustdatastate = 新增, org = 总部 (31), org_id = 31, "
                + "period = 2026年12期 (212), period_id = 212, acct = 其他业务收入 (52), acct_id = 52, grade = 二级客户 (72), grade_id = 72, channel = off, "
                + "amount = 55, remark = 新增行, valid = \ndisabled: adjusttreeentry.adjustdatastate, adjusttreeentry.adjustseq, adjusttreeentry.id, "
                + "adjusttreeentry.org, adjusttreeentry.period, adjusttreeentry.valid\n"), out);
    }
}
