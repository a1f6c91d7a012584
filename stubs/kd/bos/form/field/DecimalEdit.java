// Stand-in of the platform's decimal field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DecimalEdit extends Control {
    public DecimalEdit(String key) {
        super(key);
    }
}
