// Stand-in of the platform's entity metadata cache: types are read from the plain metadata file
// /metadata.json (entity -> mainOrg, refs: base data field -> referenced entity, fields: plain
// fields, mulrefs: multiple base data field -> referenced entity (rows of fbasedataid), texts: text fields, combos and mulcombos (multiple choice): combo field ->
// [[value, name]...], types: field -> its kind (a class of kd.bos.entity.property, e.g.
// "QtyProp"), captions: field -> display name, entries: entry -> the same, entries inside entries
// too, with defaults: field -> the value a new row holds; nameProperty: the naming field of a base data type); an entity it does not name gets a bare type that grows with the data.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static JSONObject metadata;

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::build);
    }

    /** The declared metadata of an entity or form, or an empty object. */
    public static synchronized JSONObject metadata(String name) {
        if (metadata == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json")) {
                metadata = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject m = metadata.getJSONObject(name);
        return m == null ? new JSONObject() : m;
    }

    private static MainEntityType build(String name) {
        JSONObject m = metadata(name);
        MainEntityType type = m.containsKey("nameProperty") ? new BasedataEntityType(name, m.getString("nameProperty"))
                : new MainEntityType(name);
        type.setMainOrg(m.getString("mainOrg"));
        declare(type, m);
        return type;
    }

    /** Declares the fields of a type and its entries (an entry's rows may hold sub-entries). */
    private static void declare(DynamicObjectType type, JSONObject m) {
        JSONObject types = m.getJSONObject("types");
        if (types != null) {
            for (String field : types.keySet()) {
                String kind = types.getString(field);
                String className = "DynamicLocaleProperty".equals(kind)
                        ? "kd.bos.dataentity.metadata.dynamicobject." + kind : "kd.bos.entity.property." + kind;
                try {
                    type.addProperty((DynamicProperty) Class.forName(className)
                            .getConstructor(String.class, DynamicObjectType.class).newInstance(field, type));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("unknown field kind " + kind, e);
                }
            }
        }
        JSONObject entries = m.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                DynamicObjectType rowType = new EntryType(entry);
                rowType.setParent(type);
                declare(rowType, entries.getJSONObject(entry));
                type.addProperty(new EntryProp(entry, type, rowType));
            }
        }
        JSONObject refs = m.getJSONObject("refs");
        if (refs != null) {
            for (String field : refs.keySet()) {
                type.addProperty(new BasedataProp(field, type, refs.getString(field)));
            }
        }
        JSONArray fields = m.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            type.addProperty(fields.getString(i));
        }
        JSONObject mulRefs = m.getJSONObject("mulrefs");
        if (mulRefs != null) {
            for (String field : mulRefs.keySet()) {
                DynamicObjectType rowType = new EntryType(field);
                rowType.addProperty(new BasedataProp("fbasedataid", rowType, mulRefs.getString(field)));
                DynamicProperty p = type.addProperty(field);
                p.setRefEntity(mulRefs.getString(field));
                p.setEntryType(rowType);
            }
        }
        JSONArray texts = m.getJSONArray("texts");
        for (int i = 0; texts != null && i < texts.size(); i++) {
            type.addProperty(new TextProp(texts.getString(i), type));
        }
        for (String kind : new String[] {"combos", "mulcombos"}) {
            JSONObject combos = m.getJSONObject(kind);
            if (combos != null) {
                for (String field : combos.keySet()) {
                    ComboProp combo = type.addProperty("combos".equals(kind) ? new ComboProp(field, type) : new MulComboProp(field, type));
                    for (Object item : combos.getJSONArray(field)) {
                        JSONArray valueName = (JSONArray) item;
                        combo.getComboItems().add(new ValueMapItem(null, valueName.getString(0), new LocaleString(valueName.getString(1))));
                    }
                }
            }
        }
        JSONObject defaults = m.getJSONObject("defaults");
        for (String field : defaults == null || !(type instanceof EntryType) ? java.util.Set.<String>of() : defaults.keySet()) {
            // An entry's field with a default value: a new row holds it.
            type.addProperty(field).setDefaultValue(defaults.get(field));
        }
        JSONObject captions = m.getJSONObject("captions");
        if (captions != null) {
            for (String field : captions.keySet()) {
                type.addProperty(field).setDisplayName(captions.getString(field));
            }
        }
    }
}
