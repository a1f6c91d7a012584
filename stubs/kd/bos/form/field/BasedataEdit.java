// Stand-in of the platform's base data field control: it holds its F7 and quick-add listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> quickAddNewListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        quickAddNewListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public List<BeforeQuickAddNewListener> getQuickAddNewListeners() {
        return quickAddNewListeners;
    }
}
