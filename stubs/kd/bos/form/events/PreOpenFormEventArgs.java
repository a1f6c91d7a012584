// Stand-in of the platform's event before a form opens; its source is the show parameter.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends CancelEventArgs {
    public PreOpenFormEventArgs(Object showParameter) {
        super(showParameter);
    }
}
