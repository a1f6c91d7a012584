// Stand-in of the platform's listener told when an entry grid binds its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
