// Stand-in of the platform's event of an entry grid binding its rows.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private final RowDataEntity[] rows;

    public EntryGridBindDataEvent(Object source, RowDataEntity[] rows) {
        super(source);
        this.rows = rows;
    }

    public RowDataEntity[] getRows() {
        return rows;
    }
}
