// Stand-in for the platform's large text field: its full text is kept in its tag field (KEY_tag), and a click on the field or its detail button goes to detailClick.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

public class LargeTextEdit extends FieldEdit {

    /** The user clicks the field's detail button. */
    public void detailClick(Map<String, Object> args) {
    }

    /** A click on the field also clicks its detail button. */
    @Override
    public void fireClick() {
        super.fireClick();
        detailClick(new HashMap<>());
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
