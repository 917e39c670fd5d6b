/*
 * Stand-in for the host platform's sheet handler: receives the rows of a sheet one by one from
 * the ExcelReader, then the end of the document.
 */
package kd.bos.impt;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public abstract class SheetHandler {

    /** One sheet row: its index and its non-empty cell texts by column. */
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

        public String get(int column) {
            return data.get(column);
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.values().stream().allMatch(StringUtils::isBlank);
        }
    }

    private int rowCount;
    private ParsedRow currentRow;
    private int handledProgressIndex;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public abstract void endDocument() throws SAXException;

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    public int getHandledProgressIndex() {
        return handledProgressIndex;
    }

    public void setHandledProgressIndex(int handledProgressIndex) {
        this.handledProgressIndex = handledProgressIndex;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }
}
