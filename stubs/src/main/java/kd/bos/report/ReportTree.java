// Stand-in for the platform's tree of a report: the nodes its tree data plug-in gave; a node clicked shows the report's rows for it.
package kd.bos.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.report.IReportTreeModel;
import kd.bos.entity.tree.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import standin.Host;
import standin.ReportView;
import standin.Values;

public class ReportTree extends TreeView {

    private TreeModel treeModel = new TreeModel(null);

    public IReportTreeModel getReportModel() {
        return () -> treeModel;
    }

    /** The nodes of a new query, sent to the client as a tree of ids and texts, each node under its parent. */
    public void setNodes(List<TreeNode> nodes) {
        treeModel = new TreeModel(nodes);
        Host.client(getKey(), "setNodes", Values.format(nodes.stream().filter(node -> isRoot(node, nodes))
                .map(node -> shown(node, nodes)).collect(Collectors.toList())));
    }

    private static boolean isRoot(TreeNode node, List<TreeNode> nodes) {
        return nodes.stream().noneMatch(other -> other.getId().equals(node.getParentid()));
    }

    private static Map<String, Object> shown(TreeNode node, List<TreeNode> nodes) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("id", node.getId());
        shown.put("text", node.getText());
        List<Map<String, Object>> children = nodes.stream().filter(child -> node.getId().equals(child.getParentid()))
                .map(child -> shown(child, nodes)).collect(Collectors.toList());
        if (!children.isEmpty()) {
            shown.put("children", children);
        }
        return shown;
    }

    public void showNode(String nodeId) {
        Host.client(getKey(), "showNode", nodeId);
    }

    public void focusNode(TreeNode node) {
        Host.client(getKey(), "focusNode", node.getId());
    }

    public void updateNode(TreeNode node) {
        Host.client(getKey(), "updateNode", node.getId());
    }

    /** Selects the node as a click does: the report shows its rows for it. */
    public void treeNodeClick(String parentId, String nodeId) {
        Host.client(getKey(), "treeNodeClick", nodeId);
        ((ReportView) getView()).showRows(nodeId);
    }

    /** The user clicks a node: the listeners hear it, and the report shows its rows for it. */
    @Override
    public void fireTreeNodeClick(String nodeId) {
        super.fireTreeNodeClick(nodeId);
        ((ReportView) getView()).showRows(nodeId);
    }

    /** The node the report shows first: the first node without a parent among the nodes, or null without nodes. */
    public String rootId() {
        List<TreeNode> nodes = treeModel.getNodes();
        return nodes.stream().filter(node -> isRoot(node, nodes)).map(TreeNode::getId).findFirst().orElse(null);
    }
}
