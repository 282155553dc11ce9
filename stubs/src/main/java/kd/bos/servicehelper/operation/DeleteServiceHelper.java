// Stand-in for the platform's delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {

    /** Deletes the rows that pass the filters and returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
