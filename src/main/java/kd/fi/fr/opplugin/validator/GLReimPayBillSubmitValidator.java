/*
 * Submit-time checks on a reimbursement pay bill. The payment-plan payamount total must equal
 * totalamount. Depending on the settlement type, the payer side must name either a cash account or
 * a bank account and a bank. Each failure is added as its own FatalError message.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description：付款报账单提交 校验
 */
public class GLReimPayBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final List<String> errorMsgList = new ArrayList<>();
            final DynamicObject dynObj = dataEntity.getDataEntity();
            BigDecimal totalAmount = dynObj.getBigDecimal("totalamount");
            DynamicObjectCollection payPlanEntry = dynObj.getDynamicObjectCollection("paymentplan");
            // Starts from zero, so a bill with no plan rows totals zero and passes only when
            // totalamount is also zero.
            BigDecimal payAmount = BigDecimal.ZERO;
            for (DynamicObject payPlan : payPlanEntry) {
                payAmount = payAmount.add(payPlan.getBigDecimal("payamount"));
            }
            // compareTo ignores scale, so 100.00 and 100.0 count as equal where equals would not.
            if (totalAmount.compareTo(payAmount) != 0) {
                // 记账明细总金额、付款计划总金额必须相等。
                errorMsgList.add(ResManager.loadKDString("记账明细总金额、付款计划总金额必须相等。", "GLReimPayBillSubmitValidator_0", "fi-fr-opplugin"));
            }
            // Stays false when the bill has no settletype property, no settlement type is chosen,
            // or the type is not cash, so all those cases fall through to the bank checks.
            boolean isCashAccount = false;
            if (dynObj.containsProperty("settletype")) {
                final DynamicObject settleType = dynObj.getDynamicObject("settletype");
                if (settleType != null) {
                    final QFilter idFilter = new QFilter("id", "=", settleType.get("id"));
                    final DynamicObject dynamicObject = BusinessDataServiceHelper
                            .loadSingleFromCache("bd_settlementtype", "settlementtype", new QFilter[] { idFilter });
                    if (dynamicObject.containsProperty("settlementtype")) {
                        final Object settlementtype = dynamicObject.get("settlementtype");
                        // A settlementtype equal to the string "0" marks a cash settlement, which
                        // requires cashaccount and exempts the bill from the bank checks below.
                        if (settlementtype != null && "0".equals(settlementtype)) {
                            isCashAccount = true;
                            final Object cashaccount = dynObj.get("cashaccount");
                            if (cashaccount == null) {
                                // 付款现金账户不能为空。
                                errorMsgList.add(ResManager.loadKDString("付款现金账户不能为空。", "GLReimPayBillSubmitValidator_1", "fi-fr-opplugin"));
                            }
                        }
                    }
                }
            }
            if(!isCashAccount){
                // A missing property counts the same as an empty value.
                if(!dynObj.containsProperty("payeraccount") || dynObj.get("payeraccount")==null){
                    // 付款银行账户不能为空。
                    errorMsgList.add(ResManager.loadKDString("付款银行账户不能为空。", "GLReimPayBillSubmitValidator_4", "fi-fr-opplugin"));
                }
                if(!dynObj.containsProperty("payerbank") || dynObj.get("payerbank")==null){
                    // 付款银行不能为空。
                    errorMsgList.add(ResManager.loadKDString("付款银行不能为空。", "GLReimPayBillSubmitValidator_2", "fi-fr-opplugin"));
                }
            }
            for (String errorMsg : errorMsgList) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }
}
