// Stand-in for the platform's model of a report's tree: the nodes it shows.
package kd.bos.entity.report;

import kd.bos.entity.tree.TreeModel;

public interface IReportTreeModel {

    TreeModel getTreeModel();
}
