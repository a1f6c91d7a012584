// Stand-in of the platform's multi-select combo field editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
    public MulComboEdit(String key) {
        super(key);
    }
}
