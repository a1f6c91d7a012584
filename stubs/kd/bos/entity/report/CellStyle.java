// Stand-in of the platform's grid cell style: the cell (field, row) and its font size.
package kd.bos.entity.report;

public class CellStyle {
    private String fieldKey;
    private int row;
    private Integer fontSize;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
