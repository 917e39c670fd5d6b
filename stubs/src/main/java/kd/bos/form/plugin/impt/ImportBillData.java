/*
 * Stand-in for the host platform's parsed bill of an import: the bill's JSON and the sheet rows it
 * came from.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final ImportEntityMapping entityMapping;
    private int dataIndex;
    private int startRowIndex;
    private int emptyRowNum;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this(data, startIndex, endIndex, null);
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this.data = data == null ? new JSONObject() : data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setEmptyRowNum(int emptyRowNum) {
        this.emptyRowNum = emptyRowNum;
    }

    public int getEmptyRowNum() {
        return emptyRowNum;
    }
}
