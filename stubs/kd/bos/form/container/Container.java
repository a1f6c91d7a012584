// Stand-in of the platform's container control: a panel that can be collapsed.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private Boolean collapse = Boolean.FALSE;

    public Container(String key) {
        super(key);
    }

    public void setCollapse(Boolean collapse) {
        this.collapse = collapse;
    }

    public Boolean getCollapse() {
        return collapse;
    }
}
