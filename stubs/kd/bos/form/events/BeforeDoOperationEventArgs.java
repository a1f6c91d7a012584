// Stand-in of the platform's event before an operation runs; its source is the FormOperate.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
