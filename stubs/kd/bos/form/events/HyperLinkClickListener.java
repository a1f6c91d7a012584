// Stand-in of the platform's listener told when a user clicks a hyperlink field of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
