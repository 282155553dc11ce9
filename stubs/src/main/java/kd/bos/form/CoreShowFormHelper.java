// Stand-in for the platform's form helper: the parameter of a lookup list of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    /** A lookup list of the entity, choosing one row or several. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
