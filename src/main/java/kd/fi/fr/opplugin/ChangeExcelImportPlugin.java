/*
 * Rewrites column-grouped Excel import templates before the standard batch import parses them, and
 * marks each imported bill before save. Each uploaded file whose URL carries the localized
 * by-column marker is downloaded to a temp file, converted in place, and uploaded back to the same
 * URL; the parent class then resolves the files. Conversion makes two passes over the first sheet.
 * The first moves repeated column groups inside each entry section into extra rows beneath each
 * data row. The second removes the emptied repeat columns and any invalid columns. GroupInfo
 * chains describe those sections and are built from the header row and the field-key row at index
 * 2.
 */
package kd.fi.fr.opplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 描述:
 * 按列导入，如果有分录，并且分录有分组，则进行另存操作。
 * 目前路径只在URL带上按列导入的都是按列导入，所以不会和自定义导入冲突
 */
public class ChangeExcelImportPlugin extends BatchImportPlugin {
    private final static Log log = LogFactory.getLog(ChangeExcelImportPlugin.class);
    @Override
    protected void resolveExcel() {
        // Only URLs containing the localized by-column marker text are converted; other import
        // files reach the parent call untouched.
        Set<String> urlFromCol = ctx.getAllUrls().stream().filter(url -> url.contains(ResManager.loadKDString("按列导入", "ImportList_0", "fi-fr-formplugin", new Object[0]))).collect(Collectors.toSet());

        // Conversion runs before the parent call, so the files at these URLs are already rewritten
        // when it runs.
        changeResolveExcel(urlFromCol);
        super.resolveExcel();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // After the parent's handling, each bill's data gets importtag true and verifytag N,
        // replacing any values already held under those keys.
        super.beforeSave(billdatas, logger);
        for (ImportBillData billData : billdatas) {
            billData.getData().put("importtag", true);
            billData.getData().put("verifytag", "N");
        }
    }

