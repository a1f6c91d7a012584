// Stand-in of the platform's report filter item: a named value.
package kd.bos.entity.report;

public class FilterItemInfo {
    private String propName;
    private Object value;
    private String compareType;

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
