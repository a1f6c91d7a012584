// Stand-in of the platform's filter builder: the filter script of a condition and its text,
// which names each field by its caption; a row's values are joined by commas.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    /** [0] the script ("qty > '0' and ..."), [1] its text ("Quantity > 0 且 ..."). */
    public String[] buildFilterScript() {
        List<String> script = new ArrayList<>();
        List<String> text = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<String> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(String.valueOf(v)));
            String value = String.join(",", values);
            script.add(row.getFieldName() + " " + row.getCompareType() + " '" + value.replace("'", "''") + "'");
            IDataEntityProperty field = type.getAllFields().get(row.getFieldName());
            String caption = field == null ? row.getFieldName() : field.getDisplayName().toString();
            text.add(caption + " " + row.getCompareType() + " " + value);
        }
        return new String[] {String.join(" and ", script), String.join(" 且 ", text)};
    }
}
