// Stand-in of the platform's field editor: the control of one field of a form.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }
}
