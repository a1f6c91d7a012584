/*
 * Collects the parsed rows as the import framework hands them over, so they can be read after the
 * parse.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.impt.SheetHandler;

/**
 * Keeps the rows of an imported sheet: by row index, each row's cell texts by column index (row 2
 * holds the field keys, data starts at row 4).
 */
public class CalImportSheetHandler extends SheetHandler {
    private final Map<Integer, Map<Integer, String>> rows = new LinkedHashMap<>();

    @Override
    public void handleRow(ParsedRow row) {
        // Insertion order keeps the rows as they arrived; a repeated row number overwrites the
        // earlier data.
        rows.put(row.getRowNum(), row.getData());
    }

    public Map<Integer, Map<Integer, String>> getRows() {
        return rows;
    }
}
