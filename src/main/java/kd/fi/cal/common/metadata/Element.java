/*
 * A form element known only by its key and caption, for fields added to a form at run time.
 * EntryElement extends it for entry grids.
 */
package kd.fi.cal.common.metadata;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * A field a form gets at run time: its key and caption; the view shows it in a control.
 */
public class Element {
    private String name;
    private String caption;

    /**
     * Leaves name and caption null until the setters are called.
     */
    public Element() {
    }

    public Element(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The control that shows the field in the view. */
    public Control getControl(IFormView view) {
        // The control is built from the element's key alone.
        return new Control(name);
    }
}
