// Stand-in for the platform's reference check of base data: whether any stored row refers to a row.
package kd.bos.servicehelper.basedata;

import standin.Store;

public class BaseDataRefrenceHelper {

    /** Whether a base data or multi-select base data field of any stored row, entries included, holds that row. */
    public static boolean isRefrenced(String entityName, Object pk) {
        return Store.referenced(entityName, pk);
    }
}
