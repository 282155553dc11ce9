// Stand-in for the platform's report column: the field of the report's rows it shows, its caption and type.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import standin.Values;

public abstract class AbstractReportColumn {

    private String fieldKey;
    private LocaleString caption;
    private String fieldType;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /** Whether the report's total row sums the column. */
    public boolean isSummary() {
        return false;
    }

    /** A value of the column as the grid shows it. */
    public String show(Object value) {
        return Values.format(value);
    }
}
