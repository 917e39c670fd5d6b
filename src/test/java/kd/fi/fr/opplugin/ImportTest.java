/*
 * Builds small Excel workbooks with Apache POI and imports them through the manual tally bill,
 * template and column-import plugins. The tests check how repeated check-item columns become
 * asstactentry rows. Each workbook follows one layout: row 0 marks where each entity's columns
 * start, row 2 holds field keys, row 3 holds captions, and data starts at row 4.
 */
package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;

class ImportTest extends OperationTestBase {

    /**
     * Columns 8 to 13 repeat the fieldname.number/txtval pair three times. Each pair is expected
     * to become one asstactentry row of its tally row, giving A, B and C.
     */
    private static final String[] KEYS = {"billno", "tallycompany.number", "accountbook.number", "period.number", "bookdate",
        "account.number", "standardamount", "loanstanamount",
        "fieldname.number", "txtval", "fieldname.number", "txtval", "fieldname.number", "txtval",
        "mainfieldname.number", "maintxtval"};

    /** Two bills: the first with two tally rows, the first of them with three check-item groups filled. */
    private static final String[][] DATA = {
        {"SG-1", "ORG91", "MAIN", "202612", "2026-12-15", "6602", "100", "", "PRJ", "A", "PRJ", "B", "PRJ", "C"},
        {"", "", "", "", "", "1001", "", "100"},
        {"SG-2", "ORG91", "MAIN", "202612", "2026-12-15", "1001", "50", ""},
    };

    /**
     * JUnit supplies a fresh directory for each test, so file names can repeat across tests.
     */
    @TempDir
    File dir;
    /**
     * Kept so that a test can read the per-file logger after an import.
     */
    private ImportContext ctx;

    @BeforeEach
    void data() throws Exception {
        load("manualtally.json");
    }

    private File workbook(String name, String entity, String[][] data) throws Exception {
        return workbook(name, entity, KEYS, data);
    }

    private File workbook(String name, String entity, String[] keyNames, String[][] data) throws Exception {
        File file = new File(dir, name);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            Row marks = sheet.createRow(0);
            // Each mark reads "caption # key": the bill header starts at column 0, tally rows at
            // 5, check items at 8 and main check items at 14. The refused-template test changes
            // only the entity key in the header mark.
            marks.createCell(0).setCellValue("单据 # " + entity);
            marks.createCell(5).setCellValue("记账明细 # tallyentryentity");
            marks.createCell(8).setCellValue("核算维度 # asstactentry");
            marks.createCell(14).setCellValue("主表核算维度 # mainasstactentry");
            // Row 1 stays blank. Keys and captions both come from keyNames.
            sheet.createRow(1);
            Row keys = sheet.createRow(2);
            Row captions = sheet.createRow(3);
            for (int i = 0; i < keyNames.length; i++) {
                keys.createCell(i).setCellValue(keyNames[i]);
                captions.createCell(i).setCellValue(keyNames[i]);
            }
            for (int r = 0; r < data.length; r++) {
                // An empty data array writes no sheet row at all, which leaves an empty row for
                // the column import to skip.
                if (data[r].length == 0) {
                    continue;
                }
                // An empty string leaves its cell uncreated. So DATA[1], with no bill number,
                // becomes the second tally row of SG-1.
                Row row = sheet.createRow(4 + r);
                for (int c = 0; c < data[r].length; c++) {
                    if (!data[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(data[r][c]);
                    }
                }
            }
            workbook.write(out);
        }
        return file;
    }

    private List<DynamicObject> importFile(String entity, File file, BatchImportPlugin plugin) throws Throwable {
        ctx = new ImportContext(entity, List.of(file.getAbsolutePath()), new HashMap<>());
        plugin.setContext(ctx);
        List<DynamicObject> bills = new ArrayList<>();
        // Each returned id is read again as stored, so the assertions see what the import wrote.
        for (Object id : plugin.execute()) {
            bills.add(stored(entity, (Long) id));
        }
        return bills;
    }

