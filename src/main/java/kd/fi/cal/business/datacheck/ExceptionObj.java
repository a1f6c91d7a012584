/*
 * Carries one faulty object from a data check to its repair. The id and entity type are fixed at
 * construction, while the description and extra information stay null until they are set and can
 * be changed later.
 */
package kd.fi.cal.business.datacheck;

/**
 * A faulty object found by a data check: its id and type (entity number), what is wrong and any
 * extra information the check keeps for its repair.
 */
public class ExceptionObj {
    private final Long objId;
    private final String objType;
    private String description;
    private String extralInfo;

    public ExceptionObj(Long objId, String objType) {
        this.objId = objId;
        this.objType = objType;
    }

    public Long getObjId() {
        return objId;
    }

    public String getObjType() {
        return objType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtralInfo() {
        return extralInfo;
    }

    public void setExtralInfo(String extralInfo) {
        this.extralInfo = extralInfo;
    }
}
