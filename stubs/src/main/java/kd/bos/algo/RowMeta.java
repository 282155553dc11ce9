// Stand-in for the platform's row meta: the fields of a data set's rows, in order.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    /** The place of the field, by name, case-insensitive; a field not there is an error. */
    public int getFieldIndex(String name) {
        int index = getFieldIndex(name, false);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name + " among " + Arrays.toString(getFieldNames()));
        }
        return index;
    }

    /** The place of the field, or -1 when it is not there and failIfNotFound is false. */
    public int getFieldIndex(String name, boolean failIfNotFound) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfNotFound) {
            return getFieldIndex(name);
        }
        return -1;
    }
}
