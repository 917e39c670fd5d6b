/*
 * Imports manual tally templates from Excel, and switches to a column-grouped parser when the
 * template repeats sub-entry column blocks side by side. For each uploaded file, resolveExcel
 * first reads the workbook again to find asstactentry or mainasstactentry markers in row 0 and
 * repeated field keys in row 2, and builds them into a linked chain of GroupInfo blocks. If any
 * block is a repeat, ManualTallyBatchImportSheetHandler parses the sheet. It removes the repeated
 * columns from the key row so the standard entity mapping sees one copy of each field. After each
 * row is mapped, GroupInfo.pushData appends the repeated blocks as extra sub-entry rows. Finished
 * bills go onto the context's per-file queue, and beforeSave flags every bill as imported and
 * unverified.
 */
package kd.fi.fr.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

/**
 * 手工记账模板引入插件，支持按列分组引入
 */

public class ManualTallyTplImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(ManualTallyTplImportPlugin.class);

    @Override
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = ctx.getOption();
        // Each URL is resolved on its own. A failure on one file is logged against that file, an
        // empty placeholder bill is queued for it, and the loop moves on to the next file.
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = service.getInputStream(url)) {
                // Reads the workbook through a separate stream because ExcelReader consumes the
                // stream opened above. A null result, returned when fewer than two marker columns
                // exist, selects the standard handler.
                GroupInfo groupInfo = checkTheImportType(url);
                // 初始化数据模板和数据模板映射关系
                MainEntityType mainEntityType = this.buildMainEntityType(new JSONObject());
                // A query view is unwrapped to its main entity, so the handler maps rows against
                // the bill itself.
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                }

                HeartBeat heartbeat = new HeartBeat();
                BatchImportSheetHandler batchImportSheetHandler;
                // The column-group handler is needed only when the chain holds at least one
                // repeated block, meaning copyTo is set. A sheet with markers but no repeats is
                // parsed the standard way.
                if (groupInfo != null && groupInfo.hasManyGroup()) {
                    batchImportSheetHandler = new ManualTallyBatchImportSheetHandler(ctx, mainEntityType, url, option, heartbeat, groupInfo);
                } else {
                    batchImportSheetHandler = new BatchImportSheetHandler(ctx, mainEntityType, url, option, heartbeat);
                }
                reader.read(in, batchImportSheetHandler);
            } catch (Exception e) {
                // With stack traces enabled, the whole exception is logged. Otherwise the
                // exception's own message is shown only when its cause is a KDBizException, and a
                // generic parse-failure text is used in every other case.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    ctx.getLogger(url).log(0, e);
                } else {
                    Throwable cause = e.getCause();
                    String importErrMsg;
                    if (cause instanceof KDBizException) {
                        importErrMsg = e.getMessage();
                    } else {
                        importErrMsg = ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import");
                    }

                    ctx.getLogger(url).log(0, importErrMsg);
                }

                // Queues an empty bill spanning rows 0 to 0, so this file's queue still receives
                // an entry after a failure.
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                // Runs on success and on failure, marking the file resolved. The custom handler
                // also marks it from endDocument and on a template mismatch.
                ctx.setResolveComplete(url);
            }
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }

    @Override
    protected void importData() throws Throwable {
        super.importData();
    }

    /**
     * 引入的单据为导入单据，导入校验前标记为未校验
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Base preparation runs first. Then every bill is stamped with importtag true and
        // verifytag N, overwriting any values the sheet supplied.
        super.beforeSave(billdatas, logger);
        for (ImportBillData billData : billdatas) {
            billData.getData().put("importtag", true);
            billData.getData().put("verifytag", "N");
        }
    }

    /**
     * 通过第一行、第二行确定引入类型（按单引入/按列引入）
     * @param url 导入文件路径
     * @return 导入组
     */
    private GroupInfo checkTheImportType(String url) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            try (Workbook wb = new XSSFWorkbook(in)) {
                Sheet sheet = wb.getSheetAt(0);
                Row firstRow = sheet.getRow(0);
                // Row index 2 holds the field keys that decide where each column group starts and
                // ends. Row 1 is not read.
                Row secondRow = sheet.getRow(2);
                GroupInfo groupInfoAction = GroupInfo.findMetaStartIndexAndEndIndex(firstRow, secondRow);
                if (groupInfoAction != null) {
                    return groupInfoAction;
                }
            }
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("判断是否按列导入失败", "ManualTallyImportPlugin_0", "fi-fr-opplugin"));
        }
        return null;
    }

    /**
     * 处理同一分录下可能存在的两个分录的情况的按列导入
     */
    private static class ManualTallyBatchImportSheetHandler extends BatchImportSheetHandler {

        private final HeartBeat heartbeat;
        private final ImportLogger logger;

        /**
         * JSON of the bill being assembled, or of its current entry batch. It stays null until the
         * first non-empty header row.
         */
        private JSONObject data;
        private final String url;
        /**
         * First sheet row of the current bill. It is reset only when a new header row starts a
         * bill.
         */
        private int startRowNum = 0;
        private final MainEntityType mainEntityType;
        private final LinkedBlockingQueue<ImportBillData> dataQueue;
        /**
         * Row-2 field keys by column. Repeated group columns are removed from it before the entity
         * mapping is created.
         */
        private Map<Integer, String> nameRow ;
        private ImportEntityMapping entityMapping;

        /**
         * False after a header row whose bill fields are all empty, so the entry rows that follow
         * are skipped until the next real header.
         */
        private boolean isValidRow = true;

        private final ImportContext ctx;

        /**
         * First row of the current entry batch. It equals startRowNum unless batching by entry has
         * split the bill.
         */
        private int startEntryRowNum = 0;
        /**
         * Number of empty rows seen in each bill, keyed by dataIndex, and attached to the bill
         * when it is queued.
         */
        private final Map<Integer, Integer> emptyRowsInBillData = new HashMap<>(8);
        /**
         * Set when any row of the current bill fails. The bill is then counted as failed instead
         * of being queued.
         */
        private boolean errorData = false;
        /**
         * Zero-based index of the bill within the file. All entry batches of one bill share the
         * same index.
         */
        private int dataIndex = 0;

        /**
         * Head of the group chain. removeExtNameInNameRow and pushData walk it through nextGroup.
         */
        GroupInfo groupInfo;

        public ManualTallyBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat, GroupInfo groupInfo) {
            super(ctx, mainEntityType, url, option, heartbeat);
            this.url = url;
            this.ctx = ctx;
            this.mainEntityType = mainEntityType;
            this.dataQueue = ctx.getDataQueue(url);
            this.logger = ctx.getLogger(url);
            this.heartbeat = heartbeat;
            this.groupInfo = groupInfo;
        }

        @Override
        public void handleRow(SheetHandler.ParsedRow row) {
            if (heartbeat != null) {
                heartbeat.refresh();
            }
            int currRowNum = row.getRowNum();
            logger.setRowIndex(currRowNum);

            // The row-count limit is checked once, on the first row.
            if (currRowNum == 0) {
                ctx.getImportMonitor().checkImportMonitorRowLimit(this.getRowCount());
            }

            ctx.getImportMonitor().addImportLog(ResManager.loadKDString("逐行解析excel数据", "BatchImportSheetHandler_3", "bos-import"), String.format(ResManager.loadKDString("当前行号为 ： %1$s，内容为 ： %2$s", "BatchImportSheetHandler_4", "bos-import"), currRowNum + 1, ctx.getImportMonitor().safeToJsonStrng(row.getData())));
            // Row 0 must name the bill entity after " # " in column 0, or in column 1 when column
            // 0 is empty. Text such as "Label # key" passes only when key equals the main entity
            // name, ignoring case.
            if (currRowNum == 0) {
                logger.setLastRowIndex(this.getRowCount());
                if (row.isEmpty()) {
                    return;
                }

                String entityName = row.get(0);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = row.get(1);
                }

                if (entityName == null || !entityName.contains(" # ") || !this.mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                    // On a mismatch, this.data (still null on row 0) is queued and the file is
                    // marked resolved before the exception stops reading.
                    this.addBillData(new ImportBillData(this.data, this.startRowNum, currRowNum));
                    this.ctx.setResolveComplete(this.url);
                    throw new KDBizException(String.format(ResManager.loadKDString("数据模板与单据不匹配，引入失败！数据：%s", "BatchImportSheetHandler_0", "bos-import"), entityName));
                }
            }

            // Row 2 carries the field keys. Repeated group columns are dropped from it so the
            // mapping sees each field once.
            if (currRowNum == 2) {
                this.nameRow = row.getData();
                removeExtNameInNameRow(groupInfo, this.nameRow);
                this.ctx.setNewFormat(true);
            }

            // Rows 0 and 1 are headers. Row 2 also reaches buildBill, which does nothing with it.
            if (currRowNum >= 2) {
                this.buildBill(row);
            }

            // Progress is reported about every 1000 rows, counted from the last row reported.
            if (currRowNum - this.getHandledProgressIndex() >= 1000) {
                this.ctx.feedbackProgress(0, this.logger, null);
                this.setHandledProgressIndex(currRowNum);
            }
        }

        /**
         * Removes from the key row the columns of every repeated block, meaning groups with copyTo
         * set, and keeps the first copies. Example: keys at columns 5 and 6 that repeat at 7 and 8
         * leave only 5 and 6.
         */
        private void removeExtNameInNameRow(GroupInfo groupInfo, Map<Integer, String> nameRow) {
            if (groupInfo.copyTo != null) {
                Collection<Integer> extIndexs = groupInfo.col2IndexMap.values();
                for (Integer extIndex : extIndexs) {
                    nameRow.remove(extIndex);
                }
            }
            if (groupInfo.nextGroup != null) {
                removeExtNameInNameRow(groupInfo.nextGroup, nameRow);
            }
        }

        private void buildBill(SheetHandler.ParsedRow row) {
            int currRowNum = row.getRowNum();
            // Row 3 gives the display names. Together with the key row, it builds the mapping used
            // for every later row.
            if (currRowNum == 3) {
                this.entityMapping = ImportEntityMapping.create(this.mainEntityType, this.nameRow, row.getData(), this.getOption());
            } else if (currRowNum > 3) {
                try {
                    // Compares this row with the previous one. False means the row starts a new
                    // bill.
                    boolean isEntryRow = this.entityMapping.isEntryRow(this.getCurrentRow(), row);
                    if (!isEntryRow) {
                        // A header whose bill fields are all empty makes the row invalid. The
                        // finally block still records it as the current row.
                        if (!this.addNewBillData(row)) {
                            this.isValidRow = false;
                            return;
                        }

                        this.isValidRow = true;
                    } else if (this.ctx.isBatchByEntry() && currRowNum - this.startEntryRowNum >= this.ctx.getBatchEntryRowSize() && !this.addNewEntryBatch(row)) {
                        return;
                    }

                    // A non-empty row that the tally entry mapping also treats as an entry row,
                    // compared with the previous row, does not fit the column-group template. It
                    // is logged and the whole bill is marked failed.
                    if (!row.isEmpty() && isEntryRow && this.entityMapping.getEntries().get("tallyentryentity").isEntryRow(this.getCurrentRow(), row)) {
                        this.logger.log(currRowNum, ResManager.loadKDString("请按模板格式维护数据。","ManualTallyImportPlugin_1",  "fi-fr-opplugin"));
                        this.errorData = true;
                        return;
                    }

                    // Empty rows are counted against the current bill even when the row is then
                    // skipped as invalid.
                    if (row.isEmpty()) {
                        Integer emptyRowNum = emptyRowsInBillData.getOrDefault(this.dataIndex, 0);
                        emptyRowsInBillData.put(this.dataIndex, emptyRowNum + 1);
                    }

                    if (!this.isValidRow) {
                        return;
                    }

                    // Rows met before any bill exists are pushed into a throwaway object.
                    List<String> errMsg = this.entityMapping.push(this.getCurrentRow(), row, this.data != null ? this.data : new JSONObject());
                    if (!errMsg.isEmpty()) {
                        this.errorData = true;
                        this.logger.log(currRowNum, String.join("；", errMsg) + "；");
                    } else if (this.data != null && this.groupInfo != null) {
                        Map<Integer, String> rowData = row.getData();
                        groupInfo.pushData(rowData, this.data, this.entityMapping, currRowNum);
                    }
                } finally {
                    // The previous-row reference must advance on every path, early returns
                    // included, for the next isEntryRow comparison.
                    this.setCurrentRow(row);
                }

            }
        }

        private void addBillData(ImportBillData billData) {
            try {
                // Waits up to 10 minutes for room in the per-file queue. A timeout and an
                // interruption both end as KDBizException: a business exception's message is kept,
                // and any other is replaced with a generic parse-thread message.
                if (!this.dataQueue.offer(billData, 10L, TimeUnit.MINUTES)) {
                    throw new KDBizException(ResManager.loadKDString("引入数据的缓存池异常。", "BatchImportSheetHandler_1", "bos-import"));
                }
            } catch (Throwable e) {
                throw new KDBizException(e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析线程异常。", "BatchImportSheetHandler_2", "bos-import"));
            }
        }

        /**
         * Closes the previous bill, if any, and opens a new one at this row. The closed bill spans
         * from the current batch start to the row before this one, and its startRowIndex is the
         * offset from the bill's first row. A failed bill is only ticked as failed. dataIndex
         * advances only when a previous bill existed, so the first bill has index 0. Returns false
         * and changes nothing when the row's bill fields are all empty.
         */
        private boolean addNewBillData(SheetHandler.ParsedRow row) {
            int currRowNum = row.getRowNum();
            if (this.entityMapping.isEntityEmpty(row.getData())) {
                return false;
            } else {
                if (this.data != null) {
                    if (this.errorData) {
                        this.logger.fail().tick();
                    } else {
                        ImportBillData billData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum - 1, this.entityMapping);
                        billData.setDataIndex(this.dataIndex);
                        billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                        billData.setEmptyRowNum(this.emptyRowsInBillData.getOrDefault(this.dataIndex, 0));
                        this.addBillData(billData);
                    }

                    this.errorData = false;
                    ++this.dataIndex;
                }

                this.data = new JSONObject();
                this.startRowNum = currRowNum;
                this.startEntryRowNum = currRowNum;
                return true;
            }
        }

        /**
         * Flushes the current entry batch of the same bill and starts another at this row, keeping
         * dataIndex and startRowNum unchanged. Example: with batch size 500 and a bill starting at
         * row 4, row 504 flushes rows 4 to 503 with startRowIndex 0, and the next flush gets
         * startRowIndex 500. The empty-row count is not set on these batches.
         */
        private boolean addNewEntryBatch(SheetHandler.ParsedRow row) {
            int currRowNum = row.getRowNum();
            JSONObject lastData = this.data;
            if (lastData != null) {
                if (this.errorData) {
                    this.logger.fail().tick();
                } else {
                    ImportBillData billData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum - 1, this.entityMapping);
                    billData.setDataIndex(this.dataIndex);
                    billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                    this.addBillData(billData);
                }

                this.errorData = false;
            }

            this.data = new JSONObject();
            if (lastData != null) {
                // 新批次沿用表头字段，分录数据不带入
                for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
                    // Values are told apart only by type: anything that is not a JSONArray, nested
                    // objects included, counts as a header field.
                    if (!(fieldItem.getValue() instanceof JSONArray)) {
                        this.data.put(fieldItem.getKey(), fieldItem.getValue());
                    }
                }
            }

            this.startEntryRowNum = currRowNum;
            return true;
        }

        /**
         * Queues the last bill once the sheet ends. Unlike earlier flushes, its row range starts
         * at startRowNum, the bill's first row, and a failed bill is replaced by an empty object.
         * Nothing is queued when no row after row 3 was parsed.
         */
        public void endDocument() throws SAXException {
            this.setInterrupt(this.getCurrentRow() != null);
            if (this.getCurrentRow() != null) {
                int currRowNum = this.getCurrentRow().getRowNum();
                ImportBillData lastBillData;
                if (this.errorData) {
                    this.logger.fail().tick();
                    lastBillData = new ImportBillData(new JSONObject(), this.startRowNum, currRowNum);
                } else {
                    lastBillData = new ImportBillData(this.data, this.startRowNum, currRowNum, this.entityMapping);
                }

                lastBillData.setDataIndex(this.dataIndex);
                lastBillData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                lastBillData.setEmptyRowNum(this.emptyRowsInBillData.getOrDefault(this.dataIndex, 0));
                this.addBillData(lastBillData);
            }

            // The file is marked resolved and progress is reported whether or not a bill was
            // queued.
            this.ctx.setResolveComplete(this.url);
            this.ctx.feedbackProgress(0, this.logger, null);
        }
    }

    /**
     * 引入组，如果字段满足copyTo，那么过滤不允许属性，并修改index。为sheet页创建一个索引
     */
    private static class GroupInfo {
        /**
         * Sub-entry key taken from the row-0 marker, such as asstactentry. pushData uses it to
         * find the sub-entry mapping and its JSON array.
         */
        String groupName;

        /**
         * First block of the same marker range. It is set only on repeated blocks, and that is
         * what makes hasManyGroup true and lets pushData write.
         */
        GroupInfo copyTo;

        /**
         * Next block in the chain: either a repeat within the same range or the first block of the
         * next range.
         */
        GroupInfo nextGroup;

        /**
         * Field key to column index, in sheet order.
         */
        Map<String, Integer> col2IndexMap = new LinkedHashMap<>(16);
        List<Integer> invalidIndex = new ArrayList<>(16);

        private GroupInfo(String groupName, GroupInfo copyTo) {
            this.copyTo = copyTo;
            this.groupName = groupName;
        }

        /**
         * Appends at the tail by recursing down the chain, so blocks stay in sheet order.
         */
        void addLastGroup(GroupInfo nextGroup) {
            if (this.nextGroup != null) {
                this.nextGroup.addLastGroup(nextGroup);
            } else {
                this.nextGroup = nextGroup;
            }
        }

        /**
         * True when any block in the chain is a repeat.
         */
        boolean hasManyGroup() {
            boolean re = false;
            if (this.copyTo != null) {
                return true;
            }
            if (this.nextGroup != null) {
                re = this.nextGroup.hasManyGroup();
            }
            return re;
        }

        /**
         * 构造导入组，通过第二行的字段来判断分组
         *
         * @param fromIndex [
         * @param toIndex   )
         * @param copyTo    目标分录
         * @return 查询的引入组
         */
        private static GroupInfo build(String groupName, Row metaRow, int fromIndex, int toIndex, GroupInfo copyTo) {
            // Scans key-row columns from fromIndex up to toIndex, excluding toIndex. The first
            // time a key repeats, a new block starts at that column, and the rest of the range is
            // built recursively. Example: keys name, unit.number, name, unit.number at columns 5
            // to 8 give {name:5, unit.number:6}, followed by a repeat {name:7, unit.number:8}.
            GroupInfo groupInfo = new GroupInfo(groupName, copyTo);
            // The first block of a range passes itself to its repeats as copyTo, while its own
            // copyTo stays null.
            if (copyTo == null) {
                copyTo = groupInfo;
            }
            for (int i = fromIndex; i < toIndex; i++) {
                Cell cell = metaRow.getCell(i);
                // Missing cells are recorded and skipped, so they neither start nor end a block.
                if (cell != null) {
                    String stringCellValue = cell.getStringCellValue();
                    if (groupInfo.col2IndexMap.containsKey(stringCellValue)) {
                        groupInfo.nextGroup = build(groupName, metaRow, i, toIndex, copyTo);
                        return groupInfo;
                    } else {
                        groupInfo.col2IndexMap.put(stringCellValue, i);
                    }
                } else {
                    groupInfo.invalidIndex.add(i);
                }
            }
            return groupInfo;
        }

        /**
         * 通过第一行，确定引入组
         *
         * @param firstRow 第一行数据（meta行）
         * @param secondRow 第二行数据
         * @return 引入组信息
         */
        private static GroupInfo findMetaStartIndexAndEndIndex(Row firstRow, Row secondRow) {
            // The key row's lastCellNum closes the final range.
            int lastCellNum = secondRow.getLastCellNum();

            List<Tuple<Integer, String>> indexList = new ArrayList<>();
            Iterator<Cell> iterator = firstRow.iterator();
            while (iterator.hasNext()) {
                Cell cell = iterator.next();
                String cellValue = cell.getStringCellValue();
                int index = cell.getColumnIndex();
                // A cell marks a range start only when the second "#"-separated part of its text,
                // trimmed, is asstactentry or mainasstactentry.
                if (cellValue != null) {
                    String[] split = cellValue.split("#");
                    if (split.length >= 2) {
                        String entryKey = split[1].trim();
                        if (entryKey.equals("asstactentry") || entryKey.equals("mainasstactentry")) {
                            indexList.add(new Tuple<>(index, entryKey));
                        }
                    }
                }
            }
            // A sentinel at the key row's end, reusing the last marker's key, closes the last
            // range.
            if (indexList.size() > 0) {
                indexList.add(new Tuple<>(lastCellNum, indexList.get(indexList.size() - 1).item2));
            }
            GroupInfo firstGroup = null;
            // With a single marker, only the sentinel is added, so the size stays 2 and null is
            // returned. Example: asstactentry at column 5 and mainasstactentry at 9, with the key
            // row ending at 14, give ranges 5 to 9 and 9 to 14.
            if (indexList.size() > 2) {
                // The first iteration builds the range from entry 0 to entry 1. Each later
                // iteration builds the range from entry i-1 to entry i and appends it to the
                // chain.
                for (int i = 1; i < indexList.size(); i++) {
                    if (firstGroup == null) {
                        firstGroup = build(indexList.get(0).item2, secondRow, indexList.get(0).item1, indexList.get(1).item1, null);
                    } else {
                        firstGroup.addLastGroup(build(indexList.get(i - 1).item2, secondRow, indexList.get(i - 1).item1, indexList.get(i).item1, null));
                    }
                }
            }
            return firstGroup;
        }

        /**
         * 数据组装，针对非同一个分录下的表头数据加入到分录内，只适用于执行统一路径下
         *
         * @param rowData   行数据
         * @param data      单据 json
         * @param rowNum    行号
         */
        public void pushData(Map<Integer, String> rowData, JSONObject data, ImportEntityMapping entityMapping, Integer rowNum) {

            // Only repeated blocks write data. The first block of a range is filled by the
            // standard mapping, so it only passes the row along.
            if (this.copyTo != null) {
                ImportEntityMapping tallyEntryMapping = entityMapping.getEntries().get("tallyentryentity");
                ImportEntityMapping groupMapping = tallyEntryMapping.getEntries().get(this.groupName);
                Map<String, ImportEntityMapping.ColInfo> cols = groupMapping.getCols();

                JSONArray jsonArray = null;
                // Targets the last tally entry, the one the standard mapping just pushed this row
                // into.
                JSONArray tallyentryentity = data.getJSONArray("tallyentryentity");
                if (!tallyentryentity.isEmpty()) {
                    JSONObject tallyentryentityJSONObject = tallyentryentity.getJSONObject(tallyentryentity.size() - 1);
                    jsonArray = tallyentryentityJSONObject.getJSONArray(this.groupName);
                }

                // A missing or empty sub-entry array means the first copy of this range got no
                // value in this row, so this repeat is skipped. The return keeps nextGroup from
                // being visited twice.
                if (jsonArray == null || jsonArray.isEmpty()) {
                    if (nextGroup != null) {
                        nextGroup.pushData(rowData, data, entityMapping, rowNum);
                    }
                    return;
                }

                Iterator<Map.Entry<String, Integer>> iterator = this.col2IndexMap.entrySet().iterator();
                JSONObject jsonObject = new JSONObject();

                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> next = iterator.next();
                    String key = next.getKey();
                    Integer index = next.getValue();
                    String value = rowData.get(index);
                    // Blank cells are left out. A plain key becomes a field. A key such as
                    // unit.number becomes a nested object under unit that holds number and the
                    // column's base data import property; later keys with the same prefix are
                    // added to that same object.
                    if (StringUtils.isNotBlank(value)) {
                        String[] split = key.split("\\.");
                        if (split.length == 1) {
                            jsonObject.put(key, value);
                        } else if (split.length == 2) {
                            Object subEntryPropValue = jsonObject.get(split[0]);
                            if (subEntryPropValue instanceof JSONObject) {
                                ((JSONObject) subEntryPropValue).put(split[1], value);
                            } else {
                                JSONObject basedataObject = new JSONObject();
                                basedataObject.put(split[1], value);
                                ImportEntityMapping.ColInfo colInfo = cols.get(split[0]);
                                basedataObject.put("importprop", colInfo.getBasedataProp());
                                jsonObject.put(split[0], basedataObject);
                            }
                        }
                    }
                }
                // A block whose cells are all blank adds no row. Otherwise it is tagged with the
                // sheet row number and appended as a new sub-entry row.
                if (!jsonObject.isEmpty()) {
                    jsonObject.put("rowNum", rowNum);
                    jsonArray.add(jsonObject);
                }
            }

            if (nextGroup != null) {
                nextGroup.pushData(rowData, data, entityMapping, rowNum);
            }
        }
    }
}
