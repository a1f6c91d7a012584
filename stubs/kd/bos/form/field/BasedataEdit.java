// Stand-in of the platform's base data field control: it holds its F7, quick-add and detail view
// listeners and its F7 filter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Consumer;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.orm.query.QFilter;

/**
 * Listeners of each kind gather in their own list, which its getter hands out as is; duplicates
 * stay, and setQFilter replaces the single F7 filter.
 */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> quickAddNewListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();
    private QFilter qFilter;

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        quickAddNewListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public List<Consumer<BeforeF7ViewDetailEvent>> getViewDetailListeners() {
        return viewDetailListeners;
    }

    /** The filter the field's F7 list applies. */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public List<BeforeQuickAddNewListener> getQuickAddNewListeners() {
        return quickAddNewListeners;
    }
}
