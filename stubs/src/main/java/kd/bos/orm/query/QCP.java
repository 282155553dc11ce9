// Stand-in for the platform's filter compare operators.
package kd.bos.orm.query;

/**
 * Only equals and in are defined, unlike the platform's QCP, which also names like, not equals and
 * the ordering operators.
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
