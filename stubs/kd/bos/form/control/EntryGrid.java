// Stand-in of the platform's entry grid: the rows the user selected.
package kd.bos.form.control;

import java.util.List;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user (or a plug-in) selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        selectRows = newRows.stream().mapToInt(Integer::intValue).toArray();
    }
}
