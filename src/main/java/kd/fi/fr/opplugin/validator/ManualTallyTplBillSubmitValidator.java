/*
 * Runs three checks on submit for each manual tally template bill, in a fixed order: price sign,
 * quantity times price against the actual amount, and business date against booking date. All
 * three share one message buffer, and each returns at once if the buffer already holds text. Only
 * the first failing check is reported, and one error is raised per bill. The quantity check reads
 * precision from the row's own currency or from the bill's currency, depending on whether the
 * account supports other currencies.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.utils.AccountBookUtil;

/**
 * @Description 提交时的校验类
 **/
public class ManualTallyTplBillSubmitValidator extends AbstractValidator {

    /**
     * Not used by any of the checks shown here.
     */
    private final static Log log = LogFactory.getLog(ManualTallyTplBillSubmitValidator.class);
    private static final String ENTRY_ASSTACT = "asstactentry";
    private static final String ENTRY_MAINASSTACT = "mainasstactentry";
    /**
     * Name of the tally entry collection that both row checks loop over.
     */
    private static final String ENTRY_TALLY = "tallyentryentity";

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            //错误信息
            final StringBuilder errorMsg = new StringBuilder();
            // The order matters, because a later check is skipped once an earlier one has written
            // to the buffer.
            this.verifyPrice(errorMsg, dataEntity);
            this.verifyProduct(errorMsg, dataEntity);
            this.verifyBizDate(errorMsg, dataEntity);
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 单价应该大于0
     */
    private void verifyPrice(final StringBuilder errorMsg, final ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        final DynamicObject dynObj = dataEntity.getDataEntity();
        final DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (DynamicObject dyo : entrys){
            final Object priceTmp = dyo.get("price");
            final Object basePriceTmp = dyo.get("baseprice");
            // Rows where either price is not a BigDecimal, for example null, are not checked.
            if(priceTmp instanceof BigDecimal && basePriceTmp instanceof  BigDecimal){
                final BigDecimal price = (BigDecimal) priceTmp;
                final BigDecimal basePrice = (BigDecimal) basePriceTmp;
                // Zero passes, so this only rejects negatives, even though the message says
                // greater than zero.
                if(price.compareTo(BigDecimal.ZERO) >=0 && basePrice.compareTo(BigDecimal.ZERO) >= 0){
                    continue;
                }else{
                    errorMsg.append(ResManager.loadKDString("单价应该大于0。", "ManualTallyBillSubmitValidator_8", "fi-fr-opplugin", new Object[0]));
                    // Stops at the first bad row, so only one price message is ever added.
                    break;
                }
            }
        }
    }

    /**
     * 数量 * 单价=实际发生额
     */
    private void verifyProduct(final StringBuilder errorMsg, final ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        final DynamicObject dynObj = dataEntity.getDataEntity();
        final DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < entrys.size(); i++){
            final DynamicObject dyo = entrys.get(i);
            // Only rows whose account is flagged as quantity-based take part in the quantity
            // check.
            boolean isQty = dyo.getBoolean("account.isqty");
            if(isQty){
                final Long accountId = dyo.getLong("account.id");
                // When true, the row's own currency price and precision are used; otherwise the
                // base price and the bill's currency precision are used.
                final boolean isSupport = AccountBookUtil.isSupportOtherCurrency(accountId);
                BigDecimal price ;
                int amtPrecision;
                int pricePrecision;
                if(isSupport){
                    price = dyo.getBigDecimal("price");
                    amtPrecision = dyo.getDynamicObject("cuscurrency").getInt("amtprecision");
                    pricePrecision = dyo.getDynamicObject("cuscurrency").getInt("priceprecision");
                }else{
                    price = dyo.getBigDecimal("baseprice");
                    amtPrecision = dynObj.getDynamicObject("currency").getInt("amtprecision");
                    pricePrecision = dynObj.getDynamicObject("currency").getInt("priceprecision");
                }

                final BigDecimal quantities = dyo.getBigDecimal("quantities");
                // Rows where both price and quantity are zero are skipped.
                if(BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(quantities) != 0){
                    final BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
                    // With zero quantity, price times quantity is 0, so the row passes only if
                    // oriAmount is 0 or oriAmount/price rounds to 0 at six places.
                    if(BigDecimal.ZERO.compareTo(quantities) == 0){
                        if(price.multiply(quantities).setScale(amtPrecision, RoundingMode.HALF_UP).compareTo(oriAmount) == 0){
                        }else if(oriAmount.divide(price, 6, RoundingMode.HALF_UP).compareTo(quantities) == 0){
                        }else{
                            errorMsg.append(String.format(ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[0]), i + 1));
                            break;
                        }
                    }else{
                        // First test: the product, rounded HALF_UP to the amount precision, must
                        // equal oriAmount. The fallback divides oriAmount by quantity at the price
                        // precision. For example, with quantity 3, price 3.33, oriAmount 10.00 and
                        // precision 2, the product is 9.99 and fails, but 10.00/3 gives 3.33 and
                        // passes.
                        if(price.multiply(quantities).setScale(amtPrecision, RoundingMode.HALF_UP).compareTo(oriAmount) == 0){
                        }else if(oriAmount.divide(quantities, pricePrecision, RoundingMode.HALF_UP).compareTo(price) == 0){
                        }else{
                            errorMsg.append(String.format(ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[0]), i + 1));
                            // Reports only the first mismatching row, numbered from 1.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 业务日期不能晚于记账日期
     */
    private void verifyBizDate(final StringBuilder errorMsg, final ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        final Date bizDate = (Date) dataEntity.getValue("bizdate");
        final Date bookdate = (Date) dataEntity.getValue("bookdate");
        // If either date is missing, the comparison is skipped with no message.
        if (null == bizDate || null == bookdate) {
            return;
        }
        // Equal dates pass; only a business date strictly after the booking date fails.
        if (bizDate.compareTo(bookdate) > 0) {
            errorMsg.append(ResManager.loadKDString("业务日期不能晚于记账日期。", "ManualTallyBillSubmitValidator_0", "fi-fr-opplugin", new Object[0]));
        }
    }
}
