/*
 * On audit of the tally apply bill, all fields are loaded and the same
 * TallyApplyBillSubmitValidator used on submit is run. After the transaction, the in-memory bills
 * are written back with an update.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.TallyApplyBillSubmitValidator;

/**
 * 记账申请单，审核时校验预提冲销金额
 */
public class TallyApplyBillAuditValidatorPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Loading every field of the bill entity gives the validator whatever properties it reads.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new TallyApplyBillSubmitValidator());
    }


    /**
     * 保存单据数据
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Runs after the operation's own transaction, so the values held in memory are persisted
        // by a separate update call.
        SaveServiceHelper.update(dataEntities);
    }
}
