// Stand-in for the platform's list data plug-in of a report: the rows of the report for a query and a tree node, and its columns.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    /** The rows for the query; selectedObj is the id of the node chosen in the report's tree, or null without a tree. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The columns of the report, called after query: the metadata's columns (the stand-in has none) unless a plug-in gives others. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
