// Stand-in for the platform's save service: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
