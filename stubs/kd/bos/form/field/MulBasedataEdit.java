// Stand-in of the platform's multi-select base data field: its value is a collection of rows that
// each hold one picked object in fbasedataid.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key) {
        super(key);
    }
}
