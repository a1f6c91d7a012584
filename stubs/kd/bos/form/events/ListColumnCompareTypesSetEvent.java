// Stand-in of the platform's event that sets the compare types of a list column.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.CompareType;

public class ListColumnCompareTypesSetEvent {
    private final String listFieldKey;
    private final List<CompareType> compareTypes;
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ListColumnCompareTypesSetEvent(String listFieldKey, List<CompareType> compareTypes) {
        this.listFieldKey = listFieldKey;
        this.compareTypes = compareTypes;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<CompareType> getListColumnCompareTypes() {
        return compareTypes;
    }

    /** The values a combo column offers to compare with. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
