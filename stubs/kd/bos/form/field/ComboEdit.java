// Stand-in of the platform's combo field editor: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<ComboItem> selectedStore = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The items the control keeps as selectable in its store. */
    public void selectedStore(List<ComboItem> items) {
        this.selectedStore = items;
    }

    public List<ComboItem> getSelectedStore() {
        return selectedStore;
    }
}
