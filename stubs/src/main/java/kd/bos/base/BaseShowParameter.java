// Stand-in for the platform's base data show parameter: a base data or bill form opened with its parent's form id.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private String parentFormId;

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }
}
