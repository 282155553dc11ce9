// Stand-in for the platform's tree model: the nodes of a tree, as a flat list.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeModel {

    private final List<TreeNode> nodes;

    public TreeModel(List<TreeNode> nodes) {
        this.nodes = nodes == null ? new ArrayList<>() : nodes;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }
}
