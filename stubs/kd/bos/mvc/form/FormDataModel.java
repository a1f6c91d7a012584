// Stand-in of the platform's form data model: it holds the data entity and tells the view's
// plug-ins of each changed value (propertyChanged) and of added and deleted entry rows, except
// between beginInit and endInit. An entry inside an entry shows the rows of its parent's current
// row.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel extends AbstractFormDataModel implements IBillModel {
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private Consumer<AfterDeleteRowEventArgs> afterDeleteRow = e -> { };
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private boolean fromImport;
    private Consumer<AfterAddRowEventArgs> afterAddRow = e -> {
    };

    public FormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.listener = listener;
    }

    /** Who hears of deleted rows (afterDeleteRow). */
    public void setAfterDeleteRowListener(Consumer<AfterDeleteRowEventArgs> afterDeleteRow) {
        this.afterDeleteRow = afterDeleteRow;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryOf(key));
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        int row = entry == null ? -1 : getEntryCurrentRowIndex(entry);
        set(entry == null ? dataEntity : getEntryEntity(entry).get(row), key, value, row);
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        set(entry == null ? dataEntity : getEntryEntity(entry).get(row), key, value, row);
    }

    /** Sets a field of a row of an entry inside an entry, under the parent entry's row. */
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = entryOf(key);
        DynamicObject parent = getEntryEntity(parentOf(entry)).get(parentRow);
        set(parent.getDynamicObjectCollection(entry).get(row), key, value, row);
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        if (value == null && old instanceof DynamicObjectCollection) {
            // Clearing a multi-select field or an entry empties its rows.
            value = new DynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), target);
        }
        if (value instanceof Object[] && old instanceof DynamicObjectCollection) {
            // A multi-select field set to primary keys gets a row per key.
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), target);
            for (Object pk : (Object[]) value) {
                rows.addNew().set("fbasedataid", pk);
            }
            value = rows;
        }
        target.set(key, value);
        Object now = target.get(key);
        if (!Objects.equals(pk(old), pk(now))) {
            dataChanged = true;
        }
        if (initDepth == 0 && !Objects.equals(pk(old), pk(now))) {
            DynamicProperty p = target.getDataEntityType().addProperty(key);
            listener.accept(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, target, old, now)}));
        }
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The entry that holds a field, when the head does not. */
    private String entryOf(String key) {
        DynamicProperty p = dataEntity.getDataEntityType().findField(key);
        if (p == null && key.endsWith("_id")) {
            // A base data field's id ("storageorgunit_id") lives where the field does.
            p = dataEntity.getDataEntityType().findField(key.substring(0, key.length() - 3));
        }
        return p == null || p.getParent() == dataEntity.getDataEntityType() ? null : p.getParent().getName();
    }

    /** The entry that holds an entry, or null when the head holds it. */
    private String parentOf(String entry) {
        DynamicProperty p = dataEntity.getDataEntityType().findField(entry);
        return p == null || p.getParent() == dataEntity.getDataEntityType() ? null : p.getParent().getName();
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth--;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    /** An entry's rows; a sub-entry's are those of its parent entry's current row. */
    public DynamicObjectCollection getEntryEntity(String entry) {
        DynamicProperty p = dataEntity.getDataEntityType().findField(entry);
        if (p != null && p.getParent() != dataEntity.getDataEntityType() && p.getParent().getName() != null) {
            String parent = p.getParent().getName();
            DynamicObjectCollection parents = getEntryEntity(parent);
            int row = getEntryCurrentRowIndex(parent);
            if (row < parents.size()) {
                return parents.get(row).getDynamicObjectCollection(entry);
            }
        }
        return dataEntity.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** Adds a row and tells the plug-ins (afterAddRow). */
    public int createNewEntryRow(String entry) {
        DynamicObject row = getEntryEntity(entry).addNew();
        int index = getEntryEntity(entry).size() - 1;
        DynamicProperty p = dataEntity.getDataEntityType().findField(entry);
        afterAddRow.accept(new AfterAddRowEventArgs(p, new RowDataEntity[] {new RowDataEntity(index, row)}));
        return index;
    }

    /** Adds rows one by one, each told to the plug-ins. */
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    public void setAfterAddRowListener(Consumer<AfterAddRowEventArgs> afterAddRow) {
        this.afterAddRow = afterAddRow;
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        dataChanged = true;
        if (initDepth == 0) {
            afterDeleteRow.accept(new AfterDeleteRowEventArgs(dataEntity.getDataEntityType().findField(entry), rows));
        }
    }

    public String getChangeDesc() {
        return dataChanged ? dataEntity.getDataEntityType().getName() : "";
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /** The row a person is on in an entry: 0 until a row is focused. */
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

}
