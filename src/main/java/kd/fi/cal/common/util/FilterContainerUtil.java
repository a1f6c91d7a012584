/*
 * Edits a search's filter values in place, before the search uses them.
 */
package kd.fi.cal.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.FilterContainerSearchClickArgs;

public class FilterContainerUtil {

    /**
     * Drops the custom filter of a field from a search, so the query is not narrowed by it.
     */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> customFilters = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilters != null) {
            // A filter goes when its FieldName list holds the field as an element; filters without
            // FieldName stay, and with no customfilter entry nothing changes.
            customFilters.removeIf(filter -> filter.get("FieldName") != null && filter.get("FieldName").contains(fieldName));
        }
    }
}
