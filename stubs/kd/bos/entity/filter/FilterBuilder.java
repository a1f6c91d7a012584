// Stand-in of the platform's filter builder: the rows of a filter condition and-ed into one QFilter
// (null when there are none).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter() {
        filter = null;
        for (SimpleFilterRow row : condition == null ? java.util.List.<SimpleFilterRow>of() : condition.getFilterRow()) {
            java.util.List<Object> values = row.getValue();
            QFilter one = values.size() == 1 ? new QFilter(row.getFieldName(), row.getCompareType(), values.get(0))
                    : new QFilter(row.getFieldName(), "in", values);
            filter = filter == null ? one : filter.and(one);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
