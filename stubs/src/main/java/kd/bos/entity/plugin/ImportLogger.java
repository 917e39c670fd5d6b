/*
 * Stand-in for the host platform's import log of one file: messages by sheet row, and the count of
 * bills that failed.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> logs = new ArrayList<>();
    private int rowIndex;
    private int lastRowIndex;
    private int failCount;
    private boolean failing;

    public ImportLogger log(Integer row, String message) {
        logs.add((row == null ? "" : "row " + (row + 1) + ": ") + message);
        return this;
    }

    public ImportLogger log(Integer row, Throwable error) {
        return log(row, String.valueOf(error.getMessage()));
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    /** Marks the next tick as a failed bill. */
    public ImportLogger fail() {
        failing = true;
        return this;
    }

    /** Counts one bill done. */
    public ImportLogger tick() {
        if (failing) {
            failCount++;
        }
        failing = false;
        return this;
    }

    public int getFailCount() {
        return failCount;
    }

    public List<String> getLogs() {
        return logs;
    }
}