    /**
     * Works in three separate loops: all downloads finish before any conversion, and all
     * conversions before any upload, so a failed download stops the import before any stored file
     * is touched.
     */
    private void changeResolveExcel(Set<String> urlFromCol) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<FileServiceLocalFile> files = new ArrayList<>(urlFromCol.size());
        for (String url : urlFromCol) {
            try(InputStream in = service.getInputStream(url)) {
                // 将excel文件保存到本地临时文件
                File tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
                log.info(String.format(ResManager.loadKDString("按列导入生成临时文件%s", "ChangeExcelImportPlugin_0", "fi-fr-opplugin", new Object[0]), tempFile.getAbsolutePath()));
                FileUtils.copyInputStreamToFile(in, tempFile);
                // The pair keeps the original URL so the converted file can be sent back to the
                // same location.
                files.add(new FileServiceLocalFile(url, tempFile));
            } catch (IOException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("附件服务器导入的模板复制临时文件失败。", "ChangeExcelImportPlugin_1", "fi-fr-opplugin", new Object[0]));
            }
        }

        // 执行文件转换操作
        for (FileServiceLocalFile fileServiceLocalFile : files) {
            File file = fileServiceLocalFile.localFile;
            col2row(file);
        }

        // 文件转换完成之后，覆盖掉原文件
        for (FileServiceLocalFile fileServiceLocalFile : files) {
            File file = fileServiceLocalFile.localFile;
            try(FileInputStream in = new FileInputStream(file)) {
                // Sends the name and URL held in the pair together with the converted file's
                // content.
                service.upload(new FileItem(fileServiceLocalFile.fileName, fileServiceLocalFile.url, in));
            } catch (FileNotFoundException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("按列导入导入临时文件转换后未被找到。", "ChangeExcelImportPlugin_2", "fi-fr-opplugin", new Object[0]));
            } catch (IOException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("按列导入临时文件格式IO异常。", "ChangeExcelImportPlugin_3", "fi-fr-opplugin", new Object[0]));
            } finally {
                // The temp file is deleted whether or not the upload succeeded; a failed delete is
                // only logged as a warning.
                if (file != null && file.exists()) {
                    boolean delete = file.delete();
                    if (delete) {
                        log.info(ResManager.loadKDString("按列导入临时文件删除成功。", "ChangeExcelImportPlugin_4", "fi-fr-opplugin", new Object[0]));
                    } else {
                        log.warn(String.format(ResManager.loadKDString("按列导入临时文件%s删除失败。", "ChangeExcelImportPlugin_5", "fi-fr-opplugin", new Object[0]), file.getAbsolutePath()));
                    }
                }
            }
        }
    }

    /**
     * 将分组的列转换为行，结果写回原文件
     */
    private void col2row(File infile) {
        // Both passes share this value: the first returns the sheet's group chain, or null when it
        // has no entry sections, and only a non-null chain triggers the column-deleting second
        // pass.
        GroupInfo groupInfo = null;

        BiFunction<Sheet, GroupInfo, GroupInfo> doAction = (sheet, prevGroup) -> {
            // 查找表头是否包含条目
            Row firstRow = sheet.getRow(0);
            // Despite its name, secondRow is the row at index 2, whose cells hold the field keys
            // the groups are built from.
            Row secondRow = sheet.getRow(2);

            GroupInfo groupInfoAction = findMetaStartIndexAndEndIndex(firstRow, secondRow);
            // A null result means fewer than two entry markers; the sheet is then written back
            // without changes.
            if (groupInfoAction == null) {
                // 当次导入不包含分录
                return null;
            }

            int lastRowNum = sheet.getLastRowNum();
            // Data rows start at index 4, and rows 0 to 3 are left as they are.
            for (int i = 3 + 1; i <= lastRowNum; ) {
                Row dataRow = sheet.getRow(i);

                // 该方法必须使用生效，不能使用无效，因此必须从外到里判断
                int hasInsertRowCount = addRowWhenHasData(sheet, dataRow, groupInfoAction);
                // Rows inserted under the current row push the rest down, so both the end bound
                // and the index skip past them; e.g. two rows inserted at i = 4 make the next i
                // equal to 7.
                lastRowNum += hasInsertRowCount;
                i += hasInsertRowCount;
                i++;
            }
            return groupInfoAction;
        };
        // The first pass always rewrites the file, even when it returns null.
        groupInfo = openFileDoAction(infile, groupInfo, doAction);
        if (groupInfo != null) {
            // The second pass reopens the converted file and deletes repeat and invalid columns,
            // using the chain from the first pass.
            openFileDoAction(infile, groupInfo, (sheet, prevGroup) -> {
                return prevGroup.deleteExtCol(sheet);
            });
        }
    }

    /**
     * Loads the workbook, applies the action to sheet 0 only, and writes the whole workbook back
     * over the same file.
     */
    private GroupInfo openFileDoAction(File file, GroupInfo groupInfo, BiFunction<Sheet, GroupInfo, GroupInfo> doAction) {
        // Resources open in declaration order, so XSSFWorkbook has read the whole input before
        // FileOutputStream truncates the file; opening the output stream earlier would erase the
        // data before it is read.
        try(FileInputStream in = new FileInputStream(file);
            Workbook wb = new XSSFWorkbook(in);
            FileOutputStream out = new FileOutputStream(file);
        ) {
            // 获取分组信息
            Sheet sheet = wb.getSheetAt(0);
            groupInfo = doAction.apply(sheet, groupInfo);

            wb.write(out);
            return groupInfo;
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("按列导入模板临时文件读取失败。", "ChangeExcelImportPlugin_6", "fi-fr-opplugin", new Object[0]));
        }
    }

    private int addRowWhenHasData(Sheet sheet, Row dataRow, @NotNull GroupInfo groupInfo) {
        // Starts at the head of the chain with no rows inserted yet and none used by the current
        // section.
        return addRowWhenHasData(sheet, dataRow, groupInfo, 0, 0);
    }

    /**
     * Walks the group chain for one data row, moves each filled repeat group into its own row
     * beneath it, and returns the number of rows inserted below dataRow. hasInsertRowCount counts
     * rows inserted for this data row across all sections; currentGroupInsertRowCount counts rows
     * used by the current section and is reset at each main group. Example: main, R1 and R2 all
     * filled at row 10 put R1 in a new row 11 and R2 in a new row 12, returning 2.
     */
    private int addRowWhenHasData(Sheet sheet, Row dataRow, @NotNull GroupInfo groupInfo, int hasInsertRowCount, int currentGroupInsertRowCount) {
        boolean hasData = isHasData(dataRow, groupInfo);

        if (groupInfo.copyTo == null) {
            // 如果是主分组，有数据就更新数据，也不会新增行
            currentGroupInsertRowCount = 0;
            // An empty main group sets the count to -1, so the first filled repeat group copies
            // into dataRow itself (toCopyRow = row - 1 + 1) instead of a new row.
            if (!hasData) {
                // 如果没有数据，整体插入的行减1
                currentGroupInsertRowCount--;
            }
        } else if (hasData) {
            // toCopyRow is the next row this section uses; startInsert is the first row after
            // those already inserted.
            int toCopyRow = dataRow.getRowNum() + currentGroupInsertRowCount + 1;
            int startInsert = dataRow.getRowNum() + hasInsertRowCount + 1;

            // A row is shifted in only when this section needs more rows than earlier sections
            // inserted and rows exist below. Otherwise an inserted row is reused: after a first
            // section inserted rows 11 and 12, a second section's single filled repeat reuses row
            // 11.
            if (hasInsertRowCount <= currentGroupInsertRowCount && startInsert <= sheet.getLastRowNum()) {
                sheet.shiftRows(startInsert, sheet.getLastRowNum(), 1);
            }

            Row row = sheet.getRow(toCopyRow);
            // A missing target row is created and counted as inserted; a reused row adds nothing
            // to the count.
            if (row == null) {
                row = sheet.createRow(toCopyRow);
                hasInsertRowCount++;
            }

            dataCopy(groupInfo, dataRow, row);
            currentGroupInsertRowCount++;
        }

        if (groupInfo.nextGroup == null) {
            return hasInsertRowCount;
        }
        // The deeper call starts from the passed count and only increments it, so the result is
        // the total for the whole chain.
        return Math.max(hasInsertRowCount, addRowWhenHasData(sheet, dataRow, groupInfo.nextGroup, hasInsertRowCount, currentGroupInsertRowCount));
    }

    /**
     * 数据复制
     *
     * @param from  <code>从这复制</code>
     * @param to    <code>复制到这</code>
     */
    private void dataCopy(GroupInfo groupInfo, Row from, Row to) {
        // Main groups are skipped. build adds every key first seen in a repeat group to its main
        // group's map, so the lookup on the next lines always finds a target column.
        GroupInfo copyTo = groupInfo.copyTo;
        if (copyTo == null) {
            return;
        }

        Map<String, Integer> col2IndexMap = groupInfo.col2IndexMap;
        col2IndexMap.forEach((colName, fromIndex) -> {
            int toIndex = copyTo.col2IndexMap.get(colName);
            copyCellByRule(from, to, fromIndex, toIndex);
        });
    }

    private void copyCellByRule(@NotNull Row fromRow, @NotNull Row toRow, int fromIndex, int toIndex) {
        // A missing source cell copies nothing and leaves the target as it is.
        Cell fromCell = fromRow.getCell(fromIndex);
        if (fromCell == null) {
            return;
        }
        Cell toCell = toRow.getCell(toIndex);

        CellType cellType = fromCell.getCellType();
        if (toCell == null) {
            // A new target cell takes the source's cell type; formula and blank sources get no
            // value copied below.
            toCell = toRow.createCell(toIndex, cellType);
        }

        if (CellType.NUMERIC == cellType) {
            // Date-formatted numerics are copied as dates so the target keeps a date value.
            if (DateUtil.isCellDateFormatted(fromCell)) {
                toCell.setCellValue(fromCell.getDateCellValue());
            } else {
                toCell.setCellValue(fromCell.getNumericCellValue());
            }
        } else if (CellType.STRING == cellType) {
            toCell.setCellValue(fromCell.getStringCellValue());
        } else if (CellType.BOOLEAN == cellType) {
            toCell.setCellValue(fromCell.getBooleanCellValue());
        } else if (CellType.ERROR == cellType) {
            toCell.setCellValue(fromCell.getErrorCellValue());
        }
        // 样式亦复制
        toCell.setCellComment(fromCell.getCellComment());
        toCell.setCellStyle(fromCell.getCellStyle());
        // Blanking the source leaves the data only in the target row.
        fromCell.setBlank();
    }

    private boolean isHasData(Row dataRow, @NotNull GroupInfo groupInfo) {
        // A fully empty row is not stored in the sheet, so it has no row object and no data.
        if (dataRow == null) {
            return false;
        }
        // A group counts as filled when any of its columns holds a cell whose type is not BLANK,
        // formula and error cells included.
        Collection<Integer> indexs = groupInfo.col2IndexMap.values();
        for (Integer index : indexs) {
            Cell cell = dataRow.getCell(index);
            if (cell != null && (cell.getCellType() != CellType.BLANK)){
                return true;
            }
        }
        return false;
    }

    /**
     * 返回null表示不包含分录分组
     */
    private GroupInfo findMetaStartIndexAndEndIndex(Row firstRow, Row secondRow) {
        // 获取第3行，只取到最后一个有效行
        int lastCellNum = secondRow.getLastCellNum();

        // Collects section start columns from header cells whose text, split on '#', has a trimmed
        // second part of asstactentry or mainasstactentry, e.g. 'x#asstactentry'. The end of the
        // key row, one past its last cell, is then added as the final bound.
        List<Integer> indexList = new ArrayList<>();
        Iterator<Cell> iterator = firstRow.iterator();
        while (iterator.hasNext()) {
            Cell cell = iterator.next();
            if (cell == null) {
                continue;
            }
            String stringCellValue = cell.getStringCellValue();
            String[] split = stringCellValue.split("#");
            if (split.length < 2) {
                continue;
            }
            String entryKey = split[1].trim();
            if (entryKey.equals("asstactentry") || entryKey.equals("mainasstactentry")) {
                int columnIndex = cell.getColumnIndex();
                indexList.add(columnIndex);
            }
        }
        if (indexList.size() > 0) {
            indexList.add(lastCellNum);
        }

        GroupInfo firstGroup = null;
        // Sections are built only when there are at least two markers plus the end bound: markers
        // at 5 and 12 with lastCellNum 20 give [5,12) and [12,20), while a single marker yields
        // null. Columns left of the first marker belong to no section.
        if (indexList.size() > 2) {
            for (int i = 1; i < indexList.size(); i++) {
                if (firstGroup == null) {
                    // i is 1
                    firstGroup = GroupInfo.build(secondRow, indexList.get(0), indexList.get(1), null);
                } else {
                    // Each later section's chain is appended after the repeat groups of the
                    // earlier sections.
                    firstGroup.addLastGroup(GroupInfo.build(secondRow, indexList.get(i - 1), indexList.get(i), null));
                }
            }
        }

        return firstGroup;
    }

    /**
     * One run of field-key columns. A section's main group has copyTo null, and each repetition of
     * its keys becomes a further group whose copyTo points to it. All groups of all sections form
     * one left-to-right list through nextGroup.
     */
    private static class GroupInfo{
        /**
         * 存储字段名字和位置的映射
         */
        Map<String, Integer> col2IndexMap = new LinkedHashMap<>(16);
        /**
         * 每一次添加都是新行
         */
        GroupInfo copyTo;
        /**
         * Next group to the right, in this section or the next; null ends the chain.
         */
        GroupInfo nextGroup;
        /**
         * 无效的字段索引
         */
        List<Integer> invalidIndex = new ArrayList<>(16);

        private GroupInfo(GroupInfo copyTo) {
            this.copyTo = copyTo;
        }

        void addLastGroup(GroupInfo nextGroup) {
            // Appends at the tail by walking the chain recursively.
            if (this.nextGroup != null) {
                this.nextGroup.addLastGroup(nextGroup);
            } else {
                this.nextGroup = nextGroup;
            }
        }

        /**
         * Empties every column to discard, then closes the gaps working from the largest index
         * down, so a shift never moves a column still waiting to be handled. Consecutive indexes
         * merge into one run and shift together: queue 7,6,5,4,3 is one run of 5, so columns from
         * 8 onward move left by 5.
         */
        public GroupInfo deleteExtCol(Sheet sheet) {
            Queue<Integer> deleteCols = this.collectExtCol();
            if (deleteCols.isEmpty()) {
                return this;
            }

            // 删除列中的单元格，去除批注并删除
            for (Row row : sheet) {
                for (Integer deleteCol : deleteCols) {
                    Cell cell = row.getCell(deleteCol);
                    if (cell != null) {
                        cell.removeCellComment();
                        row.removeCell(cell);
                    }
                }
            }

            // The largest index opens the first run; the queue was checked to be non-empty above.
            int lastIndex = Objects.requireNonNull(deleteCols.poll());
            int willDeleteColCount = 1;
            boolean oneColumn = deleteCols.isEmpty();
            // 只有一条数据时
            if (oneColumn && lastIndex + 1 <= sheet.getRow(2).getLastCellNum()) {
                // A single column to delete moves everything right of it one place left, and only
                // when such columns exist on the key row.
                sheet.shiftColumns(lastIndex + 1, sheet.getRow(2).getLastCellNum() + 1, -willDeleteColCount);
            }
            while (!deleteCols.isEmpty()) {
                int nextIndex = deleteCols.poll();
                // nextIndex extends the run only when it sits directly left of it: with lastIndex
                // 9 and count 1, index 8 makes count 2.
                if (nextIndex + willDeleteColCount == lastIndex) {
                    willDeleteColCount++;
                } else {
                    // A gap closes the run: for queue 9,8,3, columns from 10 move left by 2 here,
                    // then a new run starts at 3 and columns from 4 move left by 1 after the loop.
                    if (lastIndex + 1 <= sheet.getRow(2).getLastCellNum()) {
                        // 加1是因为都删除了，向右覆盖，本身位置的单元格就已经被移到前一个位置了
                        sheet.shiftColumns(lastIndex + 1, sheet.getRow(2).getLastCellNum() + 1, -willDeleteColCount);
                    }
                    lastIndex = nextIndex;
                    willDeleteColCount = 1;
                }
            }

            // Flushes the last pending run left in the loop, a single column included.
            if (!oneColumn && lastIndex + 1 <= sheet.getRow(2).getLastCellNum()) {
                // 加1是因为都删除了，向右覆盖，本身位置的单元格就已经被移到前一个位置了
                sheet.shiftColumns(lastIndex + 1, sheet.getRow(2).getLastCellNum() + 1, -willDeleteColCount);
            }

            return this;
        }

        /**
         * 收集所有待删除的索引
         */
        private PriorityQueue<Integer> collectExtCol() {
            // Gathers repeat-group columns whose index is not also a column of the main group,
            // plus invalid columns, for this group and all after it. The comparator orders the
            // heap largest first, so 3, 7, 5 are polled as 7, 5, 3.
            PriorityQueue<Integer> priorityQueue = new PriorityQueue<>(16, (a,b) -> b - a);

            if(copyTo != null) {
                Collection<Integer> selfValues = this.col2IndexMap.values();
                for (Integer value : selfValues) {
                    if (!this.copyTo.col2IndexMap.containsValue(value)) {
                        priorityQueue.add(value);
                    }
                }
            }

            priorityQueue.addAll(invalidIndex);

            if (nextGroup != null) {
                PriorityQueue<Integer> priorityQueueLast = nextGroup.collectExtCol();

                priorityQueue.addAll(priorityQueueLast);
            }
            return priorityQueue;
        }

        /**
         * build next group
         */
        static GroupInfo build(Row metaRow, int fromIndex, int toIndex, GroupInfo copyTo) {
            // Scans columns [fromIndex, toIndex) of the key row. When a key repeats, a new group
            // starts at that column and takes the rest of the range recursively, e.g. keys a b c a
            // b c a b give main {a,b,c} and repeats {a,b,c} and {a,b}.
            GroupInfo groupInfo = new GroupInfo(copyTo);
            if (copyTo == null) {
                // 最小的就是被复制者
                copyTo = groupInfo;
            }
            for (int index = fromIndex; index < toIndex; index++) {
                Cell cell = metaRow.getCell(index);

                // A missing cell, or one that is neither a non-blank string nor BLANK, is recorded
                // as invalid and removed by the second pass.
                if (cell == null || (!(cell.getCellType() == CellType.STRING && StringUtils.isNotBlank(cell.getStringCellValue()))
                        && !(cell.getCellType() == CellType.BLANK))) {
                    groupInfo.invalidIndex.add(index);
                    continue;
                }
                String metaValue = cell.getStringCellValue();
                if (groupInfo.col2IndexMap.containsKey(metaValue)) {
                    // 重复了
                    groupInfo.nextGroup = GroupInfo.build(metaRow, index, toIndex, copyTo);
                    return groupInfo;
                }
                // is not repeat
                groupInfo.col2IndexMap.put(metaValue, index);
                // A key first seen in a repeat is added to the main group with that repeat's
                // column, so dataCopy finds a target and the column is not deleted.
                if (!(copyTo.col2IndexMap.containsKey(metaValue))) {
                    // 刷新最小的，可能出现的都刷新
                    copyTo.col2IndexMap.put(metaValue, index);
                }
            }

            return groupInfo;
        }
    }

    /**
     * Pairs a downloaded attachment URL with its local temp copy.
     */
    private static class FileServiceLocalFile {
        String url;
        String fileName;
        File localFile;

        public FileServiceLocalFile(String url, File localFile) {
            this.url = url;
            // The name is the text after the last '/', e.g. 'dir/a.xlsx' gives 'a.xlsx'; a URL
            // without '/' is used whole.
            this.fileName = url.substring(url.lastIndexOf("/") + 1);
            this.localFile = localFile;
        }
    }

}
