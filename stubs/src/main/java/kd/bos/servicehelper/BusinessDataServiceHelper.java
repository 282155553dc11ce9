// Stand-in for the platform's business data service: full objects from the in-memory store, references loaded.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.type(entityName));
    }

    /** The stored object, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /**
     * selectProperties is ignored, so the whole stored object comes back; the platform loads only
     * the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> objects = Store.find(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /**
     * Nothing is cached here: each call reads the store as loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /** The stored objects of those ids, keyed by id; ids not stored are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = Store.load(entityName, pk);
            if (object != null) {
                objects.put(object.getPkValue(), object);
            }
        }
        return objects;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        Store.find(entityName, filters).forEach(object -> objects.put(object.getPkValue(), object));
        return objects;
    }

    /**
     * selectProperties is ignored; whole objects are loaded in the orderBy order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        Store.query(entityName, "id", filters, orderBy, -1)
                .forEach(row -> objects.put(row.getPkValue(), Store.load(entityName, row.getPkValue())));
        return objects;
    }

    /**
     * selectProperties is ignored here too.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> Store.load(type.getName(), pk)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }
}
