/*
 * Rejects a pay bill when the total approved amount across its tally details differs from the
 * total pay amount across its payment plan.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class GLReimPayBillCheckStopreimCheckAmtValidator extends AbstractValidator {
    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // 记账明细核定金额合计
            BigDecimal totalapprovedamount = BigDecimal.ZERO;
            //付款计划中：付款金额合计
            BigDecimal totalpayment = BigDecimal.ZERO;

            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection tallydetails = entity.getDynamicObjectCollection("tallydetails");
            for (DynamicObject dynamicObject : tallydetails) {
                //记账明细单据体：核定金额
                BigDecimal amount = dynamicObject.containsProperty("approvedamount") ? dynamicObject.getBigDecimal("approvedamount") : BigDecimal.ZERO;
                totalapprovedamount = totalapprovedamount.add(amount);
            }

            DynamicObjectCollection paymentplan = entity.getDynamicObjectCollection("paymentplan");
            for (DynamicObject dynamicObject : paymentplan) {
                // payamount is treated the same way. For example, approved 60 plus 40 (100)
                // against payments 70 plus 20 (90) fails.
                BigDecimal amount = dynamicObject.containsProperty("payamount") ? dynamicObject.getBigDecimal("payamount") : BigDecimal.ZERO;
                totalpayment = totalpayment.add(amount);
            }
            //记账的核定金额合计与付款计划中的付款金额合计不相等时，校验不通过
            if (totalapprovedamount.compareTo(totalpayment) != 0) {
                errorMsg.append(ResManager.loadKDString("记账明细合计核定金额、付款计划合计付款金额必须相等。", "GLReimPayBillCheckStopreimValidator_2",
                        "fi-fr-opplugin", new Object[]{}));
            }
            // The builder holds at most this one message, so each bill gets at most one error from
            // this validator.
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

}
