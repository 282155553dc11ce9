package kd.fi.pa.review.model;

/**
 * 溯源节点: a node of the data trace graph, as the client gets it in JSON and sends it back with
 * its events. A node of type node shows a row of the model's data (dataId) as it stood at its
 * detail datestamp; a source node and a more node carry the node they belong to (relative).
 */
public class Node {

    /**
     * Every field is text, as the JSON carries it, including the ids and the datestamp.
     */
    private String id;
    private String type;
    private String dataId;
    private String modelId;
    private String detailDatestamp;
    private NodeData data;
    /**
     * This holds a whole Node, so it is written into the JSON as a nested object rather than as an
     * id.
     */
    private Node relative;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The node type (DataReviewNodeTypeEnum). */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDetailDatestamp() {
        return detailDatestamp;
    }

    public void setDetailDatestamp(String detailDatestamp) {
        this.detailDatestamp = detailDatestamp;
    }

    public NodeData getData() {
        return data;
    }

    public void setData(NodeData data) {
        this.data = data;
    }

    public Node getRelative() {
        return relative;
    }

    public void setRelative(Node relative) {
        this.relative = relative;
    }

    /**
     * What the node shows: its business type (DataReviewBusinessTypeEnum), the measure and its
     * value; for a value a rule step made, the step's rule log and the detail the trace runs
     * through (the trunk).
     */
    public static class NodeData {

        /**
         * This is a plain bean with no checks, so JSON binding fills whatever fields the client
         * sends back.
         */
        private String typeValue;
        private String measureNumber;
        private String value;
        private String subExecLogId;
        /**
         * The trunk detail is given twice: as the graph node the client draws and as the data row
         * behind it.
         */
        private String trunkDetailNodeId;
        private String trunkDetailDataId;

        public String getTypeValue() {
            return typeValue;
        }

        public void setTypeValue(String typeValue) {
            this.typeValue = typeValue;
        }

        public String getMeasureNumber() {
            return measureNumber;
        }

        public void setMeasureNumber(String measureNumber) {
            this.measureNumber = measureNumber;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getSubExecLogId() {
            return subExecLogId;
        }

        public void setSubExecLogId(String subExecLogId) {
            this.subExecLogId = subExecLogId;
        }

        public String getTrunkDetailNodeId() {
            return trunkDetailNodeId;
        }

        public void setTrunkDetailNodeId(String trunkDetailNodeId) {
            this.trunkDetailNodeId = trunkDetailNodeId;
        }

        public String getTrunkDetailDataId() {
            return trunkDetailDataId;
        }

        public void setTrunkDetailDataId(String trunkDetailDataId) {
            this.trunkDetailDataId = trunkDetailDataId;
        }
    }
}
