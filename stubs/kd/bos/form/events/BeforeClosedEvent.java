// Stand-in of the platform's event before a form closes.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
