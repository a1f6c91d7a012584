// Stand-in of the platform's click listener: told when a user clicks a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
