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
        return (T) obj;
    }
}
