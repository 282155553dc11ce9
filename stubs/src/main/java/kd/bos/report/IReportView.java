// Stand-in for the platform's view of a report form: a form view whose filter panel queries the report.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
