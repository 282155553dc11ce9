// Stand-in for the platform's tree control: the nodes it shows go to the client, a click goes to the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import standin.Host;
import standin.Values;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        treeNodeClickListeners.clear();
    }

    public void deleteAllNodes() {
        Host.client(getKey(), "deleteAllNodes", null);
    }

    /** Sends the node with its children to the client, as ids and texts. */
    public void addNode(TreeNode node) {
        Host.client(getKey(), "addNode", Values.format(shown(node)));
    }

    public void expand(String nodeId) {
        Host.client(getKey(), "expand", nodeId);
    }

    /** The user clicks a node. */
    public void fireTreeNodeClick(String nodeId) {
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    private static Map<String, Object> shown(TreeNode node) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("id", node.getId());
        shown.put("text", node.getText());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            shown.put("children", node.getChildren().stream().map(TreeView::shown).collect(Collectors.toList()));
        }
        return shown;
    }
}