    /**
     * Shared expectations for DATA: two bills with 2 and 1 tally rows, and items A, B, C on the
     * first row only. Every bill must be flagged as imported, carry verifytag "N" and have
     * period_id 962.
     */
    private static void assertImportedBills(List<DynamicObject> bills) {
        assertEquals(2, bills.size());
        DynamicObjectCollection rows = bills.get(0).getDynamicObjectCollection("tallyentryentity");
        assertEquals(2, rows.size());
        assertEquals(1, bills.get(1).getDynamicObjectCollection("tallyentryentity").size());
        DynamicObjectCollection items = rows.get(0).getDynamicObjectCollection("asstactentry");
        assertEquals(List.of("A", "B", "C"), items.stream().map(item -> item.getString("txtval")).toList());
        assertEquals(971L, items.get(2).getLong("fieldname_id"));
        assertEquals(0, rows.get(1).getDynamicObjectCollection("asstactentry").size());
        for (DynamicObject bill : bills) {
            assertTrue(bill.getBoolean("importtag"));
            assertEquals("N", bill.getString("verifytag"));
            assertEquals(962L, bill.getLong("period_id"));
        }
    }

    @Test
    void manualTallyImportGroupsRepeatedCheckItemColumns() throws Throwable {
        List<DynamicObject> bills = importFile("fr_manualtallybill", workbook("bills.xlsx", "fr_manualtallybill", DATA),
            new ManualTallyImportPlugin());
        assertImportedBills(bills);
        assertEquals(982L, bills.get(0).getDynamicObjectCollection("tallyentryentity").get(0).getLong("account_id"));
    }

    @Test
    void columnImportRewritesGroupsAsRows() throws Throwable {
        assertImportedBills(importFile("fr_manualtallybill", workbook("凭证按列导入.xlsx", "fr_manualtallybill", DATA),
            new ChangeExcelImportPlugin()));
    }

    @Test
    void columnImportSkipsEmptyRowsAndDropsEveryEmptyColumn() throws Throwable {
        // Key column 9 is blanked, so PRJ sits before an unkeyed column and A follows it, and key
        // column 13 is blanked at the end. The column plugin must drop both columns and still pair
        // PRJ with A and PRJ with B.
        String[] keys = KEYS.clone();
        keys[9] = "";
        keys[10] = "txtval";
        keys[11] = "fieldname.number";
        keys[12] = "txtval";
        keys[13] = "";
        String[][] data = {{"SG-1", "ORG91", "MAIN", "202612", "2026-12-15", "6602", "100", "", "PRJ", "", "A", "PRJ", "B"},
            {}, DATA[1]};
        File file = workbook("凭证按列导入.xlsx", "fr_manualtallybill", keys, data);
        List<DynamicObject> bills = importFile("fr_manualtallybill", file, new ChangeExcelImportPlugin());
        DynamicObjectCollection rows = bills.get(0).getDynamicObjectCollection("tallyentryentity");
        assertEquals(2, rows.size());
        assertEquals(List.of("A", "B"),
            rows.get(0).getDynamicObjectCollection("asstactentry").stream().map(item -> item.getString("txtval")).toList());
        // The column import rewrites the file on disk: with empty column 9 removed, the txtval key
        // that was in column 10 is now in column 9.
        try (XSSFWorkbook converted = new XSSFWorkbook(file)) {
            assertEquals("txtval", converted.getSheetAt(0).getRow(2).getCell(9).getStringCellValue());
        }
    }

    @Test
    void templateImportGroupsRepeatedCheckItemColumns() throws Throwable {
        assertImportedBills(importFile("fr_manualtallytpl", workbook("tpl.xlsx", "fr_manualtallytpl", DATA),
            new ManualTallyTplImportPlugin()));
    }

    @Test
    void importRefusesAnotherEntitysTemplateAndAnUnreadableFile() throws Throwable {
        // The bill plugin rejects a workbook whose header mark names the template entity and logs
        // a row 1 message. A file that is not a workbook gets the parse-error log from both
        // plugins, and no import returns an id.
        File other = workbook("other.xlsx", "fr_manualtallytpl", DATA);
        assertEquals(List.of(), importFile("fr_manualtallybill", other, new ManualTallyImportPlugin()));
        assertEquals(List.of("row 1: 数据模板与单据不匹配，引入失败！数据：单据 # fr_manualtallytpl"),
            ctx.getLogger(other.getAbsolutePath()).getLogs());
        File broken = new File(dir, "broken.xlsx");
        Files.writeString(broken.toPath(), "not a workbook");
        assertEquals(List.of(), importFile("fr_manualtallybill", broken, new ManualTallyImportPlugin()));
        assertEquals(List.of("row 1: 解析异常，请查日志分析"), ctx.getLogger(broken.getAbsolutePath()).getLogs());
        assertEquals(List.of(), importFile("fr_manualtallytpl", broken, new ManualTallyTplImportPlugin()));
        assertEquals(List.of("row 1: 解析异常，请查日志分析"), ctx.getLogger(broken.getAbsolutePath()).getLogs());
    }
}
