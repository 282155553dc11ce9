// Stand-in for the platform's decimal field control.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

    /** The stand-in shows no summary row: the setting is not kept. */
    public void setSummary(int summary) {
    }
}
