// Stand-in of the platform's filter grid: the entity it filters, the fields it offers and the
// condition a person has entered (its state), which SetValue replaces.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<?> filterColumns = new ArrayList<>();

    public FilterGrid(String key) {
        super(key);
    }

    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<?> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<?> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
