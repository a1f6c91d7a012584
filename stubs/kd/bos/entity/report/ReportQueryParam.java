// Stand-in of the platform's report query parameter: the filter a report opens with.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;
    private java.util.Map<String, Object> customParam = new java.util.HashMap<>();

    public java.util.Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(java.util.Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
