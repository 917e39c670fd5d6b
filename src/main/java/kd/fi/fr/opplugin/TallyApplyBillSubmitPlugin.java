/*
 * On submit of the tally apply bill, all fields are loaded and TallyApplyBillSubmitValidator is
 * registered. Inside the transaction, each tally row's unoffset amount is then reset to its full
 * tally amount whenever the reversal mark is "1". The validator runs before
 * beginOperationTransaction, so it sees the unoffset amounts as they were entered.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fr.opplugin.validator.TallyApplyBillSubmitValidator;

/**
 * 记账申请单，提交时校验预提冲销金额
 */
public class TallyApplyBillSubmitPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new TallyApplyBillSubmitValidator());
    }


    /**
     * 冲销标识为“1”时，将记账金额写入未冲销金额
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity:dataEntities){
            String reversalmark = dataEntity.getString("reversalmark");
            // Bills with any other mark, or with no mark, keep their unoffset amounts unchanged.
            if("1".equals(reversalmark)){
                DynamicObjectCollection tallyentryentity = dataEntity.getDynamicObjectCollection("tallyentryentity");
                for(DynamicObject dynamicObject:tallyentryentity){
                    // For example, a row with tallyamount 500 gets unoffsetamount 500. This is the
                    // same pair of fields that TallyBillAuditPlugin requires to be equal on audit.
                    dynamicObject.set("unoffsetamount",dynamicObject.getBigDecimal("tallyamount"));
                }
            }
        }
    }
}
