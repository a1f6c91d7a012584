// Stand-in of the platform's value-by-conditions setting, edited in the condition value dialog
// and kept as JSON; its description is the text a person reads.
package kd.bos.entity.botp;

public class CRValByConditions {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
