// Stand-in for the product's data-trace graph builder: builds the lineage graph of a summary value from the model's summary and detail rows and their rule logs.
package kd.fi.pa.review;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PAMeasureHelper;
import kd.fi.pa.review.dto.PASummaryDataByStampDTO;
import kd.fi.pa.review.model.Node;

/**
 * The graph is JSON: {"nodes": [Node...], "edges": [{"source": ID, "target": ID}]}, the edges running
 * the way the value went. A summary node ("s" SUMMARYID "-" DATESTAMP) stands for a summary row as
 * it stood at a datestamp, the sum of its details written until then; each of those details is a
 * node ("d" DETAILID) with an edge to it. A detail a rule step wrote comes from the summary the step
 * took the value from, as it stood before the step: a derivation or share summary node that names
 * the step's rule log and the detail the trace runs through (the trunk). That summary's own details
 * are not traced yet: a source node stands for them. Of the other details a share step wrote from
 * it for receivers, none is shown at first: one "more" node (a new numeric id) folds them.
 */
public class PADataReviewBuilder {

    private PADataReviewBuilder() {
    }

    /** The summary row as it stands now, with its details and where they came from. */
    public static String init(Long modelId, Long summaryId, String measureNumber) {
        List<DynamicObject> details = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
        long datestamp = details.isEmpty() ? 0L : details.get(details.size() - 1).getLong("datestamp");
        Graph graph = new Graph();
        Node summary = summaryNode(modelId, summaryId, datestamp, measureNumber, DataReviewBusinessTypeEnum.SUMMARY, null);
        graph.nodes.put(summary.getId(), summary);
        trace(graph, summary, details);
        return graph.toJson();
    }

    /** What a source node stands for: the details of its summary node until that node's datestamp, and where they came from. */
    public static String leftTrace(Node node) {
        Graph graph = new Graph();
        trace(graph, node, DataReviewHelper.getAllOrderlyDetailsOfSummaryId(Long.parseLong(node.getModelId()),
                Long.parseLong(node.getDataId()), node.getData().getMeasureNumber()));
        return graph.toJson();
    }

    /**
     * The share details chosen for a share summary node (the trunk is shown already), each with an
     * edge from it, and a new more node for the share details of its step not chosen.
     */
    public static String buildShareDetailsBy(String parentNodeId, Long modelId, List<Long> selectedDetailIds, String measureNumber,
            Long trunkDetailDataId) {
        DynamicObject trunk = DataReviewHelper.getDetailById(modelId, trunkDetailDataId, measureNumber);
        Node parent = ruleSummaryNode(modelId, trunk, measureNumber);
        parent.setId(parentNodeId);
        Graph graph = new Graph();
        List<DynamicObject> shared = DataReviewHelper.getDetailsByExecLogId(modelId, trunk.getLong("execparentbillid"),
                trunk.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE);
        for (DynamicObject detail : shared) {
            if (selectedDetailIds.contains(detail.getLong("id")) && detail.getLong("id") != trunkDetailDataId) {
                graph.add(detailNode(modelId, detail, measureNumber), parentNodeId);
            }
        }
        more(graph, parent, shared.stream().filter(detail -> !selectedDetailIds.contains(detail.getLong("id"))
                && detail.getLong("id") != trunkDetailDataId).count());
        return graph.toJson();
    }

    /** The nodes to take off a share summary node: the share details shown before but the trunk, and its more node. */
    public static String buildRemoveShareDetailsBy(String parentNodeId, List<Object> oldSelectedNodeIds, Long moreNodeId, String trunkDetailNodeId) {
        List<String> nodeIds = oldSelectedNodeIds.stream().map(String::valueOf).filter(id -> !id.equals(trunkDetailNodeId))
                .collect(Collectors.toList());
        nodeIds.add(String.valueOf(moreNodeId));
        Map<String, Object> graph = new LinkedHashMap<>();
        graph.put("nodes", nodeIds);
        graph.put("edges", nodeIds.stream().map(id -> edge(parentNodeId, id)).collect(Collectors.toList()));
        return JSON.toJSONString(graph);
    }

