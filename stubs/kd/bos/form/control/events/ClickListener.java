// Stand-in of the platform's click listener of buttons and other controls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject e) {
    }
}
