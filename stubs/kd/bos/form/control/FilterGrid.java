// Stand-in of the platform's filter grid: an entity, its filter columns and the user's condition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGrid(String key) {
        super(key);
    }

    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setFilterColumns(List filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
