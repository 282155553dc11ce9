/*
 * Plays the adjustment list scripts: the period filter, new bills, the submit checks, and the
 * adjustment run over audited bills of open periods. The period filter check works out the
 * expected order of periods from today's date with PERIODS, so its expectation moves with the
 * calendar. Every other check reads fixed text.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PADataAdjustListPluginTest {

    /** The model's periods (bd_period of adjust.json): id, first and last day. */
    private static final Map<String, LocalDate[]> PERIODS = Map.of(
            "101", new LocalDate[] {LocalDate.of(2000, 1, 1), LocalDate.of(2000, 1, 31)},
            "201", new LocalDate[] {LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31)},
            "211", new LocalDate[] {LocalDate.of(2026, 11, 1), LocalDate.of(2026, 11, 30)},
            "212", new LocalDate[] {LocalDate.of(2026, 12, 1), LocalDate.of(2026, 12, 31)});

    @Test
    void listShowsPeriodsOffersNewBillsAndChecksSubmit() throws IOException {
        String out = Scripts.play("adjust-list.txt");

        // Captures the list inside the parentheses of the period filter, whose items, such as "212
        // 2026年12期", are separated by ", ".
        Matcher items = Pattern.compile("filter period.name \\((.+)\\)\n").matcher(out);
        assertTrue(items.find(), out);
        List<String> offered = new ArrayList<>();
        for (String item : items.group(1).split(", ")) {
            // The id is the text before the first space.
            offered.add(item.split(" ")[0]);
        }
        // the periods from three months ago to three months on first, each part by id
        LocalDate from = LocalDate.now().minusMonths(3);
        // to is six months after from, which is three months after today.
        LocalDate to = from.plusMonths(6);
        // Map.of gives no fixed key order, so the keys are copied and then sorted.
        List<String> expected = new ArrayList<>(PERIODS.keySet());
        // The key is false for a period lying wholly between from and to and true otherwise, and
        // false sorts first; ties go by id. On 2026-12-15, from is 2026-09-15 and to is
        // 2027-03-15, so 211 and 212 fall inside and the order is 211, 212, 101, 201.
        expected.sort(Comparator.comparing((String id) -> PERIODS.get(id)[0].isBefore(from) || PERIODS.get(id)[1].isAfter(to))
                .thenComparing(id -> id));
        assertEquals(expected, offered);
        // A new bill opens with the list's current system, model, org and period as parameters.
        assertTrue(out.contains("> op new\nopened: pa_dataadjust customParamAnaSysId=1 customParamAnaModelId=11 customParamOrgId=31 customParamPeriodId=212\n"), out);
        assertTrue(out.contains("form: pa_select_sourcedata\nsourcedataentry: 3 rows"), out);
        // Submit names, by number, the bills that no longer fit the model.
        assertTrue(out.contains("> op submit\nmessage: 以下调整单维度或度量与分析模型不一致，仅可删除。 TZ002\n"), out);
        // Submit also names the bills that hold invalid source rows.
        assertTrue(out.contains("> op submit\nmessage: 以下调整单存在源数据失效行，请替换正确的源数据。 TZ001\n"), out);
        assertTrue(out.contains("> op submit\nconfirm: 已经有在途或已审核但未调整实际数的调整单，是否继续？\n> yes\nsuccess: 提交成功\n"), out);
        // bills of a model without a period dimension among others
        assertTrue(out.contains("rows: 2\n  [913] billno = TZ013"), out);
        // A model whose periods come from pa_analysisperiod shows its bill's period from that
        // entity.
        assertTrue(out.contains("  [914] billno = TZ014, billstatus = A, adjuststatus = 1, analysissystem = 利润分析体系 (1), analysismodel = 半年模型 (15), "
                + "createorg = 总部 (31), periodbasetype = pa_analysisperiod, period = 2026下半年 (221)"), out);
    }

    @Test
    void adjustmentRunsAuditedBillsOfOpenPeriodsAndAsksWhenTheirRowsChanged() throws IOException {
        String out = Scripts.play("adjust-run.txt");

        assertTrue(out.contains("> op dataadjust\ntip: 请选择要调整的数据。\n"), out);
        // Selected bills that are not audited are refused.
        assertTrue(out.contains("> op dataadjust\ntip: 仅单据状态为审核通过后可调整，选择的数据中存在非审核通过的数据。\n"), out);
        // A bill of a closed period is refused.
        assertTrue(out.contains("> op dataadjust\ntip: 当前期间处于“关闭”状态，请到【基础设置】-【期间管理】打开数据期间。\n"), out);
        // Bill 912 runs with no message at all, before 907 and 909 are selected.
        assertTrue(out.contains("> select 912\n> op dataadjust\n> select 907 909\n"), out);
        // Results are reported by bill number, with successes and failures listed apart.
        assertTrue(out.contains("success: 执行成功的单据编号：TZ007。\nerror: 执行失败的单据编号：TZ009。\n"), out);
        // TZ008, whose rows changed during adjustment, asks whether to restore them first.
        assertTrue(out.contains("> op dataadjust\nconfirm: TZ008 数据在调整过程中已发生变化，是否恢复后按照调整单进行调整？\n"), out);
        assertTrue(out.contains("> no\nfilters: analysissystem.id=1 analysismodel.id=11 period.id=212\n"), out);
        // After no, TZ008 is listed with status E and adjust status 3.
        assertTrue(out.contains("  [908] billno = TZ008, billstatus = E, adjuststatus = 3,"), out);
        assertTrue(out.contains("> yes\nsuccess: 执行成功的单据编号：TZ015。\n"), out);
        // The original row 7000000001 is kept with del 1 rather than removed.
        assertTrue(out.contains("{\"id\":7000000001,\"org\":31,\"period\":212,\"acct\":51,\"grade\":71,\"channel\":\"on\",\"amount\":100,"
                + "\"profitrate\":0.1,\"collectstatus\":1,\"situationtype\":0,\"del\":1}\n"), out);
        assertTrue(out.contains("{\"id\":9100000071,\"org\":31,\"period\":212,\"acct\":51,\"grade\":71,\"channel\":\"on\",\"amount\":150,"), out);
        assertTrue(out.contains("{\"id\":9100000072,\"org\":31,\"period\":212,\"acct\":52,\"grade\":72,\"channel\":\"off\",\"amount\":66,"), out);
        // The run is recorded as a log with mode 2.
        assertTrue(out.contains("\"execution_mode\":\"2\",\"execution_type\":\"1\",\"execution_status\":\"0\""), out);
        // The audit comes first, and after it TZ010 can be adjusted.
        assertTrue(out.contains("> op audit\nsuccess: 审核成功\n"), out);
        assertTrue(out.contains("> op dataadjust\nsuccess: 执行成功的单据编号：TZ010。\n"), out);
        assertTrue(out.contains("{\"id\":9100000101,\"org\":31,\"period\":212,\"acct\":51,\"grade\":72,\"channel\":\"off\",\"amount\":210,"), out);
        // The adjusted bill TZ015 is linked into the log's adjust entry.
        assertTrue(out.contains("\"adjustid\":915,\"adjustnumber\":\"TZ015\",\"writeoffstatus\":\"2\"}]}"), out);
    }
}
