package kd.fi.pa.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.form.CoreShowFormHelper;

/**
 * 基础资料: pickers of base data.
 */
public class BaseDataUtil {

    /** The lookup list of the entity, modal, with the rows of the ids in selected ("1,2") ticked. */
    public static ListShowParameter createF7ShowParameter(String formId, boolean multiSelect, String selected) {
        ListShowParameter parameter = CoreShowFormHelper.createShowListForm(formId, multiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Null or empty text leaves no row ticked. "1,2" splits into "1" and "2", and spaces
        // around the ids are kept.
        if (StringUtils.isNotEmpty(selected)) {
            parameter.setSelectedRows(selected.split(","));
        }
        return parameter;
    }
}
