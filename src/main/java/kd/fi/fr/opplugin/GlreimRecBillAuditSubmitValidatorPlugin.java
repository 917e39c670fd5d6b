/*
 * Validates receipt bills on audit or submit in three stages, stopping at the first stage that
 * fails. First, settlement and tally receipt totals must match. Next, write-off amounts on each
 * caventry row are recalculated from other receipt bills. Finally, two base-currency totals must
 * fit thirteen integer digits. Messages for a bill are reported once as a single Error. While
 * recalculating, the new amounts are written into the caventry rows and cavpayamount is cleared,
 * so the entity is changed even though an error is raised.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款单审核/提交校验
 */
public class GlreimRecBillAuditSubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        // A fresh buffer per bill keeps one bill's messages out of the next. validateEntity adds
        // at most one message, since every branch returns right after appending.
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            this.validateEntity(errorMsg, dataEntity);
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    private void validateEntity(final StringBuilder errorMsg, final ExtendedDataEntity dataEntity) {
        // 结算信息与记账明细总额一致性检查
        DynamicObjectCollection settleentry = dataEntity.getDataEntity().getDynamicObjectCollection("settleentry");
        // Totals are compared only when at least one settlement row exists; a bill without
        // settlement rows goes straight to the write-off check.
        DynamicObjectCollection tallyentry = dataEntity.getDataEntity().getDynamicObjectCollection("tallyentry");
        // 结算信息分录存在时需要与收款金额总额做一致性校验。
        if (settleentry.size() > 0) {
            // 结算信息收款金额总额
            BigDecimal recAmountSum = new BigDecimal(0);
            for (DynamicObject dyo : settleentry) {
                recAmountSum = recAmountSum.add(dyo.getBigDecimal("recamount"));
            }

            // 记账明细收款金额总额
            BigDecimal tallyAmountSum = new BigDecimal(0);
            // Example: settlement rows of 60 and 40 give 100, while tally rows of 70 and 20 give
            // 90, so the bill fails. compareTo ignores scale, so 100.0 and 100.00 count as equal.
            for (DynamicObject dyo : tallyentry) {
                tallyAmountSum = tallyAmountSum.add(dyo.getBigDecimal("tallyamount"));
            }
            // 如果不相等则报错
            if (recAmountSum.compareTo(tallyAmountSum) != 0) {
                errorMsg.append(ResManager.loadKDString("结算信息与记账明细中的收款金额总额不相等，请检查。",
                    "GlreimRecBillAuditSubmitValidatorPlugin_1", "fi-fr-opplugin", new Object[0]));
                return;
            }
        }

        // 核销金额校验，并重新计算核销金额和在途金额
        DynamicObjectCollection cavDatas = dataEntity.getDataEntity().getDynamicObjectCollection("caventry");
        // The bill number is passed so that this bill is excluded from the query, and its own
        // caventry amounts never count toward the recalculated sums.
        String billNo = (String) dataEntity.getValue("billno");
        boolean changedFlag = false;
        for (DynamicObject cavData : cavDatas) {
            String sourceBillNo = cavData.getString("sourcebillno"); // 源单单号
            Long entryId = cavData.getLong("sourceentryid"); // 源单分录id
            BigDecimal payAmount = cavData.getBigDecimal("payamount");
            // 核销计算前，缓存核销金额和在途金额行的金额
            BigDecimal cavAmount = cavData.getBigDecimal("ccavamount");
            BigDecimal cavRouteAmount = cavData.getBigDecimal("ccavrouteamount");
            // One query runs per caventry row.
            Map<String, BigDecimal> result = this.calCavEntryAmount(sourceBillNo, entryId, billNo);
            BigDecimal cavAmountSum = result.get("cavAmountSum"); // 核销金额
            BigDecimal cavRouteAmountSum = result.get("cavRouteAmountSum"); // 收款在途金额
            // Example: payamount is 100, another bill in status D wrote off 30, and one in status
            // B has 20 in route. That gives cavAmountSum 30, cavRouteAmountSum 20 and
            // cavunpayamount 100 − 30 − 20 = 50. If the row already held 30 and 20, nothing
            // changes.
            if (cavAmountSum.compareTo(cavAmount) != 0 || cavRouteAmountSum.compareTo(cavRouteAmount) != 0) {
                // 核销金额或在途金额与重新计算后的值不一致，则把重新计算后的值放到正式字段
                cavData.set("ccavamount", cavAmountSum);
                cavData.set("ccavrouteamount", cavRouteAmountSum);
                cavData.set("cavunpayamount", payAmount.subtract(cavAmountSum).subtract(cavRouteAmountSum));

                // The current write-off input is cleared so it is re-entered against the new
                // remaining amount, which is what the message below asks for.
                cavData.set("cavpayamount", BigDecimal.ZERO);
                changedFlag = true;
            }
        }
        // All rows are recalculated before the single message is added.
        if (changedFlag) {
            errorMsg.append(ResManager.loadKDString("核销付款金额存在变动，请重新填写本次核销金额。",
                "GlreimRecBillAuditSubmitValidatorPlugin_2", "fi-fr-opplugin", new Object[0]));
            return;
        }
        // 字段精度校验
        BigDecimal stdRecAmtSum = (BigDecimal)dataEntity.getValue("standardrecamountsum");
        BigDecimal stdTallyAmt = (BigDecimal)dataEntity.getValue("standardrecamount");
        // A null total skips its limit check.
        if (stdRecAmtSum != null) {
            // Precision minus scale counts the digits before the decimal point. For example,
            // 12345678901234.56 has precision 16 and scale 2, giving 14, which exceeds 13.
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
            if (length > 13) {
                errorMsg.append(ResManager.loadKDString("记账合计金额（本位币）、记账明细-收款金额（本位币）超出限制。",
                    "GlreimRecBillAuditSubmitValidatorPlugin_3", "fi-fr-opplugin", new Object[0]));
                return;
            }
        }
        if (stdTallyAmt != null) {
            int length = stdTallyAmt.precision() - stdTallyAmt.scale();
            if (length > 13) {
                errorMsg.append(ResManager.loadKDString("结算信息-收款金额（本位币）大小超出限制。",
                    "GlreimRecBillAuditSubmitValidatorPlugin_4", "fi-fr-opplugin", new Object[0]));
                return;
            }
        }
    }

    // 根据源单单号和源单分录id，查询除本单据外的核销金额和在途金额
    private Map<String, BigDecimal> calCavEntryAmount(String sourceBillNo, Long entryId, String billNo) {
        // Both sums start at zero and are stored under fixed keys, so the caller always gets
        // values even when nothing matches.
        Map<String, BigDecimal> result = new HashMap<>(8);
        QFilter qFilter1 = new QFilter("caventry.sourcebillno", "=", sourceBillNo);
        QFilter qFilter2 = new QFilter("billno", "!=", billNo);
        // 查询报销收款单核销明细
        DynamicObjectCollection recDyos = QueryServiceHelper.query("fr_glreim_recbill",
            "billstatus, caventry.sourceentryid, caventry.cavpayamount", new QFilter[] {qFilter1, qFilter2});
        BigDecimal cavAmountSum = new BigDecimal(0);
        BigDecimal cavRouteAmountSum = new BigDecimal(0);
        if (recDyos.size() > 0) {
            for (DynamicObject recDyo : recDyos) {
                // Rows pointing at other entries of the same source bill are skipped.
                if (entryId.equals(recDyo.getLong("caventry.sourceentryid"))) {
                    String billStatus = recDyo.getString("billstatus");
                    BigDecimal cavPayAmount = recDyo.getBigDecimal("caventry.cavpayamount");
                    // Status "D" adds to the written-off sum, while statuses A, B, C and E add to
                    // the in-route sum. Any other status counts toward neither.
                    if ("D".equals(billStatus)) {
                        // 核销金额
                        cavAmountSum = cavAmountSum.add(cavPayAmount);
                    } else if ("A".equals(billStatus) || "B".equals(billStatus) || "C".equals(billStatus)
                        || "E".equals(billStatus)) {
                        // 收款在途金额
                        cavRouteAmountSum = cavRouteAmountSum.add(cavPayAmount);
                    }
                }
            }
        }
        result.put("cavAmountSum", cavAmountSum);
        result.put("cavRouteAmountSum", cavRouteAmountSum);
        return result;
    }
}