    /** The details of a summary node written until its datestamp, each with an edge to it, and where each came from. */
    private static void trace(Graph graph, Node summary, List<DynamicObject> details) {
        Long modelId = Long.parseLong(summary.getModelId());
        String measureNumber = summary.getData().getMeasureNumber();
        long datestamp = Long.parseLong(summary.getDetailDatestamp());
        for (DynamicObject detail : details) {
            if (detail.getLong("datestamp") > datestamp) {
                continue;
            }
            Node detailNode = detailNode(modelId, detail, measureNumber);
            graph.add(detailNode, null);
            graph.edges.add(edge(detailNode.getId(), summary.getId()));
            if (detail.getLong("subexeclogid") == 0L) {
                continue;
            }
            Node from = ruleSummaryNode(modelId, detail, measureNumber);
            graph.add(from, null);
            graph.edges.add(edge(from.getId(), detailNode.getId()));
            if (!DataReviewHelper.getDetailsOfLastStepSummary(DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId,
                    detail.getLong("execparentbillid"), measureNumber), detail.getLong("datestamp")).isEmpty()) {
                Node source = new Node();
                source.setId("src-" + from.getId());
                source.setType(DataReviewNodeTypeEnum.SOURCE_NODE.getCode());
                source.setRelative(from);
                graph.add(source, null);
                graph.edges.add(edge(source.getId(), from.getId()));
            }
            if (DataReviewBusinessTypeEnum.SHARE_SUMMARY.getCode().equals(from.getData().getTypeValue())) {
                more(graph, from, DataReviewHelper.getDetailsByExecLogId(modelId, detail.getLong("execparentbillid"), detail.getLong("subexeclogid"),
                        measureNumber, DataStatusEnum.ALLOCATE).stream().filter(shared -> shared.getLong("id") != detail.getLong("id")).count());
            }
        }
    }

    /** A more node under a share summary node, folding that many share details; none for none. */
    private static void more(Graph graph, Node shareSummary, long count) {
        if (count == 0) {
            return;
        }
        Node more = new Node();
        more.setId(String.valueOf(DB.genGlobalLongId()));
        more.setType(DataReviewNodeTypeEnum.MORE_NODE.getCode());
        more.setData(new Node.NodeData());
        more.getData().setValue(String.valueOf(count));
        more.setRelative(shareSummary);
        graph.add(more, shareSummary.getId());
    }

    /**
     * The summary a rule step took a detail's value from, as it stood before the step (at the last
     * datestamp of its details before the detail's, 0 when it had none), with the step's rule log
     * and the detail as its trunk.
     */
    private static Node ruleSummaryNode(Long modelId, DynamicObject detail, String measureNumber) {
        long summaryId = detail.getLong("execparentbillid");
        long datestamp = DataReviewHelper.getDetailsOfLastStepSummary(DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId,
                measureNumber), detail.getLong("datestamp")).stream().mapToLong(row -> row.getLong("datestamp")).max().orElse(0L);
        boolean share = DataReviewRuleTypeEnum.SHARE == ruleType(detail);
        Node node = summaryNode(modelId, summaryId, datestamp, measureNumber,
                share ? DataReviewBusinessTypeEnum.SHARE_SUMMARY : DataReviewBusinessTypeEnum.DERIVATION_SUMMARY, detail.getString("subexeclogid"));
        node.getData().setTrunkDetailNodeId("d" + detail.getPkValue());
        node.getData().setTrunkDetailDataId(String.valueOf(detail.getPkValue()));
        return node;
    }

    private static Node summaryNode(Long modelId, long summaryId, long datestamp, String measureNumber, DataReviewBusinessTypeEnum type,
            String subExecLogId) {
        Node node = node("s" + summaryId + "-" + datestamp, modelId, summaryId, datestamp, measureNumber, type);
        node.getData().setValue(new PASummaryDataByStampDTO(modelId, summaryId, measureNumber, datestamp).getMeasureNameAndValue().item2);
        node.getData().setSubExecLogId(subExecLogId);
        return node;
    }

    /** A detail a rule step wrote is a derivation or share detail, another a plain detail. */
    private static Node detailNode(Long modelId, DynamicObject detail, String measureNumber) {
        DataReviewRuleTypeEnum ruleType = detail.getLong("subexeclogid") == 0L ? null : ruleType(detail);
        Node node = node("d" + detail.getPkValue(), modelId, detail.getLong("id"), detail.getLong("datestamp"), measureNumber,
                ruleType == null ? DataReviewBusinessTypeEnum.DETAIL : ruleType == DataReviewRuleTypeEnum.SHARE
                        ? DataReviewBusinessTypeEnum.SHARE_DETAIL : DataReviewBusinessTypeEnum.DERIVATION_DETAIL);
        BigDecimal value = detail.getBigDecimal(measureNumber) == null ? BigDecimal.ZERO : detail.getBigDecimal(measureNumber);
        DynamicObject anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        node.getData().setValue(value.setScale(PAMeasureHelper.getMeasureScale(anaModel.getDynamicObject("analysis_system").getLong("id"),
                measureNumber), RoundingMode.HALF_UP).toString());
        return node;
    }

    private static Node node(String id, Long modelId, long dataId, long datestamp, String measureNumber, DataReviewBusinessTypeEnum type) {
        Node node = new Node();
        node.setId(id);
        node.setType(DataReviewNodeTypeEnum.NODE.getCode());
        node.setDataId(String.valueOf(dataId));
        node.setModelId(String.valueOf(modelId));
        node.setDetailDatestamp(String.valueOf(datestamp));
        node.setData(new Node.NodeData());
        node.getData().setTypeValue(type.getCode());
        node.getData().setMeasureNumber(measureNumber);
        return node;
    }

    /** The handle type of the rule log that wrote a detail. */
    private static DataReviewRuleTypeEnum ruleType(DynamicObject detail) {
        return DataReviewRuleTypeEnum.getEnumByCode(BusinessDataServiceHelper.loadSingleFromCache(detail.get("subexeclogid"), "pa_ruleexeclog")
                .getString("rule_type"));
    }

    private static Map<String, String> edge(String source, String target) {
        Map<String, String> edge = new LinkedHashMap<>();
        edge.put("source", source);
        edge.put("target", target);
        return edge;
    }

    /** Nodes by id (a node reached twice is one node) and edges. */
    private static final class Graph {
        private final Map<String, Node> nodes = new LinkedHashMap<>();
        private final List<Map<String, String>> edges = new ArrayList<>();

        /** A node, with an edge from that node when one is named. */
        void add(Node node, String from) {
            nodes.putIfAbsent(node.getId(), node);
            if (from != null) {
                edges.add(edge(from, node.getId()));
            }
        }

        String toJson() {
            Map<String, Object> graph = new LinkedHashMap<>();
            graph.put("nodes", new ArrayList<>(nodes.values()));
            graph.put("edges", edges);
            return JSON.toJSONString(graph, SerializerFeature.DisableCircularReferenceDetect);
        }
    }
}
