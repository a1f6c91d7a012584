<<<<<<< HEAD
// Stand-in of the platform's entry grid: the rows a person has selected and its hyperlink listeners.
=======
// Stand-in of the platform's entry grid: the rows a user selected and the row click listeners.
>>>>>>> main
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

<<<<<<< HEAD
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
=======
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
>>>>>>> main

    public EntryGrid(String key) {
        super(key);
    }

<<<<<<< HEAD
    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

=======
>>>>>>> main
    public int[] getSelectRows() {
        return selectRows.clone();
    }

<<<<<<< HEAD
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
=======
    public void selectRows(int row) {
        selectRows = new int[] {row};
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
>>>>>>> main
}
