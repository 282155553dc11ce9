package kd.fi.pa.utils;

/**
 * Common helpers of the profitability analysis plug-ins.
 */
public class PAUtil {

    /**
     * Casts to the type the caller expects, so an unchecked cast stays in one place.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj) {
        // Nothing is checked here. A wrong type fails with ClassCastException where the caller
        // uses the result.
        return (T) obj;
    }

    /** No id: null, an empty text or 0. */
    public static boolean idIsNull(Object id) {
        // The text is trimmed first, so " 0 " and "  " also count as no id, as does 0L.
        return id == null || id.toString().trim().isEmpty() || "0".equals(id.toString().trim());
    }

    public static boolean idNotNull(Object id) {
        return !idIsNull(id);
    }
}
