/*
 * Holds amount rules for a payment bill. It names the fields to load, recomputes the header totals
 * from the tally detail entries, and resets each pay plan row's locked, unlocked, settled and
 * unsettled amounts from its pay amount. The keys added cover the amount fields the two setters
 * read or write, together with status, settlement-type and account fields.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

public class GLPayBillAmountControl {
    private static final String TOTALAMOUNT = "totalamount";
    private static final String TOTALAMOUNTLOC = "totalamountloc";
    private static final String EXCHANGERATE = "exchangerate";
    private static final String TALLYAMOUNT = "tallyamount";
    private static final String PAYAMOUNT = "payamount";
    private static final String LOCKEDAMT = "lockedamt";
    private static final String UNLOCKAMT = "unlockamt";
    private static final String SETTLEDAMT = "settledamt";
    private static final String UNSETTLEDAMT = "unsettleamt";
    private static final String BILLSTATUS = "billstatus";
    private static final String SETTLETYPE = "settletype";

    private static final String CASHACCOUNT = "cashaccount";
    private static final String PAYERACCOUNT = "payeraccount";
    private static final String PAYERBANK = "payerbank";


    /**
     * 补充业务规则需要使用的字段
     */
    public void addAmountFields(List<String> fieldKeys){
        // A null list is ignored; keys are appended without any check for duplicates.
        if(null == fieldKeys){
            return;
        }
        fieldKeys.add(TOTALAMOUNT);
        fieldKeys.add(TOTALAMOUNTLOC);
        fieldKeys.add(EXCHANGERATE);
        fieldKeys.add(TALLYAMOUNT);
        fieldKeys.add(PAYAMOUNT);
        fieldKeys.add(LOCKEDAMT);
        fieldKeys.add(UNLOCKAMT);
        fieldKeys.add(SETTLEDAMT);
        fieldKeys.add(UNSETTLEDAMT);
        fieldKeys.add(BILLSTATUS);
        fieldKeys.add(SETTLETYPE);

        fieldKeys.add(CASHACCOUNT);
        fieldKeys.add(PAYERACCOUNT);
        fieldKeys.add(PAYERBANK);
    }



    /**
     * 更新单据头金额
     */
    public boolean setTotalAmountByTallyDeatil(DynamicObject dataEntity){
        if(null == dataEntity){
            return false;
        }
        //算出核销总额
        BigDecimal tallyAmount = BigDecimal.ZERO;
        // The header total is the sum of tallyamount over all tally detail entries, and zero with
        // none. E.g. 100 and 50 give 150, and a rate of 6.5 then gives a local total of 975.0.
        DynamicObjectCollection tallyEntry = dataEntity.getDynamicObjectCollection("tallydetails");
        for (DynamicObject tallyObj : tallyEntry) {
            tallyAmount = tallyAmount.add(tallyObj.getBigDecimal(TALLYAMOUNT));
        }
        dataEntity.set(TOTALAMOUNT, tallyAmount);

        //本位币汇率 不为空->存，为空->零
        BigDecimal exChangeRate = dataEntity.getBigDecimal(EXCHANGERATE);
        // A missing exchange rate gives a local total of zero instead of failing.
        exChangeRate = exChangeRate == null ? BigDecimal.ZERO : exChangeRate;
        dataEntity.set(TOTALAMOUNTLOC, tallyAmount.multiply(exChangeRate));

        return true;
    }


    /**
     * 设置付款计划表金额
     */
    public boolean setPayPlanAmount(DynamicObjectCollection payPlanEntry){
        // A null or empty plan collection changes nothing and returns false.
        if(CollectionUtils.isEmpty(payPlanEntry)){
            return false;
        }
        for (DynamicObject payPlan : payPlanEntry) {
            payPlan.set(LOCKEDAMT,BigDecimal.ZERO);
            // Nothing is locked or settled at this point: payamount 300 gives unlockamt 300 and
            // unsettleamt 300, with lockedamt and settledamt zero.
            payPlan.set(UNLOCKAMT, payPlan.get(PAYAMOUNT));
            payPlan.set(SETTLEDAMT,BigDecimal.ZERO);
            payPlan.set(UNSETTLEDAMT, payPlan.get(PAYAMOUNT));
        }
        return true;
    }

}
