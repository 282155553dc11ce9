// Stand-in for the platform's data writer: writes objects to the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {

    public static void update(DynamicObjectType type, DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }
}
