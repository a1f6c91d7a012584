// Stand-in of the platform's amount field control.
package kd.bos.form.field;

public class AmountEdit extends DecimalEdit {
    public AmountEdit(String key) {
        super(key);
    }
}
