/*
 * Plays the trace graph script and checks the JSON sent to the graph control and the panel shown
 * for each clicked node. Node ids join a summary id and a date stamp (s3001-1766196001000), name a
 * detail id (d4010), or are a plain number for a node grouping further details (100014). Clicking
 * a node shows its data, its rule and its details report. A source node is replaced by the
 * derivation it came from.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import standin.Scripts;

class PADataTraceCustomControlFormPluginTest {

    @Test
    void graphTracesAShareBackToItsDerivationAndEachNodeShowsItsDataAndRule() throws IOException {
        // Each "date" number becomes 0, so the sent JSON can be matched as fixed text.
        String out = Scripts.play("trace-graph.txt").replaceAll("\"date\":\\d+", "\"date\":0");

        // the value, its synced detail and its share detail, the sender before the share with its source and more nodes
        assertTrue(out.contains("client: custom_control setData {\"date\":0,\"event\":\"init\",\"highlight\":\"s3002-1766196002000\",\"init\":{\"edges\":["
                + "{\"source\":\"d4030\",\"target\":\"s3002-1766196002000\"},{\"source\":\"d4010\",\"target\":\"s3002-1766196002000\"},"
                + "{\"source\":\"s3001-1766196001000\",\"target\":\"d4010\"},{\"source\":\"src-s3001-1766196001000\",\"target\":\"s3001-1766196001000\"},"
                + "{\"source\":\"s3001-1766196001000\",\"target\":\"100014\"}],\"nodes\":[{\"data\":{\"measureNumber\":\"amount\",\"typeValue\":\"summary\","
                + "\"value\":\"350.00\"}"), out);
        // The share summary node keeps the detail it traces, 4010, with its sub-log id 602.
        assertTrue(out.contains("\"data\":{\"measureNumber\":\"amount\",\"subExecLogId\":\"602\",\"trunkDetailDataId\":\"4010\",\"trunkDetailNodeId\":\"d4010\","
                + "\"typeValue\":\"shareSummary\",\"value\":\"1000.00\"}"), out);
        // The summary's panel lists its dimensions and amount, has no source or target rows,
        // counts 2 details and hides the more and rule panels.
        assertTrue(out.contains("  [3] dimensionname = 渠道, dimensionvalue = 线上\n  [4] dimensionname = 金额, dimensionvalue = 350.00\n"
                + "sourceentry: 0 rows\ntargetentry: 0 rows\nlabel detaillabel = 2条\nhidden: moreflex, ruleflex\n"), out);
        // the details report gets the details of the value's datestamp
        assertTrue(out.contains("> click detaillabel\nopened: faf_dataquery_d needNotPeriod=1\n"
                + "filter: anasystem=利润分析体系 (1), anamodel=费用模型 (11), datatype=2, detailids=[4010]\n"), out);
        // A share step titles the rule panel 分摊信息.
        assertTrue(out.contains("client: ruleflex updateControlMetadata {\"text\":\"分摊信息\"}\n"), out);
        // The targets list every receiving org, joined by commas.
        assertTrue(out.contains("sourceentry: 1 rows\n  [0] sourcename = 组织, sourcevalue = 总部\ntargetentry: 2 rows\n"
                + "  [0] targetname = 组织, targetvalue = 华东,华南,华北,西南\n  [1] targetname = 渠道, targetvalue = \nlabel rulelabel = 期间费用分摊\n"), out);
        assertTrue(out.contains("label label_name = 固定比例\n"), out);
        // The rule link opens the rule read-only at step index 1, the share step; a derivation
        // node opens index 0.
        assertTrue(out.contains("> click rulelabel\nopened: pa_businessrule (view) stepIndex=1\n"), out);
        // the source node is replaced by the derivation the sender's value came from
        assertTrue(out.contains("\"event\":\"replace\",\"replace\":\"src-s3001-1766196001000\"}"), out);
        // The derivation detail d4002 is added between an earlier summary and the sender.
        assertTrue(out.contains("{\"add\":{\"edges\":[{\"source\":\"d4002\",\"target\":\"s3001-1766196001000\"},{\"source\":\"s3000-1766188800000\","
                + "\"target\":\"d4002\"},"), out);
        assertTrue(out.contains("client: ruleflex updateControlMetadata {\"text\":\"推导信息\"}\n"), out);
        assertTrue(out.contains("sourceentry: 1 rows\n  [0] sourcename = 科目, sourcevalue = 广告费\ntargetentry: 1 rows\n"
                + "  [0] targetname = 渠道, targetvalue = 线上\nlabel rulelabel = 期间费用分摊\nlabel label_value = 科目\n"), out);
        assertTrue(out.contains("label label_name = 映射表\n"), out);
        assertTrue(out.contains("> click rulelabel\nopened: pa_businessrule (view) stepIndex=0\n"), out);
        // This node's panel hides the detail, more and node info panels.
        assertTrue(out.contains("hidden: detailflex, moreflex, nodeinfoflex\n"), out);
        // The picker gets the more node, the selected node and detail ids, the parent summary 3001
        // with date stamp 1766196001000, model 11, sub-log 602 and the measure.
        assertTrue(out.contains("opened: pa_data_review_select moreNodeId=100014 selectedNodeIds=[\"d4010\"] selectedDetailIds=[\"4010\"] "
                + "trunkDetailNodeId=d4010 trunkDetailDataId=4010 parentNodeId=s3001-1766196001000 summaryId=3001 modelId=11 subExecLogId=602 "
                + "measureNumber=amount dateStamp=1766196001000\n"), out);
        // a value without details: its graph is the one node, and it has no details report
        assertTrue(out.contains("\"highlight\":\"s3099-0\",\"init\":{\"edges\":[],\"nodes\":[{\"data\":{\"measureNumber\":\"amount\","
                + "\"typeValue\":\"summary\",\"value\":\"500.00\"}"), out);
        // A value with no details is refused in the details report.
        assertTrue(out.endsWith("> click detaillabel\ntip: 系统自动生成的计算型度量数据，不支持联查明细。\n"), out);
    }
}
