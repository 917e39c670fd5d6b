/*
 * Stand-in for the host platform's standard import sheet handler. Row 0 must name the entity after
 * " # "; row 2 holds the field keys and row 3 the captions, from which the mapping is made; from
 * row 4 on, a row whose header block is filled starts a new bill, and the bill above is queued.
 */
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class BatchImportSheetHandler extends SheetHandler {

    private final ImportContext ctx;
    private final MainEntityType mainEntityType;
    private final String url;
    private final Map<String, Object> option;
    private final HeartBeat heartbeat;
    private final ImportLogger logger;
    private Map<Integer, String> nameRow;
    private ImportEntityMapping entityMapping;
    private JSONObject data;
    private int startRowNum;
    private boolean errorData;
    private int dataIndex;

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,
                                   Map<String, Object> option, HeartBeat heartbeat) {
        this.ctx = ctx;
        this.mainEntityType = mainEntityType;
        this.url = url;
        this.option = option;
        this.heartbeat = heartbeat;
        this.logger = ctx.getLogger(url);
    }

    public Map<String, Object> getOption() {
        return option;
    }

    @Override
    public void handleRow(ParsedRow row) {
        heartbeat.refresh();
        int rowNum = row.getRowNum();
        logger.setRowIndex(rowNum);
        if (rowNum == 0) {
            ctx.getImportMonitor().checkImportMonitorRowLimit(getRowCount());
            String entityName = StringUtils.isEmpty(row.get(0)) ? row.get(1) : row.get(0);
            if (entityName == null || !entityName.contains(" # ")
                || !mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1].trim())) {
                ctx.setResolveComplete(url);
                throw new KDBizException(String.format("数据模板与单据不匹配，引入失败！数据：%s", entityName));
            }
        } else if (rowNum == 2) {
            nameRow = row.getData();
            ctx.setNewFormat(true);
        } else if (rowNum == 3) {
            entityMapping = ImportEntityMapping.create(mainEntityType, nameRow, row.getData(), option);
        } else if (rowNum > 3) {
            try {
                if (!entityMapping.isEntryRow(getCurrentRow(), row)) {
                    queueBill(rowNum - 1);
                    data = new JSONObject();
                    startRowNum = rowNum;
                }
                if (data != null && !row.isEmpty()) {
                    List<String> errors = entityMapping.push(getCurrentRow(), row, data);
                    if (!errors.isEmpty()) {
                        errorData = true;
                        logger.log(rowNum, String.join("；", errors) + "；");
                    }
                }
            } finally {
                setCurrentRow(row);
            }
        }
    }

    private void queueBill(int endRowNum) {
        if (data == null) {
            return;
        }
        ImportBillData billData;
        if (errorData) {
            logger.fail().tick();
            billData = new ImportBillData(new JSONObject(), startRowNum, endRowNum);
        } else {
            billData = new ImportBillData(data, startRowNum, endRowNum, entityMapping);
        }
        billData.setDataIndex(dataIndex++);
        ctx.addBillData(url, billData);
        errorData = false;
    }

    @Override
    public void endDocument() throws SAXException {
        if (getCurrentRow() != null) {
            queueBill(getCurrentRow().getRowNum());
        }
        ctx.setResolveComplete(url);
        ctx.feedbackProgress(0, logger, null);
    }
}
