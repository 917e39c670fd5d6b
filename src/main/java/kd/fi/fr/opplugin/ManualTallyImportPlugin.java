/*
 * Imports manual tally bills from Excel, including templates whose auxiliary-item columns repeat
 * side by side. resolveExcel opens each uploaded file twice. The first pass uses POI to read
 * header rows 0 and 2 into a chain of GroupInfo column spans. The second pass streams the sheet
 * through ExcelReader, and the custom sheet handler is chosen only when some span repeats. The
 * handler builds bill JSON through ImportEntityMapping, GroupInfo.pushData adds an extra auxiliary
 * sub-entry row for each repeated span, and finished bills are offered to the context's queue for
 * that url.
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
 * 手工记账的导入插件
 */
public class ManualTallyImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(ManualTallyImportPlugin.class);

    /**
     * Each uploaded file is handled in its own try, so a failing file does not stop the later ones
     * from being parsed.
     */
    @Override
    protected void resolveExcel() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader reader = new ExcelReader();
        Map<String, Object> option = ctx.getOption();
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = service.getInputStream(url)) {
                // Reads the header layout in a separate pass over the same url before streaming; a
                // null result means no auxiliary-entry header was found in row 0.
                GroupInfo groupInfo = checkTheImportType(url);
                // A QueryEntityType is unwrapped to its main entity type, so the handler checks
                // the sheet against the actual bill entity.
                MainEntityType mainEntityType = this.buildMainEntityType(new JSONObject());
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                }
                HeartBeat heartbeat = new HeartBeat();
                BatchImportSheetHandler batchImportSheetHandler;
                // The custom handler is used only when some column span repeats (a group with
                // copyTo set); otherwise the platform's standard handler parses the sheet.
                if (groupInfo != null && groupInfo.hasManyGroup()) {
                    batchImportSheetHandler = new ManualTallyBatchImportSheetHandler(ctx, mainEntityType, url, option, heartbeat, groupInfo);
                } else {
                    batchImportSheetHandler = new BatchImportSheetHandler(ctx, mainEntityType, url, option, heartbeat);
                }
                // Within the try, any failure (an unreadable workbook included) is logged against
                // this url, an empty bill is queued so that consumers do not wait for this file,
                // and the file is marked as resolved.
                reader.read(in, batchImportSheetHandler);
            } catch (Exception e) {
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    ctx.getLogger(url).log(0, e);
                } else {
                    String importErrMsg;

                    // The caught exception's own message is shown only when its cause is a
                    // KDBizException; any other failure gets a generic parse-error text.
                    Throwable cause = e.getCause();
                    if (cause instanceof KDBizException) {
                        importErrMsg = e.getMessage();
                    } else {
                        importErrMsg = ResManager.loadKDString("解析异常，请查日志分析", "BatchImportPlugin_1", "bos-import");
                    }
                    ctx.getLogger(url).log(0, importErrMsg);
                }
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    /**
     * 引入的单据为导入单据，导入校验前标记为未校验
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Base processing runs first, and then every bill in the batch gets importtag true and
        // verifytag "N".
        super.beforeSave(billdatas, logger);
        for (ImportBillData billData : billdatas) {
            billData.getData().put("importtag", true);
            billData.getData().put("verifytag", "N");
        }
    }

    /**
     * Reads the whole workbook with XSSFWorkbook. An IOException becomes a KDBizException, which
     * resolveExcel's catch then reports for this url.
     */
    private GroupInfo checkTheImportType(String url) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url);
             Workbook wb = new XSSFWorkbook(in)
        ) {
            Sheet sheet = wb.getSheetAt(0);
            Row firstRow = sheet.getRow(0);
            // Row 0 holds the "... # entrykey" headers and row 2 holds the property names that
            // become JSON keys; the handler uses the same row 2 as its name row.
            Row secondRow = sheet.getRow(2);

            return GroupInfo.findMetaStartIndexAndEndIndex(firstRow, secondRow);
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("判断是否按列导入失败", "ManualTallyImportPlugin_0", "fi-fr-opplugin"));
        }

    }

    /**
     * Streaming handler for templates with repeated auxiliary columns. Row 0 is checked against
     * the entity, row 2 becomes the name row without the repeated columns, and row 3 builds the
     * mapping. From row 4 on, each row either starts a new bill or continues the current one. A
     * bill is flushed to the queue when the next bill starts, when an entry batch fills, or at
     * endDocument.
     */
    private static class ManualTallyBatchImportSheetHandler extends BatchImportSheetHandler {

        private final HeartBeat heartbeat;
        private final ImportLogger logger;
        /**
         * The bill being filled; it stays null until the first data row starts a bill.
         */
        private JSONObject data;
        private final String url;
        /**
         * Row where the current bill began; used to compute each batch's offset within its bill.
         */
        private int startRowNum = 0;
        private final MainEntityType mainEntityType;
        private final LinkedBlockingQueue<ImportBillData> dataQueue;
        /**
         * Maps column index to property name from row 2, minus the columns of repeated groups.
         */
        private Map<Integer, String> nameRow;
        private ImportEntityMapping entityMapping;
        /**
         * Cleared after a row that should start a bill but has an empty bill part; the rows under
         * it are then skipped until a valid bill row appears.
         */
        private boolean isValidRow = true;
        private final ImportContext ctx;
        /**
         * Row where the current batch began; it equals startRowNum until entry batching splits the
         * bill.
         */
        private int startEntryRowNum = 0;
        /**
         * Empty rows counted per dataIndex and reported with the bill they fell in.
         */
        private final Map<Integer, Integer> emptyRowsInBillData = new HashMap<>(8);
        /**
         * Set when any row of the current bill or batch fails mapping; the whole bill or batch is
         * then counted as failed instead of being queued.
         */
        private boolean errorData = false;
        /**
         * Sequence number of the current bill; every batch split from one bill carries the same
         * value.
         */
        private int dataIndex = 0;
        GroupInfo groupInfo;


        public ManualTallyBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType,
                                                  String url, Map<String, Object> option, HeartBeat heartbeat, GroupInfo groupInfo) {
            super(ctx, mainEntityType, url, option, heartbeat);
            this.url = url;
            this.ctx = ctx;
            this.mainEntityType = mainEntityType;
            this.dataQueue = ctx.getDataQueue(url);
            this.logger = ctx.getLogger(url);
            this.heartbeat = heartbeat;
            this.groupInfo = groupInfo;
        }

        /**
         * Rows 0 and 2 are read as metadata, every row from 2 on goes to buildBill, and each row
         * refreshes the heartbeat and writes an import-monitor log entry.
         */
        @Override
        public void handleRow(SheetHandler.ParsedRow row) {
            if (heartbeat != null) {
                heartbeat.refresh();
            }
            int currRowNum = row.getRowNum();
            logger.setRowIndex(currRowNum);
            if (currRowNum == 0) {
                ctx.getImportMonitor().checkImportMonitorRowLimit(getRowCount());
            }
            ctx.getImportMonitor().addImportLog(
                    ResManager.loadKDString("逐行解析excel数据", "BatchImportSheetHandler_3", "bos-import", new Object[0]),
                    String.format(ResManager.loadKDString("当前行号为 ： %1$s，内容为 ： %2$s", "BatchImportSheetHandler_4", "bos-import", new Object[0]), currRowNum + 1,
                            ctx.getImportMonitor().safeToJsonStrng(row.getData()))
            );
            if (currRowNum == 0) {

                logger.setLastRowIndex(this.getRowCount());
                if (row.isEmpty()) {
                    return;
                }
                // The entity header may sit in column 0 or, when that cell is empty, in column 1.
                String entityName = row.get(0);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = row.get(1);
                }
                // The header must contain " # ", and the piece after its first occurrence must
                // equal the entity name, ignoring case; for "A # b # c" the piece compared is "b".
                // On a mismatch the data, still null at row 0, is queued and the file is marked
                // complete before the throw.
                if (entityName == null || !entityName.contains(" # ") ||
                        !mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                    addBillData(new ImportBillData(this.data, this.startRowNum, currRowNum));
                    ctx.setResolveComplete(url);
                    throw new KDBizException(String.format(ResManager.loadKDString("数据模板与单据不匹配，引入失败！数据：%s", "BatchImportSheetHandler_0", "bos-import", new Object[0]), entityName));
                }
            }
            if (currRowNum == 2) {
                nameRow = row.getData();
                // Repeated-group columns are dropped so the mapping sees each property name once;
                // their values are written later by GroupInfo.pushData.
                removeExtNameInNameRow(groupInfo, nameRow);
                ctx.setNewFormat(true);
            }
            if (currRowNum >= 2) {
                buildBill(row);
            }
            //每读1000行给后台传递进度，防止单次导入过大，后台无进度。
            if (currRowNum - getHandledProgressIndex() >= 1000) {
                ctx.feedbackProgress(0, this.logger, null);
                //记录上次已处理进度
                setHandledProgressIndex(currRowNum);
            }
        }


        /**
         * Walks the whole group chain and removes columns only for copy groups (copyTo set), so
         * the first occurrence of each span stays mapped. Example: spans {a:5,b:6} and a copy
         * {a:7,b:8} leave only columns 5 and 6 in the name row.
         */
        private void removeExtNameInNameRow(GroupInfo groupInfo, Map<Integer, String> nameRow) {
            if (groupInfo.copyTo != null) {
                Collection<Integer> extIndexs = groupInfo.col2IndexMap.values();
                for (Integer extIndex : extIndexs) {
                    nameRow.remove(extIndex);
                }
            }
            if (groupInfo.nextGroup != null) {
                //递归
                removeExtNameInNameRow(groupInfo.nextGroup, nameRow);
            }
        }

        private void buildBill(SheetHandler.ParsedRow row) {
            int currRowNum = row.getRowNum();
            // Row 3 is combined with the name row to build the mapping; no bill data is produced
            // from it.
            if (currRowNum == 3) {
                entityMapping = ImportEntityMapping.create(this.mainEntityType, nameRow, row.getData(), this.getOption());
            } else if (currRowNum > 3) {

                try {
                    // Whether a row continues the current bill is decided by comparing it with the
                    // previous data row, which the finally block stores.
                    boolean isEntryRow = entityMapping.isEntryRow(getCurrentRow(), row);
                    if (!isEntryRow) {
                        // A row that does not continue the current bill starts a new one; if that
                        // row's bill part is empty, isValidRow is cleared so the continuation rows
                        // under it are dropped.
                        if (!addNewBillData(row)) {
                            isValidRow = false;
                            return;
                        } else {
                            isValidRow = true;
                        }
                    } else {
                        // With entry batching on, once the entry rows since the last batch start
                        // reach the batch size, the batch is flushed and the bill continues in a
                        // fresh object that keeps the header fields.
                        if (ctx.isBatchByEntry() && (currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize())) {
                            if (!addNewEntryBatch(row)) {
                                return;
                            }
                        }
                    }
                    // A row is merged when it is empty, when it starts a bill, or when the tally
                    // entry mapping does not class it as a continuation of the previous tally
                    // entry. A row that only continues a tally entry is rejected with a
                    // template-format error.
                    if (row.isEmpty() || !isEntryRow || !entityMapping.getEntries().get("tallyentryentity").isEntryRow(getCurrentRow(), row)) {
                        if (row.isEmpty()) {
                            // Empty rows are counted against the current dataIndex even when the
                            // row is skipped afterwards.
                            Integer emptyRowNum = emptyRowsInBillData.getOrDefault(dataIndex, 0);
                            emptyRowsInBillData.put(dataIndex, emptyRowNum + 1);
                        }
                        if (!isValidRow) {
                            return;
                        }
                        // push fills the first occurrence of each group through the mapping; when
                        // no bill exists yet, a throwaway object receives the values.
                        List<String> errMsg = entityMapping.push(getCurrentRow(), row, this.data != null ? this.data : new JSONObject());
                        if (!errMsg.isEmpty()) {
                            errorData = true;
                            logger.log(currRowNum, String.join("；", errMsg) + "；");//$NON-NLS-1$
                        } else {
                            Map<Integer, String> rowData;
                            // Only after a clean push, and only into an existing bill, are the
                            // repeated spans appended as extra sub-entry rows of the tally entry
                            // just pushed.
                            if (data != null) {
                                if (groupInfo != null) {
                                    rowData = row.getData();
                                    groupInfo.pushData(rowData, data, entityMapping, currRowNum);
                                }
                            }
                        }
                    } else {
                        this.logger.log(currRowNum, ResManager.loadKDString("请按模板格式维护数据。", "ManualTallyImportPlugin_1", "fi-fr-opplugin"));
                        errorData = true;
                    }

                } finally {
                    // The row is stored even when it was skipped or rejected, so the next row is
                    // always compared with this one.
                    this.setCurrentRow(row);
                }
            }
        }


        /**
         * Waits up to ten minutes for space in the queue. A timeout or any other failure, an
         * interrupt included, becomes a KDBizException that keeps an existing KDBizException's
         * message.
         */
        private void addBillData(ImportBillData billData) {
            try {
                if (!dataQueue.offer(billData, 10, TimeUnit.MINUTES)) {
                    throw new KDBizException(ResManager.loadKDString("引入数据的缓存池异常。", "BatchImportSheetHandler_1", "bos-import"));
                }
            } catch (Throwable e) {
                throw new KDBizException(e instanceof KDBizException ? e.getMessage()
                        : ResManager.loadKDString("解析线程异常。", "BatchImportSheetHandler_2", "bos-import"));
            }

        }

        /**
         * Flushes the previous bill and opens a new one at this row. Example: a bill started at
         * row 4 and the next one starts at row 10, so the bill is queued for rows 4 to 9 with
         * start row index 0. Had a batch begun at row 8, the bill would cover rows 8 to 9 with
         * start row index 4. A bill with errors is only counted as failed. When the row's bill
         * part is empty, the method returns false and changes nothing.
         */
        private boolean addNewBillData(SheetHandler.ParsedRow row) {
            int currRowNum = row.getRowNum();
            if (entityMapping.isEntityEmpty(row.getData())) {
                return false;
            }
            if (this.data != null) {
                if (errorData) {
                    this.logger.fail().tick();
                } else {
                    ImportBillData billData = new ImportBillData(data, startEntryRowNum, currRowNum - 1, entityMapping);
                    billData.setDataIndex(dataIndex);
                    billData.setStartRowIndex(startEntryRowNum - startRowNum);
                    billData.setEmptyRowNum(emptyRowsInBillData.getOrDefault(dataIndex, 0));
                    addBillData(billData);
                }
                // errorData is reset and dataIndex advances whether the bill was queued or counted
                // as failed.
                errorData = false;
                dataIndex++;
            }
            this.data = new JSONObject();
            startRowNum = currRowNum;
            startEntryRowNum = currRowNum;
            return true;
        }

        /**
         * Flushes the current batch like addNewBillData but leaves dataIndex unchanged. The new
         * object copies every non-array field of the last one, so the next batch keeps the header
         * without any entry arrays.
         */
        private boolean addNewEntryBatch(SheetHandler.ParsedRow row) {
            int currRowNum = row.getRowNum();
            JSONObject lastData = this.data;
            if (lastData != null) {
                if (errorData) {
                    this.logger.fail().tick();
                } else {
                    ImportBillData billData = new ImportBillData(data, startEntryRowNum, currRowNum - 1, entityMapping);
                    billData.setDataIndex(dataIndex);
                    billData.setStartRowIndex(startEntryRowNum - startRowNum);
                    addBillData(billData);
                }
                errorData = false;
            }
            this.data = new JSONObject();
            if (lastData != null) {
                for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
                    if (!(fieldItem.getValue() instanceof JSONArray)) {
                        this.data.put(fieldItem.getKey(), fieldItem.getValue());
                    }
                }
            }
            startEntryRowNum = currRowNum;
            return true;
        }


        /**
         * Flushes the last open bill. A failed bill is counted and sent as an empty object;
         * otherwise the data is sent for rows startRowNum through the last row. The file is then
         * marked resolved and progress is reported.
         */
        @Override
        public void endDocument() throws SAXException {
            this.setInterrupt(getCurrentRow() != null);
            if (getCurrentRow() != null) {
                int currRowNum = getCurrentRow().getRowNum();
                ImportBillData lastBillData;
                if (errorData) {
                    this.logger.fail().tick();
                    lastBillData = new ImportBillData(new JSONObject(), startRowNum, currRowNum);
                } else {
                    lastBillData = new ImportBillData(this.data, startRowNum, currRowNum, entityMapping);
                }
                lastBillData.setDataIndex(dataIndex);
                lastBillData.setStartRowIndex(startEntryRowNum - startRowNum);
                lastBillData.setEmptyRowNum(emptyRowsInBillData.getOrDefault(dataIndex, 0));
                addBillData(lastBillData);
            }
            ctx.setResolveComplete(url);
            ctx.feedbackProgress(0, this.logger, null);
        }
    }

    /**
     * One span of columns under an auxiliary-entry header, linked into a chain in column order.
     * When property names repeat inside a span, the first part keeps copyTo null and each later
     * repetition becomes a GroupInfo whose copyTo points to that first part. groupName is the
     * entry key from row 0 and names the sub-entry under tallyentryentity.
     */
    private static class GroupInfo {
        String groupName;
        GroupInfo copyTo;
        GroupInfo nextGroup;
        //key 取值引入文件属性名称，value 取值文件列下标
        Map<String, Integer> col2IndexMap = new LinkedHashMap<>(16);
        /**
         * Columns in the span that have no cell in the name row.
         */
        List<Integer> invalidIndex = new ArrayList<>(16);

        private GroupInfo(String groupName, GroupInfo copyTo) {
            this.copyTo = copyTo;
            this.groupName = groupName;
        }

        /**
         * Appends to the tail of the chain by recursing through nextGroup, so the chain keeps the
         * order of the calls.
         */
        void addLastGroup(GroupInfo nextGroup) {
            if (this.nextGroup != null) {
                this.nextGroup.addLastGroup(nextGroup);
            } else {
                this.nextGroup = nextGroup;
            }
        }

        /**
         * True if any group from here to the tail is a copy, that is, if at least one column span
         * repeats.
         */
        boolean hasManyGroup() {
            boolean re = false;
            if (copyTo != null) return true;
            if (nextGroup != null) {
                re = nextGroup.hasManyGroup();
            }
            return re;
        }

        /**
         * 构建分组信息
         *
         * @param groupName 组名
         * @param metaRow   元数据信息行
         * @param fromIndex 组的开始列下标
         * @param toIndex   组的结束列下标，结束列不包含
         * @param copyTo    此组的被复制的组
         * @return 分组信息
         */
        private static GroupInfo build(String groupName, Row metaRow, int fromIndex, int toIndex, GroupInfo copyTo) {
            // When copyTo is null it is rebound to this group, so every repetition found further
            // on points back to the span's first group rather than to the repetition before it.
            GroupInfo groupInfo = new GroupInfo(groupName, copyTo);
            if (copyTo == null) {
                copyTo = groupInfo;
            }
            for (int index = fromIndex; index < toIndex; index++) {
                Cell cell = metaRow.getCell(index);
                if (cell != null) {
                    String stringCellValue = cell.getStringCellValue();
                    // The first repeated property name marks where the next copy begins, and the
                    // rest of the span from this column is built recursively. Example: names
                    // a,b,c,a,b,c in columns 5 to 10 give {a:5,b:6,c:7} followed by a copy
                    // {a:8,b:9,c:10}.
                    if (groupInfo.col2IndexMap.containsKey(stringCellValue)) {
                        groupInfo.nextGroup = GroupInfo.build(groupName, metaRow, index, toIndex, copyTo);
                        return groupInfo;
                    }
                    groupInfo.col2IndexMap.put(stringCellValue, index);
                } else {
                    groupInfo.invalidIndex.add(index);
                }
            }
            return groupInfo;
        }

        /**
         * 查找分组信息中的列开始和结束下标
         */
        private static GroupInfo findMetaStartIndexAndEndIndex(Row firstRow, Row secondRow) {
            // getLastCellNum is one past the last used column of row 2 and serves as the exclusive
            // end of the last span.
            int lastCellNum = secondRow.getLastCellNum();
            List<Tuple<Integer, String>> indexList = new ArrayList<>();
            Iterator<Cell> iterator = firstRow.iterator();
            while (iterator.hasNext()) {
                Cell cell = iterator.next();
                String cellValue = cell.getStringCellValue();
                int index = cell.getColumnIndex();
                if (cellValue == null) {
                    continue;
                }
                // A header qualifies when the piece after the first "#", trimmed, is asstactentry
                // or mainasstactentry; all other headers are ignored.
                String[] split = cellValue.split("#");
                if (split.length < 2) {
                    continue;
                }
                String entryKey = split[1].trim();
                if (!entryKey.equals("asstactentry") && !entryKey.equals("mainasstactentry")) {
                    continue;
                }
                indexList.add(new Tuple<>(index, entryKey));
            }
            if (indexList.size() > 0) {
                //追加第二行的结束列，作为最后一组的结束下标
                indexList.add(new Tuple<>(lastCellNum, indexList.get(indexList.size() - 1).item2));
            }


            GroupInfo firstGroup = null;
            // Consecutive header columns bound each span. Example: headers at columns 5
            // (asstactentry) and 12 (mainasstactentry) with lastCellNum 20 give the spans [5,12)
            // and [12,20). When no header is found, the list stays empty and null is returned.
            if (indexList.size() >= 2) {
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
         * 数据插入辅助项
         *
         * @param entityMapping 计算好的表头信息
         */
        public void pushData(Map<Integer, String> rowData, JSONObject data, ImportEntityMapping entityMapping, Integer rowNum) {
            // Only copy groups write here; the first occurrence of each span is filled by
            // ImportEntityMapping.push through the name row.
            if (copyTo != null) {
                ImportEntityMapping tallyEntryMapping = entityMapping.getEntries().get("tallyentryentity");
                ImportEntityMapping groupMapping = tallyEntryMapping.getEntries().get(groupName);
                Map<String, ImportEntityMapping.ColInfo> cols = groupMapping.getCols();
                JSONArray jsonArray = null;
                // The target is this group's sub-entry array in the last row of tallyentryentity,
                // which is the tally entry the current sheet row just produced.
                JSONArray tallyentryentity = data.getJSONArray("tallyentryentity");
                if (!tallyentryentity.isEmpty()) {
                    //获取最新插入的一行 然后获取查找插入的辅助项分录，再向新行中插入数据
                    JSONObject tallyentryentityJSONObject = tallyentryentity.getJSONObject(tallyentryentity.size() - 1);
                    jsonArray = tallyentryentityJSONObject.getJSONArray(groupName);
                }
                // If that tally entry has no sub-entry row for this group, nothing is added for
                // this group, but the rest of the chain is still processed.
                if (jsonArray == null || jsonArray.isEmpty()) {
                    if (nextGroup != null) {
                        nextGroup.pushData(rowData, data, entityMapping, rowNum);
                    }
                    //最新行中没有辅助项分录则不进行插入
                    return;
                }


                Iterator<Map.Entry<String, Integer>> iterator = col2IndexMap.entrySet().iterator();
                JSONObject jsonObject = new JSONObject();
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> next = iterator.next();
                    String key = next.getKey();
                    Integer index = next.getValue();
                    String value = rowData.get(index);
                    if (StringUtils.isNotBlank(value)) {
                        // A key "x.y" goes into a nested object under x that holds y, and when the
                        // object is first created it also gets the importprop from the mapping's
                        // column info for x. Later values for the same x are merged into that
                        // object, and keys with more than one dot are ignored.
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
                // Blank cells are skipped, so a repetition whose cells are all blank adds no
                // sub-entry row; any other row is tagged with the sheet row number.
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
