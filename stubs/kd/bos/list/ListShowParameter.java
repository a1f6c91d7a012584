// Stand-in of the platform's list show parameter: a list of one bill form, with its filter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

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

    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private Long useOrgId;
    private List<Long> useOrgIds;

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowQuickFilter() {
        return showQuickFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    /** The rows a linked query opens the list on. */
    public void addLinkQueryPkId(Object pk) {
        linkQueryPkIds.add(pk);
    }

    public List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }

    /** The rows a linked query opens the list on, as linked rows. */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        LinkQueryPkIdCollection pks = new LinkQueryPkIdCollection();
        linkQueryPkIds.forEach(pk -> pks.add(new LinkQueryPkId(pk)));
        return pks;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The parameter the list page itself is shown with: this one. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    /** The rows a linked query opens the list on, all at once. */
    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection pks) {
        linkQueryPkIds.clear();
        pks.forEach(pk -> linkQueryPkIds.add(pk.getPkId()));
    }
}
