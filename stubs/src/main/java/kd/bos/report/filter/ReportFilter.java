// Stand-in for the platform's filter panel of a report: its fields are the form's, and search runs the report's query.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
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

    /** The panel's fields: the edits of the form's header fields (a large text field's tag is its own part), got when first asked for. */
    @Override
    public List<Control> getItems() {
        List<Control> items = super.getItems();
        if (items.isEmpty() && getView() != null) {
            for (Object property : getModel().getDataEntityType().getProperties()) {
                String name = ((DynamicProperty) property).getName();
                // the tag of a large text field is part of that field, not a field of the panel
                boolean tag = name.endsWith("_tag") && getModel().getDataEntityType().getProperty(name.substring(0, name.length() - 4)) != null
                        && "largetext".equals(getModel().getDataEntityType().getProperty(name.substring(0, name.length() - 4)).getFieldType());
                Control control = "id".equals(name) || tag || ((DynamicProperty) property).isCollection() && !"mulbasedata".equals(((DynamicProperty) property).getFieldType())
                        ? null : getView().getControl(name);
                if (control != null) {
                    items.add(control);
                }
            }
        }
        return items;
    }

    /**
     * Loads a saved filter scheme into the panel: each field a control of the panel saves
     * (getFilterKeys) takes the scheme's value, without change events.
     */
    public void loadQuerySchemeData(DynamicObject scheme, FilterInfo filterInfo) {
        Set<String> keys = new LinkedHashSet<>();
        filterKeys(this, keys);
        IDataModel model = getModel();
        model.beginInit();
        for (String key : keys) {
            if (scheme.getDynamicObjectType().getProperty(key) != null) {
                model.setValue(key, scheme.get(key));
            }
        }
        model.endInit();
    }

    private static void filterKeys(Container container, Set<String> keys) {
        for (Control control : container.getItems()) {
            if (control instanceof FieldEdit) {
                keys.addAll(((FieldEdit) control).getFilterKeys());
            } else if (control instanceof Container) {
                filterKeys((Container) control, keys);
            }
        }
    }

    /** The user clicks the panel's search: the report queries with the panel's values. */
    public void search() {
        ((ReportView) getView()).query();
    }
}
