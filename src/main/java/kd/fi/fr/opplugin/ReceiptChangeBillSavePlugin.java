/*
 * Marks the payment source bill of each saved receipt change bill as pending change. The validator
 * runs before saving. After the transaction, each change bill's source is reloaded from
 * fr_glreim_paybill, given receiptstatus "1" and a receiptbill link to the change bill's id, and
 * updated one bill at a time.
 */
package kd.fi.fr.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.ReceiptChangeBillSaveValidator;

/**
 * 回单更改单保存操作插件
 */
public class ReceiptChangeBillSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // The changedetail fields and billno are loaded for this operation; the after-transaction
        // step itself reads only sourcebill and id.
        e.getFieldKeys().add("changedetail.esourcebillid");
        e.getFieldKeys().add("changedetail.esourcebillentryid");
        e.getFieldKeys().add("changedetail.eismultipayee");
        e.getFieldKeys().add("changedetail.epayeeaccountnew");
        e.getFieldKeys().add("changedetail.epayeebanknew");
        e.getFieldKeys().add("changedetail.esourceentryseq");
        e.getFieldKeys().add("changedetail.epayee");
        e.getFieldKeys().add("changedetail.epayeeaccount");
        e.getFieldKeys().add("changedetail.epayeebank");
        e.getFieldKeys().add("changedetail.esourcebillno");
        e.getFieldKeys().add("billno");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new ReceiptChangeBillSaveValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        // 保存回写首据的【回单状态】 回单状态改为 1 即拟变更
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // Each save writes the same two values again, so the last saved change bill for a
            // source ends up as its receiptbill.
            Long sourceBillId = dynamicObject.getDynamicObject("sourcebill").getLong("id");
            DynamicObject sourceBillInfo = BusinessDataServiceHelper.loadSingle(sourceBillId,
                    "fr_glreim_paybill");
            // 首据详情设置回单状态
            sourceBillInfo.set("receiptstatus", "1");
            // 首据详情设置回单更改单
            sourceBillInfo.set("receiptbill", dynamicObject.getLong("id"));
            SaveServiceHelper.update(sourceBillInfo);
        }
    }
}
