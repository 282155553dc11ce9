package kd.fi.pa.common.constant;

/**
 * 常量: the names of a model's data tables, from its table number.
 */
public class PACommonConstans {

    /** The model's summary data table. */
    public static String buildEntityName(String tableNumber) {
        return "pa_" + tableNumber;
    }

    /** The model's detail data table. */
    public static String buildDetailEntityName(String tableNumber) {
        // For example, table number "t01" gives "pa_t01" and "pa_t01_detail". A null number gives
        // "pa_null".
        return "pa_" + tableNumber + "_detail";
    }
}
