// Stand-in of the platform's button: a control a user clicks.
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
