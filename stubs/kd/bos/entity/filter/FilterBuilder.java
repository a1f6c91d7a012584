// Stand-in of the platform's filter builder: the rows of a filter grid's condition as one QFilter on the entity,
// each row "field compare values" (a list of values is an "in"), and-ed; "1 = 1" when there is none.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter() {
        filter = QFilter.of("1 = 1");
        for (SimpleFilterRow row : condition == null ? List.<SimpleFilterRow>of() : condition.getFilterRow()) {
            List<Object> values = row.getValue();
            String cp = row.getCompareType() == null || values.size() > 1 ? "in" : row.getCompareType();
            filter.and(new QFilter(row.getFieldName(), cp, "in".equals(cp) ? values : values.get(0)));
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
