/*
 * Plays the share card picker script and checks what it shows and sends. It covers the cards of a
 * share with the traced detail chosen, the dimension panel of a clicked card, the limit on shown
 * cards, and the add and remove events sent back to the graph on confirm.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PADataTraceShareMoreSelectFormPluginTest {

    @Test
    void cardsOfTheShareStartWithTheTracedOneAndTheChoiceGoesBackToTheGraph() throws IOException {
        // Each "date" number becomes 0, so the sent JSON matches fixed text.
        String out = Scripts.play("trace-select.txt").replaceAll("\"date\":\\d+", "\"date\":0");

        // The traced detail 4010 is row 1 and starts selected. Each proportion is the card amount
        // over the share total 1000.00, so 150.00 gives 15.00% and 200.00 gives 20.00%.
        assertTrue(out.contains("client: cardentry selectRows [1] focus 0\n> show\nform: pa_data_review_select\ncardentry: 12 rows (selected: 1)\n"
                + "  [0] detailid = 4011, cardamount = 金额 200.00, cardorg = 组织 : 华南, cardaccount = 科目 : 广告费, carddimension = 渠道 : 线上, proportion = 占比20.00%\n"
                + "  [1] detailid = 4010, cardamount = 金额 150.00, cardorg = 组织 : 华东, cardaccount = 科目 : 广告费, carddimension = 渠道 : 线上, proportion = 占比15.00%\n"), out);
        assertTrue(out.contains("  [11] detailid = 4021, cardamount = 金额 10.00, cardorg = 组织 : 西南, cardaccount = 科目 : 广告费, carddimension = 渠道 : 门店, proportion = 占比1.00%\n"
                + "dimensionentry: 0 rows\nlabel dimensionlabel = 渠道 : 线上\nlabel sharerulelabel = 固定比例\nlabel orglabel = 组织 : 总部\n"
                + "label accountlabel = 科目 : 广告费\nlabel amountlabel = 金额 : 1000.00\n"), out);
        // the traced card stays chosen; another card shows its dimensions
        assertTrue(out.contains("> row cardentry 1\ntip: 被追溯的数据不能隐藏。\nclient: cardentry selectRows [1] focus 1\n> row cardentry 0\n"), out);
        // Row 0 joins the selection while the traced row stays in it.
        assertTrue(out.contains("cardentry: 12 rows (selected: 0, 1)\n"), out);
        // The clicked card's dimensions fill the entry, organisation first and amount last.
        assertTrue(out.contains("dimensionentry: 5 rows\n  [0] dimensionname = 组织, dimensionvalue = 华南\n"), out);
        assertTrue(out.contains("  [4] dimensionname = 金额, dimensionvalue = 200.00\n"), out);
        // Choosing more than ten cards is refused at confirm.
        assertTrue(out.contains("> click confirm\ntip: 最多允许展示10个分摊明细卡片。\n"), out);
        // three cards: the two new ones join the graph, with a new more node for the nine others
        assertTrue(out.contains("> click confirm\nclosed: pa_data_review_select\nclient: custom_control setData {\"add\":{\"edges\":["
                + "{\"source\":\"s3001-1766196001000\",\"target\":\"d4011\"},{\"source\":\"s3001-1766196001000\",\"target\":\"d4012\"},"
                + "{\"source\":\"s3001-1766196001000\",\"target\":\"100015\"}]"), out);
        // The new more node counts 9, the 12 cards less the 3 chosen.
        assertTrue(out.contains("{\"data\":{\"value\":\"9\"},\"id\":\"100015\""), out);
        // The old more node 100014 and its edge are removed.
        assertTrue(out.contains("\"event\":\"remove\",\"remove\":{\"edges\":[{\"source\":\"s3001-1766196001000\",\"target\":\"100014\"}],\"nodes\":[\"100014\"]}}\n"), out);
        // the sender's own offset row is no card: no card starts chosen
        assertTrue(out.contains("client: cardentry selectRows [] focus 0\n> show\nform: pa_data_review_select\ncardentry: 12 rows (selected: none)\n"), out);
        // a model with no organisation dimension: the organisation is the cards' first dimension
        assertTrue(out.contains("  [1] detailid = 4010, cardamount = 金额 150.00, cardorg = , cardaccount = 科目 : 广告费, carddimension = 组织 : 华东, proportion = 占比15.00%\n"), out);
    }
}
