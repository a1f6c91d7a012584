// Stand-in of the platform's export sheet style: the workbook's header style and the hidden row
// that names each column's field key.
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportSheetStyle {
    private final CellStyle headStyle;
    private SXSSFRow nameRow;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        headStyle = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        headStyle.setFont(bold);
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }

    public SXSSFRow getNameRow() {
        return nameRow;
    }

    public void setNameRow(SXSSFRow nameRow) {
        this.nameRow = nameRow;
    }
}
