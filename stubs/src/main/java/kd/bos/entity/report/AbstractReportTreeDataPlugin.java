// Stand-in for the platform's tree data plug-in of a report: the nodes of the tree left of the report's rows.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public abstract class AbstractReportTreeDataPlugin {

    /** The nodes, each with its parent's id; selectedTreeNode is the node chosen before, null on a new query. */
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String selectedTreeNode) throws Throwable;
}
