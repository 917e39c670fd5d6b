/*
 * Handles saving a receipt bill. It loads the resource-pool and entry fields, registers the save
 * and tally-amount validators, and, before the transaction, copies each bill's user department
 * into its dept field.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fr.opplugin.validator.GLReimRecBillSaveValidator;
import kd.fi.fr.opplugin.validator.GLReimRecBillTallyAmtValidator;

/**
 * 报销收款单保存操作插件
 */
public class GLReimRecBillSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("resourcebillno");
        fieldKeys.add("tallyentry.id");
        fieldKeys.add("settleentry.id");
        fieldKeys.add("requestbilltype");
        fieldKeys.add("paytype");
        fieldKeys.add("tallyentry");
        fieldKeys.add("tallyentry.resourceentryid");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GLReimRecBillSaveValidator());
        e.addValidator(new GLReimRecBillTallyAmtValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        // An empty batch returns at once; the loop below would do nothing for it anyway.
        if (dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // The department id is read as a Long and written to dept, overwriting any department
            // already there. As a result, dept ends up equal to the userdept id on every bill in
            // the batch.
            Long userdept = dataEntity.getLong("userdept_id");
            dataEntity.set("dept", userdept);
        }
    }
}
