// Stand-in for the platform's item class field: a base data field whose entity its type field names.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
