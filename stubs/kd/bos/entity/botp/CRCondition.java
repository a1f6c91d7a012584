// Stand-in of the platform's conversion rule condition: a formula with its filter rows.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
