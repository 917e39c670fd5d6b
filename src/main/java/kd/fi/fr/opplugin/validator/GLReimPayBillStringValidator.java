/*
 * Inspects payee account numbers on reimbursement pay bills and only writes log warnings; no
 * validation message is added, so this validator never stops the operation. Multi-payee bills are
 * checked row by row on the payment plan's mutilpayeeaccount, and other bills on the header
 * payeeaccount.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.fr.utils.CheckUtils;

/**
 * @description：付款报账单增加空格校验
 */
public class GLReimPayBillStringValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(GLReimPayBillStringValidator.class);
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validatePayeeAccount(dataEntity);
        }
    }
    // 只提示
    private void validatePayeeAccount(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        boolean ismultipayee = dynamicObject.getBoolean("ismultipayee");
        if(ismultipayee){
            DynamicObjectCollection plans = dynamicObject.getDynamicObjectCollection("paymentplan");
            for(DynamicObject payPlan : plans){
                String payeeaccount = payPlan.getString("mutilpayeeaccount");
                if(StringUtils.isNotEmpty(payeeaccount)){
                    // An account is flagged when CheckUtils.bankNumberCheck returns a string of a
                    // different length from the stored one; equal lengths log nothing.
                    int oldLength = payeeaccount.length();
                    int newLength = CheckUtils.bankNumberCheck(payPlan.getString("mutilpayeeaccount")).length();
                    if(oldLength != newLength){
                        // The row's seq is logged so the warning points to the payment-plan line
                        // concerned.
                        Object seq = payPlan.get("seq");
                        log.warn("付款计划分录行号"+seq+"：收款账号"+payeeaccount+"不允许存在空格，已为您自动修正，规范数据。");
                    }
                }
            }
        } else{
            String payeeaccount = dynamicObject.getString("payeeaccount");
            // Empty or null header accounts skip the check.
            if(StringUtils.isNotEmpty(payeeaccount)){
                int oldLength = payeeaccount.length();
                int newLength = CheckUtils.bankNumberCheck(dynamicObject.getString("payeeaccount")).length();
                if(oldLength != newLength){
                    log.warn("收款账号"+payeeaccount+"不允许存在空格，已为您自动修正，规范数据。");
                }
            }
        }


    }

}
