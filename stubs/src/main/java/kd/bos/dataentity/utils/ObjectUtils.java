// Stand-in for the platform's object helper: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    /** True for null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object object) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(object);
    }
}
