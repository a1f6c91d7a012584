// Stand-in of the platform's entry grid: the rows a user selected, the rows it shows and its
// listeners (row click, data bind, hyperlink).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private Supplier<List<Control>> columns = List::of;
    private int[] selectRows = new int[0];
    private final IDataModel model;
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public EntryGrid(String key) {
        this(key, null);
    }

    public EntryGrid(String key, IDataModel model) {
        super(key);
        this.model = model;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows = new int[] {row};
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    /** Selects the rows; the focused row is not kept. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        selectRows = newRows.stream().mapToInt(Integer::intValue).toArray();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!dataBindListeners.contains(listener)) {
            dataBindListeners.add(listener);
        }
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The rows the grid shows: all rows of its entry. */
    public EntryData getEntryData() {
        return new EntryData(model.getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        public EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }
    }

    /** The controls of the grid's columns. */
    public List<Control> getControls() {
        return columns.get();
    }

    public void setColumns(Supplier<List<Control>> columns) {
        this.columns = columns;
    }
}
