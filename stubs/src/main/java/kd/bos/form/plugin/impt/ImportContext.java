/*
 * Stand-in for the host platform's import context: the entity and files of one import, a queue of
 * parsed bills and a log per file, and the ids of the bills saved.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {

    private final String entityName;
    private final List<String> urls;
    private final Map<String, Object> option;
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Set<String> resolved = new HashSet<>();
    private final ImportMonitor importMonitor = new ImportMonitor();
    private final List<Object> savedPkIds = new ArrayList<>();
    private boolean newFormat;

    public ImportContext(String entityName, List<String> urls, Map<String, Object> option) {
        this.entityName = entityName;
        this.urls = urls;
        this.option = option;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, u -> new ImportLogger());
    }

    public Map<String, ImportLogger> getLoggers() {
        return loggers;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return queues.computeIfAbsent(url, u -> new LinkedBlockingQueue<>());
    }

    public void addBillData(String url, ImportBillData billData) {
        getDataQueue(url).add(billData);
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    public ImportMonitor getImportMonitor() {
        return importMonitor;
    }

    public void setNewFormat(boolean newFormat) {
        this.newFormat = newFormat;
    }

    public boolean isNewFormat() {
        return newFormat;
    }

    /** Whether a large bill is handed on in slices of entry rows (the option batchentry). */
    public boolean isBatchByEntry() {
        return Boolean.TRUE.equals(option.get("batchentry"));
    }

    public int getBatchEntryRowSize() {
        Object size = option.get("batchentrysize");
        return size instanceof Integer ? (Integer) size : 5000;
    }

    /** Reports parsing progress; the command-line host has no progress bar, so it goes to the monitor's trace. */
    public void feedbackProgress(int progress, ImportLogger logger, String message) {
        importMonitor.addImportLog("progress", progress + "% row " + logger.getRowIndex()
            + (message == null ? "" : " " + message));
    }

    public List<Object> getSavedPkIds() {
        return savedPkIds;
    }
}
