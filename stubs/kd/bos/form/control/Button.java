// Stand-in of the platform's Button: only the members that the plug-ins call.
package kd.bos.form.control;

public class Button {

}
