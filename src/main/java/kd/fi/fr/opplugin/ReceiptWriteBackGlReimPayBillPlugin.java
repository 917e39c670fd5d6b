/*
 * Writes the outcome of an operation on this bill back to the fr_glreim_paybill it was created
 * from. onPreparePropertys makes sure the source link and the new payee fields are loaded.
 * afterExecuteOperationTransaction then handles each bill that has a source bill. For each one it
 * loads the source, sets a receipt status and a link back to this bill, and saves the source. On
 * audit it also copies the payee account and bank across.
 */
package kd.fi.fr.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReceiptWriteBackGlReimPayBillPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ReceiptWriteBackGlReimPayBillPlugin.class);

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The extra fields are read in afterExecuteOperationTransaction, so they must be requested
        // here or they may not be present on the loaded entities.
        e.getFieldKeys().add("sourcebill");
        e.getFieldKeys().add("payeeaccountnew");
        e.getFieldKeys().add("payeebanknew");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject sourceBill = dynamicObject.getDynamicObject("sourcebill");
            // Bills with no source link are skipped, so nothing is loaded or saved for them.
            if(sourceBill != null){
                Long sourceBillId = sourceBill.getLong("id");
                writeBack2SourceBill(dynamicObject,sourceBillId,operationKey);
            }
        }
    }
    private void writeBack2SourceBill(DynamicObject targetBillInfo, Long sourceBillId, String operationKey) {
        String targetStatus = getTargetStatus(operationKey);
        // The source is reloaded in full by id rather than taken from the reference, so that the
        // whole record is saved back.
        DynamicObject sourceBillInfo = BusinessDataServiceHelper.loadSingle(sourceBillId, "fr_glreim_paybill");
        //反写状态
        sourceBillInfo.set("receiptstatus",targetStatus);
        //反写目标单据id
        sourceBillInfo.set("receiptbill",targetStatus == null ? null:targetBillInfo.getLong("id"));
        //如果是审核单据，回写源单收款信息
        if("audit".equals(operationKey)){
            String payeeAccountNew = targetBillInfo.getString("payeeaccountnew");
            sourceBillInfo.set("payeeaccount", payeeAccountNew);
            DynamicObject payeeBankNew = targetBillInfo.getDynamicObject("payeebanknew");
            if (payeeBankNew != null) {
                String payeeBankNewId = payeeBankNew.getString("id");
                sourceBillInfo.set("payeebank", payeeBankNewId);
            } else {
                sourceBillInfo.set("payeebank", null);
            }
        }
        // Each source bill is saved on its own, one update per processed bill.
        SaveServiceHelper.update(sourceBillInfo);
    }

    private String getTargetStatus(String operationKey){
        String targetStatus = null;
        // Only "audit" and "nopass" map to a status code. For example, "nopass" gives "3", so
        // receiptbill is set to this bill's id. Any other key leaves null, which clears both
        // receiptstatus and receiptbill on the source.
        switch (operationKey){
            case "audit": targetStatus = "2";break;
            case "nopass": targetStatus = "3";break;
        }
        return targetStatus;
    }
}
