/*
 * Stand-in for the host platform's Excel reader: reads the first sheet of a workbook with POI and
 * hands each row to the sheet handler as cell texts (numbers without a needless fraction, dates
 * as yyyy-MM-dd). An error raised by the handler comes back wrapped, with its message.
 */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        try (Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            handler.setRowCount(sheet.getLastRowNum() + 1);
            try {
                for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                    handler.handleRow(new SheetHandler.ParsedRow(i, cells(sheet.getRow(i))));
                }
            } catch (RuntimeException e) {
                throw new SAXException(e.getMessage(), e);
            }
            handler.endDocument();
        }
    }

    private static Map<Integer, String> cells(Row row) {
        Map<Integer, String> data = new LinkedHashMap<>();
        if (row == null) {
            return data;
        }
        for (Cell cell : row) {
            CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
            String text;
            if (type == CellType.NUMERIC) {
                text = DateUtil.isCellDateFormatted(cell)
                    ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue())
                    : BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            } else if (type == CellType.STRING) {
                text = cell.getStringCellValue();
            } else if (type == CellType.BOOLEAN) {
                text = String.valueOf(cell.getBooleanCellValue());
            } else {
                continue;
            }
            if (!text.isEmpty()) {
                data.put(cell.getColumnIndex(), text);
            }
        }
        return data;
    }
}
