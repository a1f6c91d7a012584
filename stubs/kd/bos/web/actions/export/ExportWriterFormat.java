// Stand-in of the platform's export writer format: the entity and the field keys of an export.
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.List;

public class ExportWriterFormat {
    private String entityNumber;
    private List<String> fields = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /** Adds the format's field keys to the list and returns it. */
    public List<String> listFields(List<String> into) {
        into.addAll(fields);
        return into;
    }
}
