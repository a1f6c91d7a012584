// Stand-in of the platform's event before a filter panel column's F7 list opens: like a column's
// set-filter event, it takes the plug-ins' filters.
package kd.bos.form.field.events;

import kd.bos.form.events.SetFilterEvent;

public class BeforeFilterF7SelectEvent extends SetFilterEvent {
    public BeforeFilterF7SelectEvent(String fieldName) {
        super(fieldName);
    }
}
