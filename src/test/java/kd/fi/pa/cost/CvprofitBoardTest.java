/*
 * Plays scripted sessions of the cost-volume-profit board and checks the text each session
 * produces, one script per test. Each test reads the whole transcript returned by play and asserts
 * on slices of it: forms opened, field values, tips and the JSON sent to the board control. The
 * transcript is passed as the failure message, so a miss prints all of it. The tests cover opening
 * from a snapshot, querying, the member pickers, restoring a saved scheme and saving as a
 * snapshot.
 */
package kd.fi.pa.cost;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class CvprofitBoardTest {

    /** The client data carries a timestamp of the send. */
    private static String play(String script) throws IOException {
        // Every "version" number becomes 0, so "version":1766196001000 reads "version":0 and the
        // expected JSON below can be written as fixed text.
        return Scripts.play(script).replaceAll("\"version\":\\d+", "\"version\":0");
    }

    @Test
    void boardOpenedFromASnapshotLandsOnTheSnapshotTab() throws IOException {
        String out = play("cvprofit-board.txt");
        // The schema board opens first and is told to select the snapshot tab; the snapshot board
        // then opens with the snapshot's form id, its primary key 71 and the same useorg 32.
        assertTrue(out.contains("opened: pa_cvprofitschemaboard useorg=32\nclient: tabap selectTab pa_cvprofitsnapshootboard\n"
                + "opened: pa_cvprofitsnapshootboard sourceformid=pa_cvprofitsnapshoot sourcepkValue=71 useorg=32\n> form"), out);
        assertTrue(out.contains("analysisobject (pa_cvprofitsnapshoot) = 一月快照 (71)\n"), out);
    }

    @Test
    void queryChecksTheSchemaAndSendsTheResultComputedOrStored() throws IOException {
        String out = play("cvprofit-query.txt");
        // The schema picker lists the disabled schema 52 as well; it is refused only when queried,
        // as the tip checked further down shows.
        assertTrue(out.contains("f7: analysisobject 2 rows\n  产品本量利 (51)\n  停用方案 (52)\n"), out);
        assertTrue(out.contains("f7: period 2 rows\n  2026年1期 (201)\n  2026年2期 (202)\n"), out);
        assertTrue(out.contains("f7: dimension 4 rows\n  产品 (23)\n  渠道 (24)\n  业务日期 (25)\n  备注 (26)\n"), out);
        // A query with the organisation set and the period empty stops at this tip.
        assertTrue(out.contains("tip: 请按要求填写“orgset”、“period”。\n"), out);
        // The expected figures hold margin = income − variablecost (2000 − 900 = 1100), profit =
        // margin − fixedcost (1100 − 460 = 640) and breakeven = fixedcost × volume / margin (460 ×
        // 170 / 1100 = 71.09), shown to two places.
        assertTrue(out.contains("client: cvprofitboard setData {\"data\":{\"original\":{\"income\":2000,\"variablecost\":900,\"fixedcost\":460,"
                + "\"volume\":170,\"margin\":1100,\"profit\":640,\"breakeven\":71.09,\"rows\":3}},\"event\":\"refresh\",\"version\":0}\n"), out);
        // A dimension with no member chosen is named in the tip by its title, here 渠道.
        assertTrue(out.contains("tip: 请按要求填写“渠道”。\n"), out);
        // text members, one a line: the rows of either
        assertTrue(out.contains("{\"income\":1600,\"variablecost\":760,\"fixedcost\":400,\"volume\":130,\"margin\":840,\"profit\":440,"
                + "\"breakeven\":61.90,\"rows\":2}"), out);
        assertTrue(out.contains("tip: 分析方案“停用方案”已禁用。\n"), out);
        // a snapshot brings its stored filter and result
        assertTrue(out.contains("model = 本量利模型 (11)\norgset = 总部 (31)\nperiodentity = bd_period\nperiod = 2026年1期 (201)\n"), out);
        // The keys come in a different order from a computed result, so the match checks that the
        // snapshot's stored result is what gets sent.
        assertTrue(out.contains("{\"data\":{\"original\":{\"breakeven\":50,\"fixedcost\":300,\"income\":1000,"), out);
        // endsWith fixes the damaged-snapshot tip as the very last output of the script.
        assertTrue(out.endsWith("tip: 快照信息已损坏。\n"), out);
    }

    @Test
    void memberPickersByDimensionTypeFillTextAndTag() throws IOException {
        String out = play("cvprofit-members.txt");
        assertTrue(out.contains("> click dimensionmembertxt\nopened: list bd_material\n"), out);
        // Picking rows 1 and 2 writes their names to the text field and their ids to the tag,
        // while the large text field stays empty.
        assertTrue(out.contains("dimensionmembertxt (产品) = 甲产品,乙产品\ndimensionmember (产品) = \ndimensionmember_tag = 1,2\n"), out);
        assertTrue(out.contains("opened: faf_fasdialogcombo fieldtitle=渠道 params="), out);
        // For a date dimension the chosen range is written as the same text to both the text field
        // and the tag.
        assertTrue(out.contains("dimensionmembertxt (业务日期) = 2026-01-01~2026-01-31\ndimensionmember (业务日期) = \n"
                + "dimensionmember_tag = 2026-01-01~2026-01-31\n"), out);
        // A free-text dimension opens the input dialog with the field title and the current text,
        // empty here, as predata.
        assertTrue(out.contains("opened: pa_inputdialog fieldtitle=备注 predata=\n"), out);
        // in view mode the answer is not taken
        assertTrue(out.contains("> pick 2\nclosed: bd_material\ntip: 当前字段不允许修改。\n"), out);
        // All three fields stay empty after the refused pick.
        assertTrue(out.contains("dimensionmembertxt (产品) = \ndimensionmember (产品) = \ndimensionmember_tag = \n"), out);
        // a click on the large text field opens the same picker
        assertTrue(out.contains("> click dimensionmember\nopened: list bd_material\n"), out);
    }

    @Test
    void savedSchemeRestoresLargeTextWithTagAndPeriodWithItsType() throws IOException {
        String out = play("cvprofit-scheme.txt");
        assertTrue(out.contains("periodentity = bd_period\nperiod = 2026年2期 (202)\ndimension = 产品 (23)\ndimensionmembertxt = 甲产品\n"
                + "dimensionmember = 甲产品\ndimensionmember_tag = 1\n"), out);
        // On the restored filter: margin 900 − 300 = 600, profit 600 − 300 = 300, breakeven 300 ×
        // 90 / 600 = 45.00.
        assertTrue(out.contains("{\"income\":900,\"variablecost\":300,\"fixedcost\":300,\"volume\":90,\"margin\":600,\"profit\":300,\"breakeven\":45.00,\"rows\":1}"), out);
    }

    @Test
    void saveAsNeedsTheQueriedFilterAndOpensTheNewSnapshot() throws IOException {
        String out = play("cvprofit-saveas.txt");
        assertTrue(out.contains("> item toolbarap tblsaveas\ntip: 请先“查询”后，再“另存为快照”。\n"), out);
        // After a query, a changed filter field refuses the save until the query is run again.
        assertTrue(out.contains("> item toolbarap tblsaveas\ntip: 过滤条件发生改变，请先“查询”后，再“另存为快照”。\n"), out);
        assertTrue(out.contains("\"event\":\"saveas\",\"version\":0}\n"), out);
        // If a required parameter of the schema is empty, save as is refused with this tip.
        assertTrue(out.contains("tip: 分析看板必要参数值为空，不支持另存为快照，请检查分析方案取值。\n"), out);
        // The new snapshot form takes the schema's name, starts enabled and is created under the
        // schema's org 31.
        assertTrue(out.contains("form: pa_cvprofitsnapshoot\nname = 产品本量利\nenable = 1\ncreateorg = 总部 (31)\n"), out);
        assertTrue(out.contains("result = {\"original\":{\"income\":2000,"), out);
        assertTrue(out.contains("> op save\nsuccess: 保存成功\n"), out);
        // a snapshot of a snapshot keeps the org that created its source
        assertTrue(out.contains("name = 一月快照\nenable = 1\ncreateorg = 华东 (32)\nschema = 产品本量利 (51)\nschemaorg = 总部 (31)\n"), out);
        // The snapshot's result carries an adjust part next to the original figures.
        assertTrue(out.contains("\"adjust\":{\"income\":1100}}\n"), out);
    }
}
