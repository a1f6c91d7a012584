// Stand-in of the platform's report filter: its items by name; a second item of a name is kept
// after the first, and lookups find the first.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        items.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : items) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }
}
