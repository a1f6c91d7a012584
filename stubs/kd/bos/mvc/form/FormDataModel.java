// Stand-in of the platform's form data model: it holds the data entity and tells the view's
// plug-ins of each changed value (propertyChanged), except between beginInit and endInit.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel extends AbstractFormDataModel {
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.listener = listener;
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
        return row < rows.size() ? rows.get(row).get(key) : null;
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

    private void set(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initDepth == 0 && !Objects.equals(pk(old), pk(now))) {
            dataChanged = true;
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
        return p == null || p.getParent() == dataEntity.getDataEntityType() ? null : p.getParent().getName();
    }

    /** The row a person is on in an entry: 0 until a row is focused. */
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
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

    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryEntity(entry).size() - 1;
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public String getChangeDesc() {
        return dataChanged ? dataEntity.getDataEntityType().getName() : "";
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }
}
