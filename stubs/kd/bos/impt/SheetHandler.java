// Stand-in of the platform's sheet handler: receives the parsed rows of an Excel sheet.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** One row: its index from 0 and its cell texts by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
