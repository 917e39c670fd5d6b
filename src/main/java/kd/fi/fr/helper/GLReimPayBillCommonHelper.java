/*
 * Strips whitespace from payee bank account numbers on a reimbursement payment bill and writes the
 * cleaned text back into the same object; CheckUtils.bankNumberCheck does the trimming.
 */
package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fr.utils.CheckUtils;

/**
 * 付款报账单公共处理
 */
public class GLReimPayBillCommonHelper {

    /**
     * 收款账号去除空格：多收款人时处理付款计划每行的收款账号，否则处理表头收款账号
     */
    public static void CheckPayeeAccount(DynamicObject dataEntity) {
        // ismultipayee decides which side is cleaned: every paymentplan row's mutilpayeeaccount,
        // or only the header payeeaccount. The other side is left as it is.
        if (dataEntity.getBoolean("ismultipayee")) {
            for (DynamicObject payPlan : dataEntity.getDynamicObjectCollection("paymentplan")) {
                String account = payPlan.getString("mutilpayeeaccount");
                // Null or empty accounts are skipped and not rewritten.
                if (StringUtils.isNotEmpty(account)) {
                    payPlan.set("mutilpayeeaccount", CheckUtils.bankNumberCheck(account));
                }
            }
        } else {
            String account = dataEntity.getString("payeeaccount");
            if (StringUtils.isNotEmpty(account)) {
                dataEntity.set("payeeaccount", CheckUtils.bankNumberCheck(account));
            }
        }
    }
}
