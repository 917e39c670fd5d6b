/*
 * Checks, on save of a salary or fund substitute receipt bill, that each tally entry keeps the
 * same sign as the approved amount of the payment-bill detail it was taken from. Entries whose
 * paytype is "A" and that carry a source entry id are gathered into a map keyed by that id. One
 * query then loads the matching payment-bill detail rows, and each pair is compared. Any mismatch,
 * or a missing amount on either side, adds an error naming the entry's seq.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;

/**
 * 费用报销子系统 - 收款单 ：收款单据保存校验金额方向
 */
public class GLReimRecBillTallyAmtValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            this.validateTallyAmt(dataEntity);
        }
    }

    /**
     * 校验付款单分录金额方向
     */
    private void validateTallyAmt(final ExtendedDataEntity dataEntity) {
        // Bills of any other requestbilltype pass without a query or a message.
        final DynamicObject dynamicObject = dataEntity.getDataEntity();
        String requestBillType = dynamicObject.getString("requestbilltype");
        if (StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue())
            || StringUtils.equals(requestBillType, RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue())){
            final DynamicObjectCollection tallys = dynamicObject.getDynamicObjectCollection("tallyentry");
            // Maps a source entry id to its tally row; if two rows name the same source id, the
            // later row replaces the earlier one.
            final Map<Long, DynamicObject> tallySrcIdAmtMap = new HashMap<>(tallys.size());
            for (final DynamicObject tally : tallys) {
                final String payType = tally.getString("paytype");
                // Only rows whose paytype equals "A" exactly are checked; a null or other value
                // skips the row.
                if (!StringUtils.equals("A",payType)){
                    continue;
                }
                // The source id is read as a string and parsed into a Long key, so rows with an
                // empty id are left out.
                final String resourceentryid = tally.getString("resourceentryid");
                if (StringUtils.isNotEmpty(resourceentryid)) {
                    tallySrcIdAmtMap.put(Long.valueOf(resourceentryid), tally);
                }
            }
            if (!tallySrcIdAmtMap.isEmpty()) {
                final Set<Long> entryIds = tallySrcIdAmtMap.keySet();
                // A single IN query covers every collected source id, rather than one query per
                // row.
                final QFilter entryIdFilter = new QFilter("tallydetails.id", "in", entryIds);
                final DynamicObjectCollection reimPays = QueryServiceHelper.query("fr_glreim_paybill",
                    "id, tallydetails.id, tallydetails.approvedamount", new QFilter[] { entryIdFilter });
                for (final DynamicObject reim : reimPays) {
                    // Each result row is one detail entry, so the id read here is the key to look
                    // up in the map.
                    final Long tallyId = reim.getLong("tallydetails.id");
                    if (tallySrcIdAmtMap.get(tallyId) != null) {
                        final DynamicObject tarTally = tallySrcIdAmtMap.get(tallyId);
                        final BigDecimal tallyAmt = tarTally.getBigDecimal("tallyamount");
                        final BigDecimal approvedamount = reim.getBigDecimal("tallydetails.approvedamount");
                        // A missing amount on either side is reported with the same message as a
                        // sign mismatch.
                        if (tallyAmt == null || approvedamount == null) {
                            final String msg = String.format(
                                ResManager.loadKDString("付款明细分录行号%1$s：仅允许同方向金额修改，正数金额仅能修改为正数金额，负数金额仅能修改为负数金额。",
                                    "GLReimRecBillTallyAmtValidator_1", "fi-fr-opplugin", new Object[0]),
                                tarTally.get("seq"));
                            addErrorMessage(dataEntity, msg);
                        } else if (tallyAmt.signum() != approvedamount.signum()) {
                            final String msg = String.format(
                                ResManager.loadKDString("付款明细分录行号%1$s：仅允许同方向金额修改，正数金额仅能修改为正数金额，负数金额仅能修改为负数金额。",
                                    "GLReimRecBillTallyAmtValidator_1", "fi-fr-opplugin", new Object[0]),
                                tarTally.get("seq"));
                            addErrorMessage(dataEntity, msg);
                        }
                    }
                }
            }

        }

    }

}
