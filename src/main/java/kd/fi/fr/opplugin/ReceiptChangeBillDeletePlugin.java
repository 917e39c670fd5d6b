/*
 * Recomputes the receipt state of a payment source bill after change bills pointing at it are
 * deleted. For each deleted bill, the source bill is reloaded from fr_glreim_paybill. The newest
 * change bill still found for that source by sourcebill decides receiptstatus and receiptbill, and
 * the source is written back with SaveServiceHelper.update.
 */
package kd.fi.fr.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReceiptChangeBillDeletePlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ReceiptChangeBillDeletePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // sourcebill is the only field read from the deleted bills.
        e.getFieldKeys().add("sourcebill");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject sourceBill = dynamicObject.getDynamicObject("sourcebill");
            long id = sourceBill.getLong("id");
            DynamicObject dbSourceBill = BusinessDataServiceHelper.loadSingle(id, "fr_glreim_paybill");
            DynamicObject[] receiptChangeBills = BusinessDataServiceHelper.load("fr_receipt_changebill",
                    "id,billstatus,createtime", new QFilter[]{new QFilter("sourcebill", "=", id)}, "createtime desc");
            if (receiptChangeBills != null && receiptChangeBills.length > 0) {
                DynamicObject receiptBill = receiptChangeBills[0];
                String billStatus = receiptBill.getString("billstatus");
                // Status maps A to "1", D to "2", E to "3" and F to "0", so a newest bill in D
                // gives "2"; any other status leaves receiptstatus as loaded while receiptbill is
                // still repointed.
                if ("A".equals(billStatus)) {
                    dbSourceBill.set("receiptstatus", "1");
                } else if ("D".equals(billStatus)) {
                    dbSourceBill.set("receiptstatus", "2");
                } else if ("E".equals(billStatus)) {
                    dbSourceBill.set("receiptstatus", "3");
                } else if ("F".equals(billStatus)) {
                    dbSourceBill.set("receiptstatus", "0");
                }
                dbSourceBill.set("receiptbill", receiptBill.getLong("id"));
            } else {
                // With no change bill left, the source goes back to "0" and loses its receiptbill
                // link.
                dbSourceBill.set("receiptstatus", "0");
                dbSourceBill.set("receiptbill", null);
            }
            SaveServiceHelper.update(dbSourceBill);
        }

    }
}
