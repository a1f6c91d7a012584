// Stand-in of the platform's text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public TextEdit(String key) {
        super(key);
    }
}
