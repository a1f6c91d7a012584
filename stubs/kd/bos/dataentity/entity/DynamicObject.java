// Stand-in of the platform's DynamicObject: a property bag with a type. A base data reference
// holds the referenced DynamicObject, set by object or by id (name or name_id); an entry is a
// DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.orm.impl.Store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

public class DynamicObject implements JSONAware {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.findProperty(name) != null || values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        DynamicProperty p = type.findProperty(name);
        if (p != null && p.getEntryType() != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType(), this);
            values.put(k, rows);
            return rows;
        }
        if (p instanceof kd.bos.entity.property.TextProp) {
            // A text field that holds nothing reads as empty text, as on the platform.
            return "";
        }
        if (k.endsWith("_id") && isRef(name.substring(0, name.length() - 3))) {
            DynamicObject ref = getDynamicObject(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ref.getPkValue();
        }
        int dot = k.indexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        // A reference kept as its bare id (a field no metadata declares): its id is that value.
        if (dot > 0 && "id".equals(k.substring(dot + 1)) && values.get(k.substring(0, dot)) != null) {
            return values.get(k.substring(0, dot));
        }
        // A name the type does not declare reads as null here, where the platform throws.
        return p == null ? null : p.getDefaultValue();
    }

    public void set(String name, Object value) {
        if (key(name).endsWith("_id") && type.findProperty(name) == null && isRef(name.substring(0, name.length() - 3))) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        // A name the type lacks is added to it here, where the platform throws for an undeclared
        // property.
        DynamicProperty p = type.addProperty(name);
        if (value instanceof DynamicObject && p.getRefEntity() == null && p.getEntryType() == null) {
            p.setRefEntity(((DynamicObject) value).getDataEntityType().getName());
        }
        if (value instanceof DynamicObjectCollection && p.getEntryType() == null) {
            p.setEntryType(((DynamicObjectCollection) value).getDynamicObjectType());
        }
        if (value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection) && p.getRefEntity() != null) {
            value = isEmptyId(value) ? null : Store.reference(p.getRefEntity(), value);
        }
        if (value instanceof Character) {
            value = value.toString();
        }
        if (value == null && p.getDefaultValue() != null && type instanceof kd.bos.entity.EntryType) {
            // A typed cell of an entry row (a number, a check box) cleared takes its empty value,
            // as the entry grid keeps it.
            value = p.getDefaultValue();
        }
        values.put(key(name), value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type.addProperty(name);
        p.setEntryType(new EntryType(name));
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** A copy whose entries are copied too; references stay shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy());
                }
                v = rows;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    /**
     * Its base data references, in its entry rows too, read their stored targets again, as a load
     * reads them on the platform: a target saved after this object was is seen.
     */
    public DynamicObject readReferences() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DynamicObject::readReferences);
            } else if (v instanceof DynamicObject && isRef(e.getKey())) {
                e.setValue(Store.target((DynamicObject) v));
            }
        }
        return this;
    }

    public String toString() {
        return type.getName() + values;
    }

    /** Its values as JSON: a referenced object and entry rows as nested objects. */
    public String toJSONString() {
        return JSON.toJSONString(values);
    }

    private boolean isRef(String name) {
        DynamicProperty p = type.findProperty(name);
        return p != null && p.getRefEntity() != null;
    }

    private static boolean isEmptyId(Object v) {
        return v instanceof Number && ((Number) v).longValue() == 0L || "".equals(v) || "0".equals(v);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
