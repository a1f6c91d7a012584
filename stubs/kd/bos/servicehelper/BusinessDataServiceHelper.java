// Stand-in of the platform's business data service: whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * The field list is ignored and the whole stored object comes back, unlike the platform, which
     * loads only the named fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The objects by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject o : Store.find(entity, filters)) {
            found.put(o.getPkValue(), o);
        }
        return found;
    }

    /** The objects of those primary keys that the store holds, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entity, pk);
            if (o != null) {
                found.put(o.getPkValue(), o);
            }
        }
        return found;
    }

    /** The cache is the store itself here. */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    /** The objects that match, in the store's order (an order asked for is not applied). */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return load(entity, fields, filters);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** The objects that pass the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, "id", filters);
    }


    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    /** The objects of those primary keys that the store holds. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject one = Store.load(type.getName(), pk);
            if (one != null) {
                found.add(one);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }
}
