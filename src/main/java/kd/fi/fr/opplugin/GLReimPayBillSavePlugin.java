/*
 * Handles the save (draft) operation for a reimbursement bill. onPreparePropertys adds the fields
 * GLPayBillAmountControl needs plus tally, payment-plan and payee fields, and two validators are
 * registered. For each bill, beginOperationTransaction always sets the provision total. It
 * rebuilds the payment-plan amounts and the tally unreceiveamt only while the bill is draft,
 * committed or in review. It then passes the bill to GLReimPayBillCommonHelper.CheckPayeeAccount.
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
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.opplugin.validator.GLReimPayBillSaveValidator;
import kd.fi.fr.opplugin.validator.GLReimPayBillStringValidator;

/**
 *  @Description: 暂存单据
 * */
public class GLReimPayBillSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * A single instance serves both the field preparation and the transaction, so the fields it
     * adds match the fields it later uses.
     */
    private GLPayBillAmountControl amountControl = new GLPayBillAmountControl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // amountControl contributes its own field keys. The keys added after it are read by
        // setTallyUnreceiveAmt and the payee-account check.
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
        e.addValidator(new GLReimPayBillSaveValidator());
        e.addValidator(new GLReimPayBillStringValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //设置计提合计
            amountControl.setTotalAmountByTallyDeatil(dataEntity);

            DynamicObjectCollection payPlanEntry = dataEntity.getDynamicObjectCollection("paymentplan");

            String billStatus = dataEntity.getString("billstatus");
            //只在暂存。提交。审核中 更新付款计划金额
            if (StringUtils.equals(BillStatusEnum.DRAFT_STATUS.getType(),billStatus) ||
                    StringUtils.equals(BillStatusEnum.COMITTED_STATUS.getType(),billStatus)
                    || StringUtils.equals(BillStatusEnum.INREVIEW_STATUS.getType(),billStatus)
            ){
                //设置付款计划金额
                amountControl.setPayPlanAmount(payPlanEntry);
                //设置未收金额
                setTallyUnreceiveAmt(dataEntity);
            }

            //校验银行信息
            GLReimPayBillCommonHelper.CheckPayeeAccount(dataEntity);
        }
    }

    /**
     * For tally rows whose salarypaytype is "B", unreceiveamt is set to tallyamount. Other rows
     * keep their value. GLReimPayBillCheckStopreimOpplugin instead resets the same field from
     * approvedamount.
     */
    private void setTallyUnreceiveAmt(DynamicObject dataEntity) {
        DynamicObjectCollection tallys = dataEntity.getDynamicObjectCollection("tallydetails");//计提
        for(DynamicObject tally:tallys){
           String salaryType = tally.getString("salarypaytype");
           if(StringUtils.equals(salaryType,"B")){
               tally.set("unreceiveamt",tally.get("tallyamount"));
           }
        }
    }
}
