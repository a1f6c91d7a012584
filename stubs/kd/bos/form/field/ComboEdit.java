// Stand-in of the platform's combo field control: the items it offers, by default its field's.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private final IDataEntityProperty property;
    private List<ComboItem> comboItems;
    private boolean mustInput;

    public ComboEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Null until a plug-in sets them: then the field's declared items are offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
