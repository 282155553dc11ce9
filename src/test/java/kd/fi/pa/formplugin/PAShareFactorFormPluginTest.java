/*
 * Plays factor-card and factor-stored scripts against the share factor card and checks the
 * transcript. A new factor takes its system and model from the list, and the value grid is rebuilt
 * on the client as fields are chosen. Save is refused in turn for an empty period, incomplete
 * dimensions and repeated combinations before it writes each value row. A stored factor shows its
 * rows, locks its header fields, and asks before closing or before a change that resets dependent
 * fields. gridColumns reduces each grid sent to the client to its column keys so the rebuilds can
 * be compared in order.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PAShareFactorFormPluginTest {

    /** The columns of each grid sent to the client, in order. */
    private static List<String> gridColumns(String out) {
        List<String> grids = new ArrayList<>();
        // Only lines announcing createGridColumns on show_entry count, so each rebuild adds
        // exactly one entry and the list keeps the order they were sent.
        for (String line : out.split("\n")) {
            if (line.startsWith("client: show_entry createGridColumns ")) {
                // For a line holding "dataIndex":"seq" and "dataIndex":"value", the loop collects
                // seq and value, which are joined as "seq,value".
                Matcher matcher = Pattern.compile("\"dataIndex\":\"(\\w+)\"").matcher(line);
                List<String> columns = new ArrayList<>();
                while (matcher.find()) {
                    columns.add(matcher.group(1));
                }
                grids.add(String.join(",", columns));
            }
        }
        return grids;
    }

    @Test
    void newFactorTakesTheListsModelAndItsGridTheChosenColumns() throws IOException {
        String out = Scripts.play("factor-card.txt");

        // The first open passes factorChildPropertyChange=false, and the reopen after a confirmed
        // change passes true.
        assertTrue(out.contains("opened: pa_sharefactorshow factorChildPropertyChange=false\n"), out);
        assertTrue(out.contains("analysis_system = 利润分析体系 (1)\nanalysis_model = 收入模型 (11)\n"), out);
        assertTrue(out.contains("f7: analysis_model 2 rows\n  收入模型 (11)\n  成本模型 (12)\n"), out);
        // The dimension picker offers org, grade, channel and customer, with no period entry.
        assertTrue(out.contains("f7: dimension 4 rows\n  组织 (21)\n  客户等级 (23)\n  渠道 (24)\n  客户名称 (25)\n"), out);
        // The grid starts with seq and value, gains a period column, then grade and channel once
        // dimensions 23 and 24 are chosen.
        assertEquals(List.of("seq,value", "seq,period,value", "seq,period,grade,channel,value"), gridColumns(out));
        // The channel column's combo items come from its enum values, off and on.
        assertTrue(out.contains("client: channel setComboItems off=线下, on=线上\n"), out);
        assertTrue(out.contains("f7: grade 2 rows\n  一级客户 (71)\n  二级客户 (72)\n"), out);
    }

    @Test
    void saveRefusesEmptyCellsAndRepeatedCombinationsThenWritesTheValues() throws IOException {
        String out = Scripts.play("factor-card.txt");

        // The save checks run one at a time: a missing period on row 2, then incomplete
        // dimensions, then a duplicated period-plus-dimension pair on rows 1 and 2, and only then
        // success.
        assertTrue(out.contains("> op save\ntip: 请填写第2行期间。\n"), out);
        assertTrue(out.contains("> op save\ntip: 第2行维度需全部填写。\n"), out);
        assertTrue(out.contains("> op save\ntip: 第[1,2]行期间+维度组合重复，请更改。\n"), out);
        assertTrue(out.contains("> op save\nsuccess: 保存成功\n"), out);
        // The saved header keeps factortype "0" and the chosen dimensions as the id list [23,24].
        assertTrue(out.contains("\"number\":\"F9\",\"name\":\"期间客户因子\",\"enable\":\"1\",\"analysis_system\":1,\"analysis_model\":11,"
                + "\"factortype\":\"0\",\"dimension\":[23,24]"), out);
        // Each value row stores dimensionjson_tag as a JSON string of {number, type, value}
        // entries and value_pks_tag as the same values comma-joined. For example, period 201,
        // grade 71 and channel on give "201,71,on". The type follows the dimension: PERIOD,
        // ASSISTANTDATA or DENUMS.
        assertTrue(out.contains("\"value\":10,\"dimensionjson_tag\":\"[{\\\"number\\\":\\\"period\\\",\\\"type\\\":\\\"PERIOD\\\",\\\"value\\\":201},"
                + "{\\\"number\\\":\\\"grade\\\",\\\"type\\\":\\\"ASSISTANTDATA\\\",\\\"value\\\":71},"
                + "{\\\"number\\\":\\\"channel\\\",\\\"type\\\":\\\"DENUMS\\\",\\\"value\\\":\\\"on\\\"}]\",\"value_pks_tag\":\"201,71,on\"}"), out);
        assertTrue(out.contains("\"value\":5.5,"), out);
        // The last row's key is 201,71,off, and closing after save closes pa_sharefactor itself.
        assertTrue(out.contains("\"value_pks_tag\":\"201,71,off\"}]}\n> close\nclosed: pa_sharefactor\n"), out);
    }

    @Test
    void storedFactorShowsItsValuesLocksWhenReferencedOrViewedAndAsksBeforeChanges() throws IOException {
        String out = Scripts.play("factor-stored.txt");

        // The stored factor's header fields are disabled, leaving only name and enable open here.
        assertTrue(out.contains("disabled: analysis_model, analysis_system, describe, dimension, factortype, number, unitfield\n"), out);
        assertTrue(out.contains("show_entry: 2 rows\n"
                + "  [0] period = 2026年1期 (201), period_id = 201, grade = 一级客户 (71), grade_id = 71, channel = on, value = 10\n"
                + "  [1] period = 2026年2期 (202), period_id = 202, grade = 二级客户 (72), grade_id = 72, channel = off, value = 20\n"), out);
        // Closing with edited entry rows asks to discard them, and answering no keeps the form
        // open.
        assertTrue(out.contains("> close\nconfirm: 检验到您修改了分录数据，确认放弃本次修改吗？\n> no\n"), out);
        // Changing factortype or dimension asks first, and answering no leaves the stored values
        // in place, as the show output with factortype 0 and dimensions 23 and 24 confirms.
        assertTrue(out.contains("> set factortype 1\nconfirm: 更改字段将重新填写关联信息，是否确认？\n> no\n"
                + "> set dimension 23\nconfirm: 更改字段将重新填写关联信息，是否确认？\n> no\n> show\n"
                + "form: pa_sharefactor\nid = 901\nnumber = F1\nname = 客户因子\nenable = 1\nanalysis_system = 利润分析体系 (1)\n"
                + "analysis_model = 收入模型 (11)\nfactortype = 0\ndimension = 客户等级 (23), 渠道 (24)\n"), out);
        // Answering yes closes the value form and reopens it with factorChildPropertyChange=true.
        assertTrue(out.contains("> yes\nclosed: pa_sharefactorshow\nopened: pa_sharefactorshow factorChildPropertyChange=true\n"), out);
        // Switching to model 12 clears dimension, unit, description and all entry rows.
        assertTrue(out.contains("analysis_model = 成本模型 (12)\nfactortype = 0\ndimension = \nunitfield = \ndescribe = \nshare_factor_entry: 0 rows\n"), out);
        assertTrue(out.contains("form: pa_sharefactorshow\nshow_entry: 0 rows\n"), out);
        // Switching the system clears the model as well.
        assertTrue(out.contains("analysis_system = 成本分析体系 (2)\nanalysis_model = \n"), out);
        // The script ends on a factor with org and customer values, with the advanced panel
        // disabled.
        assertTrue(out.endsWith("show_entry: 2 rows\n  [0] org = 总部 (31), org_id = 31, customer = 张三, value = 1.5\n"
                + "  [1] org = 总部 (31), org_id = 31, customer = 李四, value = 2.5\ndisabled: advconap\n"), out);
    }
}
