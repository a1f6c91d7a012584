// Stand-in of the platform's set-filter event of a common filter column, with the values
// currently chosen in the panel's other columns.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(String fieldName, Map<String, List<Object>> commonFilterValues) {
        super(fieldName);
        this.commonFilterValues = commonFilterValues;
    }

    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
