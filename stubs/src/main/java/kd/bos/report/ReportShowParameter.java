// Stand-in for the platform's report show parameter: a report form to open, with its custom params.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
