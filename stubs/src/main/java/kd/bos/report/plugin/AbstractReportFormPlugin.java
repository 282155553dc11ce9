// Stand-in for the platform's form plug-in of a report: checks the query before it runs and hears when it has run.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /** Before the query runs: false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** After the query has run and the rows are shown. */
    public void afterQuery(ReportQueryParam queryParam) {
    }
}
