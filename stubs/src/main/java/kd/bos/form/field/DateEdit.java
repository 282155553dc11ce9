// Stand-in for the platform's date field control.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
