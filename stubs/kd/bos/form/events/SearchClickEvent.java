// Stand-in of the platform's search click of a filter panel: the filters it will apply, under
// "customfilter" one map per column with "FieldName" and "Value".
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        List<Map<String, List<Object>>> filters = filterValues.get("customfilter");
        return filters == null || filters.isEmpty() ? null : filters.get(0);
    }
}
