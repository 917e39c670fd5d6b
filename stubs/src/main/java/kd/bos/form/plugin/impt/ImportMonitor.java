/*
 * Stand-in for the host platform's import monitor: a row limit per file and a trace of the rows
 * parsed.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

public class ImportMonitor {

    private static final int ROW_LIMIT = 100000;
    private final List<String> importLogs = new ArrayList<>();

    public void checkImportMonitorRowLimit(int rowCount) {
        if (rowCount > ROW_LIMIT) {
            throw new KDBizException("The file has more than " + ROW_LIMIT + " rows.");
        }
    }

    public void addImportLog(String title, String content) {
        importLogs.add(title + ": " + content);
    }

    public String safeToJsonStrng(Object obj) {
        try {
            return JSON.toJSONString(obj);
        } catch (RuntimeException e) {
            return String.valueOf(obj);
        }
    }

    public List<String> getImportLogs() {
        return importLogs;
    }
}
