package kd.fi.pa.utils;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 数据集: helpers of the data sets that queries give.
 */
public class AlgoUtil {

    /** The row's values in the order of the row meta's fields, so a map function can copy and extend them. */
    public static Object[] rowToObjects(Row row, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        Object[] values = new Object[fields.length];
        // Values are read by field name, so values[i] always belongs to fields[i].
        for (int i = 0; i < fields.length; i++) {
            values[i] = row.get(fields[i].getName());
        }
        return values;
    }
}
