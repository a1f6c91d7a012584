// Stand-in of the platform's combo item: a value and its caption.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Items start visible; the no-argument constructor leaves caption and value null.
 */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    private boolean itemVisible = true;

    public ComboItem() {
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
