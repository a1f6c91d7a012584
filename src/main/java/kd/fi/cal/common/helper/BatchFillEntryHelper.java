/*
 * Copies each non-empty field of one entry row into the same field of every later row where that
 * field is null. The copy goes through the data model's setValue, one cell at a time.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * Batch fill of an entry: the values of the selected row go into the empty fields of the rows
 * below it.
 */
public class BatchFillEntryHelper {

    public void batchFill(IFormView view, String entry) {
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(entry);
        int[] selected = grid.getSelectRows();
        // The first selected row is the source; with no selection, the current row is used.
        int from = selected.length > 0 ? selected[0] : model.getEntryCurrentRowIndex(entry);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        // A negative index, such as no current row, or an index beyond the rows does nothing.
        if (from < 0 || from >= rows.size()) {
            return;
        }
        DynamicObject source = rows.get(from);
        for (DynamicProperty p : source.getDataEntityType().getProperties()) {
            Object value = source.get(p.getName());
            // The id, nested entry collections and null source values are skipped. An empty string
            // is not null, so it is copied.
            if ("id".equalsIgnoreCase(p.getName()) || p.getEntryType() != null || value == null) {
                continue;
            }
            // Only rows after the source are filled. With rows 0 to 3 and row 1 selected, rows 2
            // and 3 take its values where they are null, and values already present are never
            // overwritten.
            for (int row = from + 1; row < rows.size(); row++) {
                if (rows.get(row).get(p.getName()) == null) {
                    model.setValue(p.getName(), value, row);
                }
            }
        }
    }
}
