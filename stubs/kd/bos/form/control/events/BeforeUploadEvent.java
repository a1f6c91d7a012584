// Stand-in of the platform's event before a file upload starts.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
