/*
 * An immutable triple, set once through the constructor and only read afterwards; nothing checks
 * that the link type or the filter text is well formed.
 */
package kd.fi.cal.common.model;

/**
 * Where a log row points: the target form, how to open it ("form" for a bill, else a list) and
 * the filter as JSON ({"field": value} or {"field": [values]}).
 */
public class LogLinkInfo {
    private String targetFormId;
    private String linkType;
    private String filterJson;

    public LogLinkInfo(String targetFormId, String linkType, String filterJson) {
        this.targetFormId = targetFormId;
        this.linkType = linkType;
        this.filterJson = filterJson;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getFilterJson() {
        return filterJson;
    }
}
