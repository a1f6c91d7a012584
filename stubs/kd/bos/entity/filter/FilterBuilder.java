// Stand-in of the platform's filter builder: the rows of a filter condition and-ed into one QFilter
// (null when there are none), or written as a script with its text.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.type = entityType;
        this.condition = condition;
    }

    /** [0] the script ("qty > '0' and ..."), [1] its text ("Quantity > 0 且 ..."); values joined by commas. */
    public String[] buildFilterScript() {
        java.util.List<String> script = new java.util.ArrayList<>();
        java.util.List<String> text = new java.util.ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            java.util.List<String> values = new java.util.ArrayList<>();
            row.getValue().forEach(v -> values.add(String.valueOf(v)));
            String value = String.join(",", values);
            script.add(row.getFieldName() + " " + row.getCompareType() + " '" + value.replace("'", "''") + "'");
            kd.bos.dataentity.metadata.IDataEntityProperty field = type.getAllFields().get(row.getFieldName());
            String caption = field == null ? row.getFieldName() : field.getDisplayName().toString();
            text.add(caption + " " + row.getCompareType() + " " + value);
        }
        return new String[] {String.join(" and ", script), String.join(" 且 ", text)};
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
