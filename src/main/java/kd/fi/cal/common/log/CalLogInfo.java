package kd.fi.cal.common.log;

/**
 * One entry of the module's operation log: the form, the operation, what happened, the org.
 */
public class CalLogInfo {
    private String formId;
    private String opName;
    private String content;
    private long orgId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
