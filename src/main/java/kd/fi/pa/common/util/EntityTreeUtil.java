package kd.fi.pa.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 字段树: builds a tree from loose nodes.
 */
public class EntityTreeUtil {

    /**
     * Hangs each node under the node of its parent id, in list order, and returns the root: the
     * first node whose parent is not in the list.
     */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        // If an id repeats, only the later node is kept as the parent target.
        nodes.forEach(node -> byId.put(node.getId(), node));
        TreeNode root = null;
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent == null) {
                // The first parentless node becomes the root. Later parentless nodes stay out of
                // the returned tree, including those whose parent id is not in the list.
                root = root == null ? node : root;
                continue;
            }
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().add(node);
        }
        return root;
    }
}
