/*
 * Operation plugin that adds the amount-related field keys to the properties loaded for the
 * operation and registers GLReimPayBillSubmitValidator. After the operation's transaction, it
 * writes the data entities back through SaveServiceHelper.update.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.GLReimPayBillSubmitValidator;

public class GLReimPayBillAuditValidatorPlugin extends AbstractOperationServicePlugIn {

    private GLPayBillAmountControl amountControl = new GLPayBillAmountControl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //补充业务规则用到的字段
        final List<String> fieldKeys = e.getFieldKeys();
        // Appends the amount, status and account keys to the event's list of fields to load.
        amountControl.addAmountFields(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GLReimPayBillSubmitValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Writes all of the operation's entities back in a single update call once the transaction
        // has finished.
        SaveServiceHelper.update(dataEntities);
    }
}
