// Stand-in for the platform's large text field: its full text is kept in its tag field (KEY_tag), and a click on its detail button goes to detailClick.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends FieldEdit {

    /** The user clicks the field's detail button. */
    public void detailClick(Map<String, Object> args) {
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
