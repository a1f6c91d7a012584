// Stand-in of the platform's event that sets the compare types of a list column.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.list.ListColumnCompareType;

public class ListColumnCompareTypesSetEvent {
    private final String listFieldKey;
    private List<ListColumnCompareType> compareTypes;
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ListColumnCompareTypesSetEvent(String listFieldKey, List<ListColumnCompareType> compareTypes) {
        this.listFieldKey = listFieldKey;
        this.compareTypes = compareTypes;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ListColumnCompareType> getListColumnCompareTypes() {
        return compareTypes;
    }

    public void setListColumnCompareTypes(List<ListColumnCompareType> compareTypes) {
        this.compareTypes = compareTypes;
    }

    /** The values a combo column offers to compare with. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
