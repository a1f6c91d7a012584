// Stand-in of the platform's list show parameter: a list of one bill form, with its filter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The rows a linked list opens with. */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The parameter the list page itself is shown with: this one. */
    public FormShowParameter getShowParameter() {
        return this;
    }
}
