/*
 * Plays scripts against the data adjustment bill: opening with defaults, refusing bills that no
 * longer fit their model, asking before header changes clear the rows, and the checks of save,
 * submit and unaudit.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PADataAdjustFormPluginTest {

    @Test
    void opensWithDefaultsRefusesBrokenBillsAndChecksBeforeRowsAgain() throws IOException {
        String out = Scripts.play("adjust-open.txt");

        // A new bill takes the system, model, org, period entity and period 212.
        assertTrue(out.contains("analysissystem = 利润分析体系 (1)\nanalysismodel = 收入模型 (11)\ncreateorg = 总部 (31)\n"
                + "periodbasetype = bd_period\nperiod = 2026年12期 (212)\n"), out);
        // The grade column of the adjust grid is edited by name.
        assertTrue(out.contains("{\"dataIndex\":\"grade\",\"editor\":{\"dsp\":\"name\""), out);
        // Bill 902, whose dimensions or measures differ from the model, is cancelled on open with
        // a tip that it can only be deleted.
        assertTrue(out.contains("> open pa_dataadjust pk=902\ncancelled: pa_dataadjust 该调整单维度或度量与分析模型不一致，仅可删除。\n"), out);
        // Bill 903, whose model has no data table, is cancelled the same way.
        assertTrue(out.contains("> open pa_dataadjust pk=903\ncancelled: pa_dataadjust 调整单对应分析模型的数据表不存在，仅可删除。\n"), out);
        assertTrue(out.contains("channel = off, amount = 200, remark = , valid = 有效\n"), out);
        // Each row is marked valid or not; the row with amount 90 is marked invalid.
        assertTrue(out.contains("channel = off, amount = 90, remark = , valid = 失效\n"), out);
        // a bill saved before the status column takes the id of the row it matches, so that row is not offered again
        assertTrue(out.contains("  [1] pid = 7000000003, adjustseq = , adjustdatastate = 调整后"), out);
        // The source rows load 50 to a page, starting from row 0.
        assertTrue(out.contains("sourcedataentry: 2 rows (from row 0 of 2, 50 a page)\n"), out);
    }

    @Test
    void headerChangesWithRowsAskFirst() throws IOException {
        String out = Scripts.play("adjust-header.txt");

        assertTrue(out.contains("f7: analysismodel 4 rows\n  收入模型 (11)\n  未建表模型 (12)\n  旧表模型 (13)\n  半年模型 (15)\n"), out);
        // Answering no keeps the model; the later period change is confirmed with yes.
        assertTrue(out.contains("> set analysismodel 15\nconfirm: 切换分析体系或分析模型会清空调整表信息，是否继续？\n> no\n> set period 211\n"
                + "confirm: 切换期间会清空调整表信息，是否继续？\n> yes\n"), out);
        assertTrue(out.contains("form: pa_dataadjust_show\nadjusttreeentry: 0 rows\n"), out);
        // The confirmed model 15 clears periodbasetype and period.
        assertTrue(out.contains("analysismodel = 半年模型 (15)\ncreateorg = 总部 (31)\nperiodbasetype = \nperiod = \n"), out);
        // The grid of model 15 gets an aperiod column.
        assertTrue(out.contains("{\"dataIndex\":\"aperiod\""), out);
    }

    @Test
    void saveSubmitAndUnauditCheckTheBill() throws IOException {
        String out = Scripts.play("adjust-checks.txt");

        assertTrue(out.contains("> op save\ntip: 调整表不能为空。\n"), out);
        // Rows never adjusted are listed by their sequence numbers and refused.
        assertTrue(out.contains("> op save\ntip: 序号 1、2 行的数据还未调整过。\n"), out);
        assertTrue(out.contains("> op save\nerror: 序号 1 行的数据在分析模型的导入数据列表中已删除，请删除此数据后重新保存或提交。\n"), out);
        // Submit asks first when other bills are in progress or audited but not yet adjusted, and
        // goes on after yes.
        assertTrue(out.contains("> op submit\nconfirm: 已经有在途或已审核但未调整实际数的调整单，是否继续？\n> yes\nsuccess: 提交成功\n"), out);
        // Only bills not adjusted, or failed in adjustment, can be unaudited.
        assertTrue(out.contains("> op unaudit\nerror: 仅支持反审核未调整或调整失败的单据。\n"), out);
        // a row chosen in a second selection is checked as well
        assertTrue(out.contains("> op save\nerror: 序号 2 行的数据在分析模型的导入数据列表中已删除，请删除此数据后重新保存或提交。\n"), out);
    }
}
