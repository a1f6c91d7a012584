// Stand-in of the platform's event before a field's new value reaches the model.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEventArgs {
    private final Object value;

    public BeforeFieldPostBackEvent(Object source, Object value) {
        super(source);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
