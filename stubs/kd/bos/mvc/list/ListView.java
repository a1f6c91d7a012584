// Stand-in of the platform's list view: the list of one bill form, its filter panel values and
// the rows a user picked.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private List<? extends FilterColumn> filterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private int refreshCount;

    public ListView(ListShowParameter formShowParameter) {
        super(formShowParameter);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The list loads its rows again: counted, so a run can tell. */
    public void refresh() {
        // Only counts here and reloads no rows, unlike the platform's list view, which queries its
        // data again.
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public List<? extends FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<? extends FilterColumn> filterColumns) {
        this.filterColumns = filterColumns;
    }

    protected Control createControl(String key) {
        return "billlistap".equals(key) ? new BillList(key) : super.createControl(key);
    }

    /** The columns of the filter panel's scheme, as last built. */
    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public void setSchemeFilterColumns(List<FilterColumn> schemeFilterColumns) {
        this.schemeFilterColumns = schemeFilterColumns;
    }
}
