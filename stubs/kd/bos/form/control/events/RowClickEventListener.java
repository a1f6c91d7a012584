// Stand-in of the platform's listener told when a user clicks an entry row.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
