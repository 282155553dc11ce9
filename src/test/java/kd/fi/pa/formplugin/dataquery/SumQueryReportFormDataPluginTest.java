package kd.fi.pa.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class SumQueryReportFormDataPluginTest {

    @Test
    void queryChecksItsFieldsThenShowsEachDimensionBeforeSentReceivedAndAfter() throws IOException {
        String out = Scripts.play("sumquery-report.txt");

        // On open the dimension combo gets no items. The query checks the model first, then the
        // table, rule, org and period, and stops at the first one missing.
        assertTrue(out.contains("> open pa_sumquery\nopened: pa_sumquery\nclient: dimension setComboItems \n> query\nerror: 请选择分析模型。\n"
                + "> f7 analysismodel\nf7: analysismodel 3 rows\n  费用模型 (11)\n  未建表模型 (12)\n  收入模型 (15)\n"), out);
        // a model without a data table tips that alone
        assertTrue(out.contains("> query\nerror: 该模型还没有数据表，请先建表。\n> set analysismodel 11\n"), out);
        // the rules of the model that the orgs of the user's permission create or use
        assertTrue(out.contains("> query\nerror: 请选择业务规则。\n> f7 businessrule\nf7: businessrule 2 rows\n  期间费用分摊 (41)\n  华东费用分摊 (42)\n"), out);
        assertTrue(out.contains("f7: rulestep 2 rows\n  费用跨组织分摊 (91)\n  费用按渠道分摊 (92)\n"), out);
        // the step's first measure and its latest batch
        assertTrue(out.contains("measure = 金额 (81)\norg = \nperiod = \naccount = \nexecnumber = EL-1221\nexeclogid = 502\n"), out);
        // the org the step's sender row picked from the org list, a key of its dimensiontext_tag
        assertTrue(out.contains("> query\nerror: 请选择组织。\n> f7 org\nf7: org 1 rows\n  总部 (31)\n"), out);
        assertTrue(out.contains("> query\nerror: 请选择期间。\n> f7 period\nf7: period 2 rows\n  2025年12期 (212)\n  2026年1期 (213)\n"), out);
        // the batches of the model's system, not of the first system (S0)
        assertTrue(out.contains("rows: 2\n  [502] "), out);
        // Picking another batch closes the execution log list, and the next query uses that batch.
        assertTrue(out.contains("> pick 501\nclosed: pa_executionlog\n> query\n"), out);
        // One sender and no receiver: the whole 999 is sent, nothing is received, so the after
        // column is 0.00.
        assertTrue(out.contains("report: 1 rows (node -1)\n  组织 | 分摊前数据 | 发送数据 | 接收数据 | 分摊后数据\n  总部 | 999.00 | 999.00 | 0.00 | 0.00\n"), out);
        // The total row sums each column, so sent equals received over all orgs: 1100 + 600 =
        // 1700.
        assertTrue(out.contains("report: 3 rows (node -1)\n  组织 | 分摊前数据 | 发送数据 | 接收数据 | 分摊后数据\n"
                + "  总部 | 1700.00 | 1700.00 | 0.00 | 0.00\n  华东 | 0.00 | 0.00 | 1100.00 | 1100.00\n  华南 | 0.00 | 0.00 | 600.00 | 600.00\n"
                + "  合计 | 1700.00 | 1700.00 | 1700.00 | 1700.00\n"), out);
        // the common filter of the filter grid
        assertTrue(out.contains("  总部 | 1300.00 | 1300.00 | 0.00 | 0.00\n  华东 | 0.00 | 0.00 | 900.00 | 900.00\n"), out);
        // a step that shares by channel at a send rate of 50: its receiver dimension, an enum
        assertTrue(out.contains("report: 2 rows (node -1)\n  渠道 | 分摊前数据 | 发送数据 | 接收数据 | 分摊后数据\n"
                + "  线上 | 1000.00 | 500.00 | 300.00 | 800.00\n  线下 | 0.00 | 0.00 | 200.00 | 200.00\n  合计 | 1000.00 | 500.00 | 500.00 | 1000.00\n"), out);
        // A new rule empties the step, measure, org, period and batch, while the account keeps its
        // value.
        assertTrue(out.contains("businessrule = 华东费用分摊 (42)\nrulestep = \nmeasure = \norg = \nperiod = \naccount = 广告费 (61)\nexecnumber = \nexeclogid = \n"), out);
        // A new model refills the dimension combo from its own dimensions and empties every field
        // below it.
        assertTrue(out.contains("client: dimension setComboItems org.name=组织, period.name=期间, acct.name=科目, channel=渠道\n> show\n"
                + "form: pa_sumquery\nanalysismodel = 收入模型 (15)\nbusinessrule = \nrulestep = \nmeasure = \norg = \nperiod = \naccount = \n"), out);
        // The filter grid offers the new model's enum dimension with the text compare types.
        assertTrue(out.endsWith("filtergridap columns: channel (= <> like start end in notin isnull notnull)\n"), out);
    }
}
