// Stand-in of the platform's hyperlink click in a list: the field and the row clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private final Object pkValue;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex, Object pkValue) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.pkValue = pkValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The primary key of the clicked row. */
    public Object getPkValue() {
        return pkValue;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
