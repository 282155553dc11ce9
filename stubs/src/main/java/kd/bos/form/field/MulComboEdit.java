// Stand-in for the platform's multi-select combo field: its items go to the client as a combo's; its value is the chosen values joined by ",".
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
