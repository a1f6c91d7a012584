<<<<<<< HEAD
// Stand-in of the platform's click listener of buttons and other controls.
=======
// Stand-in of the platform's click listener: told when a user clicks a control.
>>>>>>> main
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
<<<<<<< HEAD
    default void click(EventObject e) {
=======
    default void click(EventObject evt) {
>>>>>>> main
    }
}
