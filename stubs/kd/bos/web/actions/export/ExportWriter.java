// Stand-in of the platform's export writer: the header of a sheet, the captions in row 0 and the
// field keys in a hidden row 1 (the style's name row).
package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExportWriter {
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        SXSSFRow captions = sheet.createRow(0);
        SXSSFRow names = sheet.createRow(1);
        names.setZeroHeight(true);
        for (int i = 0; i < format.getKeys().size(); i++) {
            SXSSFCell caption = captions.createCell(i);
            caption.setCellValue(format.getCaptions().get(i));
            caption.setCellStyle(styles.getHeadStyle());
            names.createCell(i).setCellValue(format.getKeys().get(i));
        }
        styles.setNameRow(names);
    }
}
