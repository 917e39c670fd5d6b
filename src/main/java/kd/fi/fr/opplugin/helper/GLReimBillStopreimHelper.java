/*
 * Two static checks over a bill's paymentplan and tallydetails rows, each returning a boolean for
 * callers to act on.
 */
package kd.fi.fr.opplugin.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class GLReimBillStopreimHelper {

    /**
     * Returns true only when billstatus is "D" or "H" and no payamount in paymentplan and no
     * tallyamount in tallydetails is below zero.
     */
    public static boolean checkStatus(DynamicObject dataEntity) {
        int amtLowerZeroCount = 0;
        DynamicObjectCollection paymentplan = dataEntity.getDynamicObjectCollection("paymentplan");
        for (DynamicObject planitem : paymentplan) {
            BigDecimal payamount = planitem.getBigDecimal("payamount");
            if (payamount.compareTo(BigDecimal.ZERO) < 0) {
                amtLowerZeroCount++;
            }
        }

        DynamicObjectCollection tallydetails = dataEntity.getDynamicObjectCollection("tallydetails");
        for (DynamicObject detail : tallydetails) {
            BigDecimal tallyamount = detail.getBigDecimal("tallyamount");
            if (tallyamount.compareTo(BigDecimal.ZERO) < 0) {
                amtLowerZeroCount++;
            }
        }

        String billstatus = dataEntity.getString("billstatus");
        // Parsed as (not D and not H) or any negative amount. So status "D" with one payamount of
        // -5 still returns false.
        if (!"D".equals(billstatus) && !"H".equals(billstatus) || amtLowerZeroCount > 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns false when at least one plan row has a nonzero lockedamt and every row's unlockamt
     * is zero; otherwise it returns true. An empty paymentplan therefore returns true, since no
     * locked amount is counted.
     */
    public static boolean checkAmt(DynamicObject dataEntity) {
        //本期加锁金额非0且本期拒绝加锁金额为0
        int lockedamtNotZeroCount = 0;//加锁金额不为0的数量
        int unlockamtZeroCount = 0; //拒绝加锁金额为0的数量
        DynamicObjectCollection paymentplan = dataEntity.getDynamicObjectCollection("paymentplan");
        for (DynamicObject planitem : paymentplan) {
            BigDecimal lockedamt = planitem.getBigDecimal("lockedamt"); //本期加锁金额
            BigDecimal unlockamt = planitem.getBigDecimal("unlockamt"); //本期拒绝加锁金额
            if (lockedamt.compareTo(BigDecimal.ZERO) != 0) {
                lockedamtNotZeroCount++;
            }
            if (unlockamt.compareTo(BigDecimal.ZERO) == 0) {
                unlockamtZeroCount++;
            }
        }
        //存在本期加锁金额不为0的明细，且全部明细的拒绝加锁金额为0
        if (lockedamtNotZeroCount > 0 && unlockamtZeroCount == paymentplan.size()) {
            return false;
        }
        return true;
    }
}
