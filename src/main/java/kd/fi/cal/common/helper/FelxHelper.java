/*
 * Fills sheet rows from index four down, one per entry of each bill, and resolves each export
 * field first on the entry and then on the bill header. The sheet passed in is expected to hold
 * the header rows already.
 */
package kd.fi.cal.common.helper;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * Writes exported bills into a sheet below its four header rows: one row per entry row of each
 * bill (its "entry"), one column per field of the export format. A field is looked up on the entry
 * row, then on the bill; a dotted key (material.number) follows references; a reference or the
 * flex field (for example assist) shows its number.
 */
public class FelxHelper {
    /**
     * Rows 0 to 3 are left for the header, so data starts on the fifth sheet row.
     */
    private static final int FIRST_DATA_ROW = 4;

    public static void changeFlexDatas(JSONArray bills, String flexField, SXSSFWorkbook wb, SXSSFSheet sheet,
            ExportSheetStyle styles, ExportWriterFormat format, String fileName) throws IOException {
        int rowIndex = FIRST_DATA_ROW;
        for (int b = 0; b < bills.size(); b++) {
            JSONObject bill = bills.getJSONObject(b);
            JSONArray entries = bill.getJSONArray("entry");
            // A bill without entries still gets one row, built from an empty entry so that every
            // field falls back to the bill.
            int count = entries == null || entries.isEmpty() ? 1 : entries.size();
            for (int e = 0; e < count; e++) {
                JSONObject entry = entries == null || entries.isEmpty() ? new JSONObject() : entries.getJSONObject(e);
                Row row = sheet.createRow(rowIndex++);
                for (int c = 0; c < format.getFields().size(); c++) {
                    String field = format.getFields().get(c);
                    Object value = value(entry, field);
                    if (value == null) {
                        // A null entry value, including one for a missing key, falls back to the
                        // bill's value for the same path.
                        value = value(bill, field);
                    }
                    Cell cell = row.createCell(c);
                    cell.setCellStyle(styles.getTextStyle());
                    // Numbers are written as numeric cells and everything else as text; a null
                    // leaves the cell empty but styled.
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        cell.setCellValue(value.toString());
                    }
                }
            }
        }
    }

    private static Object value(JSONObject obj, String path) {
        Object v = obj;
        for (String part : path.split("\\.")) {
            // A path that runs into a non-object, such as a number before its last part, yields
            // null.
            if (!(v instanceof JSONObject)) {
                return null;
            }
            v = ((JSONObject) v).get(part);
        }
        // Example: path material resolving to an object with number "M1" gives "M1", as the path
        // material.number does directly.
        return v instanceof JSONObject ? ((JSONObject) v).get("number") : v;
    }
}
