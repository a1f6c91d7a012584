// Stand-in of the platform's EntryGrid: only the members that the plug-ins call.
package kd.bos.form.control;

public class EntryGrid {

}
