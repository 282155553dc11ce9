/*
 * Shows the enum values of one dimension as a tickable grid and returns the ticked ones to the
 * opening form. afterCreateNewData loads the dimension, creates one grid row per enum value and
 * pre-ticks those listed in selectedKeys. Clicking OK runs returnSelected, which collects the
 * ticked rows in grid order, checks the count against multiSelect, returns JSON and closes the
 * form.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.helper.PADimensionHelper;

/**
 * 枚举维度值选择: lists the enum values (entryentityenums) of the dimension named by the custom
 * param dimensionId, ticks those of selectedKeys, and on OK answers the ticked ones: a JSON
 * {"value","title"} when multiSelect is false, a JSON list of them when it is true.
 */
public class PADimensionEnumSelectFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";
    private static final String SELECT = "select";
    /**
     * VALUE and TITLE name the fields of the dimension's enum rows, of the grid rows and of the
     * returned JSON entries alike.
     */
    private static final String VALUE = "value";
    private static final String TITLE = "title";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener click never sees the OK button and nothing is returned.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        DynamicObject dimension = PADimensionHelper.loadDimension(parameter.getCustomParam("dimensionId"));
        // A missing dimension or one with no enum values leaves the grid empty; OK then answers
        // with nothing ticked.
        if (dimension == null) {
            return;
        }
        DynamicObjectCollection enums = dimension.getDynamicObjectCollection("entryentityenums");
        if (enums == null || enums.isEmpty()) {
            return;
        }
        Object selectedKeys = parameter.getCustomParam("selectedKeys");
        // selectedKeys is comma-separated and each part is trimmed, e.g. "A, B" gives {A, B};
        // matching is exact, so "a" does not tick "A".
        Set<String> selected = selectedKeys == null ? Set.of()
                : Arrays.stream(selectedKeys.toString().split(",")).map(String::trim).collect(Collectors.toSet());
        IDataModel model = this.getModel();
        // All rows are created before filling, so row index i takes enum i and the grid keeps the
        // dimension's order.
        model.batchCreateNewEntryRow(ENTRY, enums.size());
        for (int row = 0; row < enums.size(); row++) {
            DynamicObject item = enums.get(row);
            String value = item.getString(VALUE);
            model.setValue(VALUE, value, row);
            model.setValue(TITLE, item.getString(TITLE), row);
            model.setValue(SELECT, selected.contains(value), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            returnSelected();
        }
    }

    private void returnSelected() {
        IDataModel model = this.getModel();
        List<Map<String, String>> selected = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            // LinkedHashMap keeps "value" before "title" in each JSON entry.
            if (row.getBoolean(SELECT)) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put(VALUE, row.getString(VALUE));
                item.put(TITLE, row.getString(TITLE));
                selected.add(item);
            }
        }
        Object multiSelect = this.getView().getFormShowParameter().getCustomParam("multiSelect");
        // Only a text of "true", in any case, turns on multi-select; a missing param becomes
        // "null" and means single. Multi-select returns a list even when nothing is ticked.
        if (Boolean.parseBoolean(String.valueOf(multiSelect))) {
            this.getView().returnDataToParent(SerializationUtils.toJsonString(selected));
        } else if (selected.size() == 1) {
            this.getView().returnDataToParent(SerializationUtils.toJsonString(selected.get(0)));
        } else if (selected.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                    "PADimensionEnumSelectFormPlugin_0", "fi-pa-formplugin", new Object[0]));
            return;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。",
                    "PADimensionEnumSelectFormPlugin_1", "fi-pa-formplugin", new Object[0]));
            return;
        }
        // Reached only after data was returned, so a failed check never closes the form.
        this.getView().close();
    }
}
