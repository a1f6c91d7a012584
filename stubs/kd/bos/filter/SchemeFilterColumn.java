// Stand-in of the platform's scheme filter column of a list's filter panel: its combo items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
