// Stand-in of the platform's event before a toolbar item runs.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeItemClickEvent extends CancelEventArgs {
    private final String itemKey;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
