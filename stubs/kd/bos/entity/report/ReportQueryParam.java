// Stand-in of the platform's report query parameter: the filter a report opens with.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
