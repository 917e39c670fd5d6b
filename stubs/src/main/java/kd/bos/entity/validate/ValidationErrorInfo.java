/*
 * Stand-in for the host platform's validation error: an operation error raised by a validator,
 * with the bill number and the bill's place in the batch.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private final String billNo;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        super(errorCode, pkValue, level, title, message);
        this.billNo = billNo;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
