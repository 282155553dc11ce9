// Stand-in for the platform's multi-select base data field: its picker works as a base data field's.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
