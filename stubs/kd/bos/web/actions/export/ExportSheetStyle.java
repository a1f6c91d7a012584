// Stand-in of the platform's export sheet styles: the header and cell styles of a workbook.
package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFRow;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    private final CellStyle headStyle;
    private final CellStyle textStyle;
    private SXSSFRow nameRow;

    public ExportSheetStyle(Workbook wb) {
        headStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        headStyle.setFont(font);
        textStyle = wb.createCellStyle();
    }

    /** The hidden header row that names each column's field key. */
    public SXSSFRow getNameRow() {
        return nameRow;
    }

    public void setNameRow(SXSSFRow nameRow) {
        this.nameRow = nameRow;
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }
}
