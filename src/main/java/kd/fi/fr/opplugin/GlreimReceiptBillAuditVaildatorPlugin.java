/*
 * Operation plugin for the receipt bill's audit. It asks the framework to load the tally date, the
 * tally, settle and cav entries, the standard receivable amounts, the source bill number and the
 * request bill type. It then registers two validators and, after the operation's transaction,
 * writes the processed entities back.
 */
package kd.fi.fr.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GlreimReceiptBillAuditVaildatorPlugin extends AbstractOperationServicePlugIn {

    /**
     * 预准备属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("tallydate");
        e.getFieldKeys().add("tallyentry");
        e.getFieldKeys().add("settleentry");
        e.getFieldKeys().add("caventry");
        e.getFieldKeys().add("standardrecamountsum");
        e.getFieldKeys().add("standardrecamount");
        // 来源单号
        e.getFieldKeys().add("resourcebillno");
        e.getFieldKeys().add("requestbilltype");
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new GlreimRecBillSubmitValidatorPlugin());
        // The submit plugin in this package registers this same first validator, so audit checks
        // those rules again alongside the second validator.
        e.addValidator(new GlreimRecBillAuditSubmitValidatorPlugin());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Runs after the transaction. Every entity of the operation is written back with an
        // update, so values set on them during the operation are persisted.
        SaveServiceHelper.update(dataEntities);
    }


}
