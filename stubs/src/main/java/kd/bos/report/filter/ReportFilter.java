// Stand-in for the platform's filter panel of a report: its fields are the form's, and search runs the report's query.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import standin.ReportView;

public class ReportFilter extends Container {

    private LocaleString title;
    private Map<String, Object> reportFilterFieldConfig = new LinkedHashMap<>();
    private List<String> defaultHiddenFields = new ArrayList<>();

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public Map<String, Object> getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    public void setReportFilterFieldConfig(Map<String, Object> reportFilterFieldConfig) {
        this.reportFilterFieldConfig = reportFilterFieldConfig;
    }

    public List<String> getDefaultHiddenFields() {
        return defaultHiddenFields;
    }

    public void setDefaultHiddenFields(List<String> defaultHiddenFields) {
        this.defaultHiddenFields = defaultHiddenFields;
    }

    /** The user clicks the panel's search: the report queries with the panel's values. */
    public void search() {
        ((ReportView) getView()).query();
    }
}
