/*
 * Audit operation plugin for the manual tally bill. It loads every field of the bill entity, runs
 * the submit validator again at audit, and after the transaction stores the entities with an
 * update.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.ManualTallyBillSubmitValidator;

public class ManualTallyBillAuditValidatorPlugin extends AbstractOperationServicePlugIn {

    //    预加载单据的全部字段
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // billEntityType comes from the base plugin. Adding all of its field keys means every
        // header and entry field is loaded, at the cost of a larger read.
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
//       审核时校验提交时的规则
        e.addValidator(new ManualTallyBillSubmitValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Persists the audited entities as they are held in memory after the operation.
        SaveServiceHelper.update(dataEntities);
    }
}
