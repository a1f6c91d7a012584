// Stand-in of the platform's export writer: the header of a sheet, the captions of the format's
// fields (their display names on the format's entity) in row 0 and the field keys in a hidden
// row 1 (the style's name row).
package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class ExportWriter {
    public static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        SXSSFRow captions = sheet.createRow(0);
        SXSSFRow names = sheet.createRow(1);
        names.setZeroHeight(true);
        for (int i = 0; i < format.getFields().size(); i++) {
            String key = format.getFields().get(i);
            IDataEntityProperty field = EntityMetadataCache.getDataEntityType(format.getEntityNumber()).getAllFields().get(key);
            SXSSFCell caption = captions.createCell(i);
            caption.setCellValue(field == null ? key : field.getDisplayName().toString());
            caption.setCellStyle(styles.getHeadStyle());
            names.createCell(i).setCellValue(key);
        }
        styles.setNameRow(names);
    }
}
