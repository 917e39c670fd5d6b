/*
 * Runs payment bill submission. Two validators are registered, and then, inside the operation
 * transaction, each bill gets its payment plan amounts set, salary-type tally rows get their
 * unreceived amount, and its payee account is checked. One GLPayBillAmountControl instance is used
 * twice: first to add its amount fields to the load list and later to write payment plan amounts.
 * Because of this, the fields it works on are loaded before it writes them.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.opplugin.validator.GLReimPayBillStringValidator;
import kd.fi.fr.opplugin.validator.GLReimPayBillSubmitValidator;

/**
 * <p>
 * 付款申请单-提交操作插件：
 * 1.GLReimPayBillSubmitValidator、GLReimPayBillStringValidator：提交校验。
 * 2.事务开始时设置付款计划金额、记账未收款领取金额，并校验收款账户。
 */
public class GLReimPayBillSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * A single instance per plugin is shared by onPreparePropertys and beginOperationTransaction.
     */
    private GLPayBillAmountControl amountControl = new GLPayBillAmountControl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The amount control adds its own keys before the fixed keys below are appended to the
        // same list.
        amountControl.addAmountFields(fieldKeys);
        fieldKeys.add("tallydetails.salarypaytype");
        fieldKeys.add("tallydetails.tallyamount");
        fieldKeys.add("tallydetails.unreceiveamt");
        fieldKeys.add("paymentplan.seq");
        fieldKeys.add("paymentplan.mutilpayeeaccount");
        fieldKeys.add("payeeaccount");
        fieldKeys.add("ismultipayee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GLReimPayBillSubmitValidator());
        e.addValidator(new GLReimPayBillStringValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each bill goes through the same three steps in order, and every step changes the entity
        // inside the transaction.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection payPlanEntry = dataEntity.getDynamicObjectCollection("paymentplan");
            // 设置付款计划分录金额
            amountControl.setPayPlanAmount(payPlanEntry);

            // 设置记账未收款领取金额
            this.setTallyUnreceiveAmt(dataEntity);
            // 校验收款账户
            GLReimPayBillCommonHelper.CheckPayeeAccount(dataEntity);
        }
    }

    // 设置记账未收款领取金额
    private void setTallyUnreceiveAmt(DynamicObject dataEntity) {
        DynamicObjectCollection tallys = dataEntity.getDynamicObjectCollection("tallydetails");
        // Only rows whose salarypaytype is exactly "B" change. For such a row with tallyamount
        // 500, unreceiveamt becomes 500; all other rows keep whatever unreceiveamt they already
        // had.
        for (DynamicObject tally : tallys) {
            String salaryType = tally.getString("salarypaytype");
            if (StringUtils.equals(salaryType, "B")) {
                tally.set("unreceiveamt", tally.get("tallyamount"));
            }
        }
    }
}
