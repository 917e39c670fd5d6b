/*
 * Validates receipt bills on submit with three independent checks, each adding its own errors. The
 * first compares tally-row business dates with the tally date. The second requires non-empty tally
 * and settlement entries when a resource bill number is set. The third, for salary and fund
 * substitute receipt bills, compares per-party totals between tally and settlement rows. For that
 * comparison, tally amounts are grouped by substitute id and settlement amounts by customer id,
 * and the two sums are compared for each substitute id.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.enums.RequestBillTypeEnum;

/**
 * 收款单提交校验
 *
 */
public class GlreimRecBillSubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Date errors are gathered in the buffer and reported as one Error. The other two
            // checks add their messages directly, so a bill can receive several.
            this.validateEntity(errorMsg, dataEntity);
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
            // 有资源池编号的，需要校验记账和结算分录不能为空
            if (StringUtils.isNotEmpty(dynamicObject.getString("resourcebillno"))) {
                DynamicObjectCollection tallyentry = dynamicObject.getDynamicObjectCollection("tallyentry");
                DynamicObjectCollection settleentry = dynamicObject.getDynamicObjectCollection("settleentry");
                if (CollectionUtils.isEmpty(tallyentry) || CollectionUtils.isEmpty(settleentry)) {
                    String msg = ResManager.loadKDString("记账明细或结算信息分录为空，请整单删除。",
                        "GlreimRecBillSubmitValidatorPlugin_2", "fi-fr-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, msg);
                }
            }
            // 校验记账明细中的被代垫方的收款金额汇总和结算信息中的对应付款方的收款金额汇总是否相等
            validateTallyAndSettleAmt(dataEntity);

        }

    }

    /**
     * 校验记账明细中的被代垫方的收款金额汇总和结算信息中的对应付款方的收款金额汇总是否相等
     *
     */
    private void validateTallyAndSettleAmt(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        // 获取单据类型
        String requestBillType = dynamicObject.getString("requestbilltype");
        // 只有工资代垫收款单和资金代垫收款单才需要校验
        if (StringUtils.equals(RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue(), requestBillType)
            || StringUtils.equals(RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue(), requestBillType)) {
            // 获取记账明细
            DynamicObjectCollection tallyEntrys = dynamicObject.getDynamicObjectCollection("tallyentry");
            // 缓存记账明细中的被代垫方收款金额
            Map<Long, BigDecimal> tallyPayeeAmtMap = new HashMap<>(tallyEntrys.size());
            // Both maps are keyed by the substitute's id: the first holds the running total, and
            // this one keeps the object so its name can appear in messages.
            Map<Long, DynamicObject> tallyPayeeMap = new HashMap<>(tallyEntrys.size());
            for (DynamicObject tally : tallyEntrys) {
                // 获取付款方式
                String payType = tally.getString("paytype");
                // 只有付款方式为A时才需要校验
                if (StringUtils.equals("A", payType)) {
                    DynamicObject substitute = tally.getDynamicObject("substitute");
                    BigDecimal tallyAmount = tally.getBigDecimal("tallyamount");
                    // 有数据才需要缓存
                    if (substitute != null && tallyAmount != null) {
                        // Example: two rows for substitute 7 with amounts 100 and 50 build the
                        // entry 7 → 150.
                        BigDecimal amount = tallyPayeeAmtMap.get(substitute.getLong("id"));
                        tallyPayeeAmtMap.put(substitute.getLong("id"),
                            amount == null ? tallyAmount : amount.add(tallyAmount));
                        tallyPayeeMap.put(substitute.getLong("id"), substitute);
                    }
                }
            }
            // 缓存为空，说明没有需要校验的数据
            if (tallyPayeeAmtMap.isEmpty()) {
                // No qualifying tally rows means there is nothing to compare and no error.
                return;
            }
            // 获取结算信息
            DynamicObjectCollection settleEntrys = dynamicObject.getDynamicObjectCollection("settleentry");
            // 缓存结算信息中的付款方收款金额
            Map<Long, BigDecimal> settlePayeeAmtMap = new HashMap<>(settleEntrys.size());
            for (DynamicObject settle : settleEntrys) {
                DynamicObject customer = settle.getDynamicObject("customer");
                BigDecimal recamount = settle.getBigDecimal("recamount");
                // 有数据缓存
                if (customer != null && recamount != null) {
                    // 可能存在单个付款方多条结算数据，需要累加
                    BigDecimal amount = settlePayeeAmtMap.get(customer.getLong("id"));
                    // Several settlement rows for one customer are summed the same way. A tally
                    // substitute and a settlement customer match only when their ids are equal.
                    settlePayeeAmtMap.put(customer.getLong("id"),
                        amount == null ? recamount : amount.add(recamount));
                }
            }
            // 缓存为空，说明没有需要校验的数据
            if (settlePayeeAmtMap.isEmpty()) {
                // With no usable settlement rows, the method returns without errors even when
                // tally totals exist.
                return;
            }

            // 校验所有记账明细中的被代垫方与结算信息中付款方对应的金额是否相等
            Set<Map.Entry<Long, BigDecimal>> entries = tallyPayeeAmtMap.entrySet();
            // Only tally-side substitutes are checked, so a customer that appears only in
            // settlement rows raises nothing. Example: substitute 7 totals 150 and customer 7
            // totals 120, so the message is added. Had customer 7 been absent, the else branch
            // adds the same message.
            for (Map.Entry<Long, BigDecimal> entry : entries) {
                // 存在对应数据还需校验金额是否一致
                if (settlePayeeAmtMap.get(entry.getKey()) != null) {
                    BigDecimal recamount = settlePayeeAmtMap.get(entry.getKey());
                    BigDecimal tallyAmount = entry.getValue();
                    // 两个金额都不为空且相等才不提示
                    boolean amtSame =
                        (recamount != null && tallyAmount != null && recamount.compareTo(tallyAmount) == 0);
                    if (!amtSame) {
                        DynamicObject substitute = tallyPayeeMap.get(entry.getKey());
                        String msg = String.format(
                            ResManager.loadKDString(
                                "记账明细分录中“被代垫方”（%1$s）的“收款金额”合计不等于结算信息分录中“付款方”（%2$s）的“收款金额”合计，无法提交。",
                                "GlreimRecBillSubmitValidatorPlugin_3", "fi-fr-opplugin", new Object[0]),
                            substitute.getString("name"), substitute.getString("name"));
                        addErrorMessage(dataEntity, msg);
                    }
                } else {
                    DynamicObject substitute = tallyPayeeMap.get(entry.getKey());
                    String msg = String.format(
                        ResManager.loadKDString(
                            "记账明细分录中“被代垫方”（%1$s）的“收款金额”合计不等于结算信息分录中“付款方”（%2$s）的“收款金额”合计，无法提交。",
                            "GlreimRecBillSubmitValidatorPlugin_3", "fi-fr-opplugin", new Object[0]),
                        substitute.getString("name"), substitute.getString("name"));
                    addErrorMessage(dataEntity, msg);
                }
            }

        }

    }

    // 业务日期不能晚于记账日期校验
    private void validateEntity(final StringBuilder errorMsg, final ExtendedDataEntity dataEntity) {
        Date bookDate = (Date)dataEntity.getValue("tallydate");
        // A missing tally date skips the whole check.
        if (bookDate == null) {
            return;
        }
        // errorMsg arrives empty from validate, so the newline separator below applies only if
        // text is already present.
        DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.getValue("tallyentry");
        for (DynamicObject entry : entrys) {
            Date bizDate = entry.getDate("tbusinessdate");
            // A row without a business date is skipped; the rows after it are still compared.
            if (bizDate == null) {
                continue;
            }
            // The first row dated after the tally date adds one message and stops the scan, so a
            // bill gets this message at most once.
            if (bizDate.after(bookDate)) {
                if (errorMsg.length() > 0) {
                    errorMsg.append('\n');
                }
                errorMsg.append(ResManager.loadKDString("业务日期不能晚于记账日期。",
                    "GlreimRecBillSubmitValidatorPlugin_1", "fi-fr-opplugin", new Object[0]));
                return;
            }
        }
    }
}
