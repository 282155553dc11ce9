/*
 * Backs a small popup for typing one value. On new data it pre-fills the input from the "addValue"
 * custom parameter when one was passed. "determine" returns the input to the parent form and
 * closes the popup, and "reset" clears the input.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 文本控件录入
 */
public class PAShareRangeInputFormPlugin extends AbstractFormPlugin{
    private static final String DETERMINE = "determine";
    private static final String INPUT_VALUE = "inputvalue";
    private static final String RESET="reset";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object addValue = formShowParameter.getCustomParam("addValue");
        if (!Objects.isNull(addValue)) {
            getModel().setValue("inputvalue", addValue);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "reset" case runs only when a clicked item with that key reaches itemClick through
        // these registrations.
        addItemClickListeners(new String[]{DETERMINE,"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case DETERMINE:
                Object value = this.getView().getModel().getValue(INPUT_VALUE);
                // The raw field value, possibly null, goes back to the parent's closed callback
                // before the popup closes.
                this.getView().returnDataToParent(value);
                this.getView().close();
                break;
            case RESET:
                this.getView().getModel().setValue(INPUT_VALUE,null);
                break;
            default:
        }
    }
}
