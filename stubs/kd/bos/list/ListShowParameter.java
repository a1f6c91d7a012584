// Stand-in of the platform's list show parameter: a list of one bill form, with its filter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The parameter the list page itself is shown with: this one. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public void setUseOrgId(long useOrgId) {
        setCustomParam("useorgid", useOrgId);
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setAppId(String appId) {
        setCustomParam("appid", appId);
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }
}
