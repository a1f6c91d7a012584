// Stand-in of the platform's combo field editor: its field, its items and whether it must be
// filled.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private final IDataEntityProperty property;
    private List<ComboItem> items = new ArrayList<>();
    private boolean mustInput;
    private List<ComboItem> selectedStore = new ArrayList<>();

    public ComboEdit(String key) {
        this(key, null);
    }

    public ComboEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
    }

    public List<ComboItem> getComboItems() {
        return items;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getFieldKey() {
        return getKey();
    }

    /** The items the control keeps as selectable in its store. */
    public void selectedStore(List<ComboItem> items) {
        this.selectedStore = items;
    }

    public List<ComboItem> getSelectedStore() {
        return selectedStore;
    }
}
