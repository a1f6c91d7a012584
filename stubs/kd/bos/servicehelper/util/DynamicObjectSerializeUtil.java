// Stand-in of the platform's data entity serializer: objects of a type to JSON text and back.
// A base data value travels as its entity and id (read back as the store's reference), entry
// rows as nested objects, a date as its epoch milliseconds.
package kd.bos.servicehelper.util;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.Store;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objects, DynamicObjectType type) {
        JSONArray all = new JSONArray();
        for (Object o : objects) {
            all.add(write((DynamicObject) o));
        }
        return all.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray all = JSON.parseArray(text);
        Object[] objects = new Object[all.size()];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject o = new DynamicObject(type);
            read(o, all.getJSONObject(i));
            objects[i] = o;
        }
        return objects;
    }

    private static JSONObject write(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty p : obj.getDataEntityType().getProperties().toArray(new DynamicProperty[0])) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(write(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                JSONObject ref = new JSONObject();
                ref.put("@entity", ((DynamicObject) v).getDataEntityType().getName());
                ref.put("@id", ((DynamicObject) v).getPkValue());
                v = ref;
            } else if (v instanceof Date) {
                JSONObject date = new JSONObject();
                date.put("@date", ((Date) v).getTime());
                v = date;
            }
            json.put(p.getName(), v);
        }
        return json;
    }

    private static void read(DynamicObject obj, JSONObject json) {
        for (String key : json.keySet()) {
            Object v = json.get(key);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object row : (JSONArray) v) {
                    read(rows.addNew(), (JSONObject) row);
                }
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("@entity")) {
                JSONObject ref = (JSONObject) v;
                obj.set(key, Store.reference(ref.getString("@entity"), ref.get("@id")));
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey("@date")) {
                obj.set(key, new Date(((JSONObject) v).getLongValue("@date")));
            } else {
                obj.set(key, v);
            }
        }
    }
}
