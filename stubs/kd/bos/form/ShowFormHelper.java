// Stand-in of the platform's show form helper: the parameter of a base entity's list, shown to
// pick rows.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /**
     * Ignores multiSelect, unlike the platform, which sets multiple selection from it.
     */
    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityNumber);
        return p;
    }
}
