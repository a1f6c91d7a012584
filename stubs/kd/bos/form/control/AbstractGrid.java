// Stand-in of the platform's grid control: it records the cell styles and required columns that
// a plug-in sets.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;

public class AbstractGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();

    public AbstractGrid(String key) {
        super(key);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.clear();
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setMustInput(String fieldKey, boolean must) {
        mustInput.put(fieldKey, must);
    }

    /** Null when nothing set the column's required state. */
    public Boolean isMustInput(String fieldKey) {
        return mustInput.get(fieldKey);
    }
}
