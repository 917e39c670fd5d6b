/*
 * Guards the stop-payment request on a reimbursement pay bill. Each selected bill is reloaded from
 * storage and put through three checks: two are delegated to GLReimBillStopreimHelper, and one
 * local check compares saved payment-plan amounts with the settlement amounts entered on the
 * in-memory bill. Failure texts are joined with no separator and reported as one Error per bill.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.opplugin.helper.GLReimBillStopreimHelper;

/**
 * @description：报账单可以申请阻断校验--限制单据状态
 */
public class GLReimPayBillCheckStopreimCheckStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        for(ExtendedDataEntity dataEntity : this.dataEntities){
            StringBuilder errorMsg = new StringBuilder();
            Object billPkId = dataEntity.getBillPkId();
            // Reloading by primary key and the entity's extend name gives the stored values, so
            // the local check compares saved data with what the user has just entered rather than
            // the edited copy with itself.
            DynamicObject glreimPaybill = BusinessDataServiceHelper.loadSingle(billPkId, dataEntity.getDataEntity().getDataEntityType().getExtendName());
            //查询单据状态+变更单id-1.当前单据状态【审核通过、部分付款】2.变更后金额<付款金额
            boolean checkStatus = GLReimBillStopreimHelper.checkStatus(glreimPaybill);
            if(!checkStatus){
                errorMsg.append(ResManager.loadKDString("仅单据状态为审核通过或部分付款，且不存在负数行时允许止付。","GLReimPayBillStopreimValidatorPlugin_1","fi-fr-opplugin"));
            }
            //检查下游金额是否大于可阻断金额
            boolean checkAmt = GLReimBillStopreimHelper.checkAmt(glreimPaybill);
            if(!checkAmt){
                errorMsg.append(ResManager.loadKDString("当前单据存在下游在途单据或无可止付金额，不允许止付。","GLReimPayBillStopreimValidatorPlugin_2","fi-fr-opplugin"));
            }
            //已保存的付款金额不小于当前填写的结算金额
            boolean checkSettledAmt = checkAmt(dataEntity,glreimPaybill);
            if(!checkSettledAmt){
                errorMsg.append(ResManager.loadKDString("当前单据金额已发生变化，请重新填写。","GLReimPayBillCheckStopreimValidator_1","fi-fr-opplugin"));
            }
            if(errorMsg.length()>0){
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }

        }
    }
    /**
     * Returns true at the first stored payment-plan row whose payamount is at least the entered
     * settledamt for the same row; e.g. saved 100 against entered 80 passes, while against 120
     * that row fails and the next is tried; an empty plan returns false.
     */
    private boolean checkAmt(ExtendedDataEntity dataEntity, DynamicObject glreimPaybill) {
        boolean check = false;
        DynamicObjectCollection paymentplan = glreimPaybill.getDynamicObjectCollection("paymentplan");
        for(DynamicObject planitem :paymentplan){
            String itemPkValue = planitem.getPkValue() != null ? planitem.getPkValue().toString() : "0";
            //付款金额
            BigDecimal payamount = planitem.getBigDecimal("payamount");
            BigDecimal amount = getAmount(dataEntity, itemPkValue);
            if(payamount.compareTo(amount)>=0){
                return true;
            }
        }
        return check;
    }

    /**
     * Finds the in-memory plan row whose key text equals pkValue and returns its settledamt; with
     * no match the result stays zero, so any non-negative saved payamount passes, and with several
     * matches the last one wins.
     */
    private BigDecimal getAmount(ExtendedDataEntity dataEntity, String pkValue) {
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection paymentplan = dataEntity.getDataEntity().getDynamicObjectCollection("paymentplan");
        for(DynamicObject planitem :paymentplan) {
            if (planitem.getPkValue() != null && pkValue.equals(planitem.getPkValue().toString())) {
                amount = planitem.getBigDecimal("settledamt");
            }
        }
        return amount;
    }
}
