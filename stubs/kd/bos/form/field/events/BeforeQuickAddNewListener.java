// Stand-in of the platform's listener told before a base data field's quick-add form opens.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent e);
}
