// Stand-in of the platform's container panel: collapsed or not.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private boolean collapse;

    public Container(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
