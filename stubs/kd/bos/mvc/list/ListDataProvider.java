// Stand-in of the platform's list data provider: the rows of a list, read from the store with the
// list's fields and filters (the host sets the entity and filters), and whether a select-all loads
// primary keys only. A base data field of a row holds the referenced object, as on the platform.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private List<ListField> listFields = new ArrayList<>();

    public boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** The rows from start, at most limit of them (all when limit is negative). */
    public DynamicObjectCollection getData(int start, int limit) {
        StringBuilder fields = new StringBuilder("id");
        for (ListField f : listFields) {
            fields.append(',').append(f.getFieldName());
        }
        DynamicObjectCollection all = Store.query(entityId, fields.toString(), filters.toArray(new QFilter[0]), null, -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        for (int i = start; i < all.size() && (limit < 0 || rows.size() < limit); i++) {
            DynamicObject row = all.get(i);
            for (ListField f : listFields) {
                if (type.findProperty(f.getFieldName()) instanceof BasedataProp) {
                    Object id = row.get(f.getFieldName());
                    String ref = ((BasedataProp) type.findProperty(f.getFieldName())).getBaseEntityId();
                    row.set(f.getFieldName(), id == null || Long.valueOf(0L).equals(id) ? null : Store.reference(ref, id));
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
