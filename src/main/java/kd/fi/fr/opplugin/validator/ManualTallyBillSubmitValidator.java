/*
 * Checks manual tally bills before they are submitted, and first rebinds each bill's entry
 * accounts to the account version valid in the bill's period. validate calls versionChange, which
 * loads the accounts of the current account table and rebuilds each entry's account, unit and
 * assist-dimension rows. It then gathers every account, main-table item, organisation and book
 * type across the batch and loads their direction, currency, required-dimension and period data in
 * bulk. Last, it runs an ordered chain of check methods on each bill, which share one
 * StringBuilder per bill; all but verifyPeriod return at once when it already holds text.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.PeriodUtil;

/**
 * 手工记账单提交校验器
 * 
 */
public class ManualTallyBillSubmitValidator extends AbstractValidator {

    /**
     * Writes the timing marks and diagnostic counts used around the batch lookups and the
     * dimension checks.
     */
    private static final Log log = LogFactory.getLog(ManualTallyBillSubmitValidator.class);

    /**
     * Keys of the account dimension sub-entry, the main-table dimension sub-entry and the tally
     * entry collection, used in both the checks and versionChange.
     */
    private static final String ENTRY_ASSTACT = "asstactentry";
    private static final String ENTRY_MAINASSTACT = "mainasstactentry";
    private static final String ENTRY_TALLY = "tallyentryentity";
    /**
     * Direction control codes compared with the values from AccountBookUtil.getAccountDirection: 1
     * means no control, 2 allows only debit amounts, 3 allows only credit amounts.
     */
    private static final int ACCOUNT_DIRECTION_NOCONTROL = 1;
    private static final int ACCOUNT_DIRECTION_DEBIT = 2;
    private static final int ACCOUNT_DIRECTION_CREDIT = 3;

    /**
     * Runs in two passes so that database work happens once per batch and not once per bill: the
     * first pass only gathers keys, then the maps built from them are handed to the per-bill
     * checks.
     */
    @Override
    public void validate() {

        log.info("【性能优化】 批量查询开始：" + System.currentTimeMillis());
        // 批量获取的数据
        Set<Long> orgIds = new HashSet<>(50);
        // Sets and the map below stay empty when the batch holds no bills; the bulk lookups then
        // receive empty collections.
        Set<Long> bookIds = new HashSet<>(50);
        Set<Long> accountIds = new HashSet<>(50);
        Set<Long> maincfItemIds = new HashSet<>(50);
        // 组合使用key：核算组织-账簿类型，value:记账日期
        Map<String, Set<Date>> bookInfoTobookdate = new HashMap<>(50);
        // 拼接参数
        versionChange(dataEntities);
        // Runs after versionChange has swapped entry accounts, so the account ids gathered here,
        // and the direction and dimension maps built from them, belong to the rebound accounts and
        // not to the ones the user entered.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            // 拼接组合key
            Long orgId = dynObj.getLong("tallyCompany_id");
            Long bookstypeId = dynObj.getLong("accountBook_id");
            // Organisation 12 with book type 34 gives the key "12_34"; verifyPeriod and
            // getPeriodByDateGroup build the same key, so the format must stay identical in all
            // three places.
            String uniqueId = String.valueOf(orgId) + "_" + String.valueOf(bookstypeId);
            Date bookDate = dynObj.getDate("bookdate");
            // 拼接会计期间参数
            if (bookInfoTobookdate.containsKey(uniqueId)) {
                // Bills that share an organisation and book type collect their distinct book dates
                // under one key, so each date's periods are looked up once per group.
                bookInfoTobookdate.get(uniqueId).add(bookDate);
            } else {
                Set<Date> bookdates = new HashSet<>(50);
                bookdates.add(bookDate);
                bookInfoTobookdate.put(uniqueId, bookdates);
            }
            orgIds.add(orgId);
            bookIds.add(bookstypeId);

            DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
            // Entries without an account or main-table item are skipped here; the checks that use
            // the maps below skip those entries too.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject dyo = entrys.get(i);
                DynamicObject account = dyo.getDynamicObject("account");
                if (account != null) {
                    accountIds.add((Long)account.getPkValue());
                }
                DynamicObject maincfItem = dyo.getDynamicObject("maincfitem");
                if (maincfItem != null) {
                    maincfItemIds.add((Long)maincfItem.getPkValue());
                }
            }
        }
        // 获取科目方向控制
        Map<Long, Integer> accountDirections = AccountBookUtil.getAccountDirection(accountIds);
        // A missing key in any of these maps means no data for that id; each check falls back to a
        // default (no direction control, no foreign currency, no required dimensions) and does not
        // fail.
        Map<Long, Boolean> accountSupportCurrencys = AccountBookUtil.isSupportOtherCurrency(accountIds);
        Map<Long, Integer> accountCheckitementrys = AccountBookUtil.getAllCheckitementry(accountIds);
        Map<Long, Integer> maincfItemCheckitementrys = AccountBookUtil.getAllMaincfItemCheckitementry(maincfItemIds);
        // 批量获取会计期间以及计期类型（核算组织+账簿类型），key:核算组织+账簿类型，value:bookInfo期间类型/dateInfo期初日期
        Map<String, Map<String, Object>> allbookInfo = AccountBookUtil.getAllPeriodWithBook(orgIds, bookIds);
        // 根据参数获取会计期间信息（核算主体和账簿类型），key:核算主体_账簿类型，value:记账日期对应的会计期间
        Map<String, Map<Date, DynamicObject[]>> periodsByGroup = getPeriodByDateGroup(bookInfoTobookdate, allbookInfo);
        // Logs the count of organisation and book-type groups for which a date-to-period map was
        // built.
        log.info("【性能优化】 分组查询会计期间的数量：" + periodsByGroup.size());
        log.info("【性能优化】批量查询结束：" + System.currentTimeMillis());
        log.info("【性能优化】：科目版本化校验开始" + System.currentTimeMillis());
        log.info("【性能优化】：科目版本化校验结束" + System.currentTimeMillis());

        // Check order matters: the first check that appends text makes the later guarded checks
        // return, so a bill shows the first failure found plus, possibly, the period message,
        // which is always evaluated.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // 校验是否执行导入校验
            verifyImportVerifyStatus(errorMsg, dataEntity);
            // 校验借方、贷方，必须要有一个输入
            verifyAmountMustInput(errorMsg, dataEntity);
            // 校验科目方向
            verifyAccountDirection(errorMsg, dataEntity, accountDirections);
            // 校验借方和贷方金额合计是否相等
            verifyLendEqualLoan(errorMsg, dataEntity);
            // 校验单价：单价不能小于0
            verifyPrice(errorMsg, dataEntity);
            // 校验数量金额
            verifyProduct(errorMsg, dataEntity, accountSupportCurrencys);
            // 校验业务日期不能晚于记账日期
            verifyBizDate(errorMsg, dataEntity);
            // 校验到期日
            verifyExpireDate(errorMsg, dataEntity);
            // 校验核算维度
            verifyAsstactTypeInput(errorMsg, dataEntity, accountCheckitementrys);
            // 校验主表项目核算维度
            verifyMainAsstactTypeInput(errorMsg, dataEntity, maincfItemCheckitementrys);
            // 校验主表项目
            verifyMaincfItem(errorMsg, dataEntity);
            // 校验附表金额是否填写
            verifyMaincfAmount(errorMsg, dataEntity);
            // 校验所在期间
            verifyPeriod(errorMsg, dataEntity, allbookInfo, periodsByGroup);

            // Errors are attached per bill, so other bills in the batch still pass or fail on
            // their own.
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
        log.info("循环校验结束：" + System.currentTimeMillis());
    }

    /**
     * 校验会计期间
     * 
     * @param errorMsg
     * @param dataEntity
     * @param allbookInfo
     * @param periodsByGroup
     */
    private void verifyPeriod(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<String, Map<String, Object>> allbookInfo, Map<String, Map<Date, DynamicObject[]>> periodsByGroup) {
        // 核算主体
        long companyId = dataEntity.getDataEntity().getLong("tallyCompany_id");
        // 账簿类型
        long bookTypeId = dataEntity.getDataEntity().getLong("accountBook_id");
        // 拼接固定key
        String uniqueId = String.valueOf(companyId) + "_" + String.valueOf(bookTypeId);
        // 会计期间
        long formPeriod = dataEntity.getDataEntity().getLong("period_id");
        // 记账日期
        Date bookDate = dataEntity.getDataEntity().getDate("bookdate");
        // Bills with a zero organisation, book type or period, or with no book date, skip the
        // period check.
        if (companyId != 0 && bookTypeId != 0 && formPeriod != 0 && bookDate != null) {
            // The "bookInfo" section holds each group's period type and the "dateInfo" section
            // holds its begin date, both keyed like "12_34".
            Map<String, Object> bookInfo = allbookInfo.get("bookInfo");
            Object periodType = bookInfo.get(uniqueId);
            // A period type stored as the Long 0 is treated the same as a missing one;
            // getPeriodByDateGroup only tests for null, so a 0 type may still be queried there but
            // is rejected here first.
            if (periodType == null || periodType.equals(0L)) {
                // 该核算组织和账簿类型没有相应的会计期间类型
                log.warn(ResManager.loadKDString("该核算组织和账簿类型没有相应的会计期间类型。", "ManualTallyBillSubmitValidator_21",
                    "fi-fr-opplugin", new Object[0]));
                String msg =
                    ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。", "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin",
                        new Object[] {});
                errorMsg.append(msg);
                return;
            }

            // The user sees the same out-of-range message for each failure below; only the log
            // line tells a missing period type from a missing begin date.
            Map<String, Object> dateInfo = allbookInfo.get("dateInfo");
            Object beginDate = dateInfo.get(uniqueId);
            if (beginDate == null) {
                // "未找到会计账簿的当前期间的开始时间。"
                log.warn(ResManager.loadKDString("未找到会计账簿的当前期间的开始时间。", "ManualTallyBillSubmitValidator_22",
                    "fi-fr-opplugin", new Object[0]));
                String msg =
                    ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。", "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin",
                        new Object[] {});
                errorMsg.append(msg);
                return;
            }
            // 获取记账日期所在的会计期间
            Map<Date, DynamicObject[]> bookdateToPeriods = periodsByGroup.get(uniqueId);
            // The group map exists for every key built in validate, but it is empty when that
            // group had no period type or begin date, so the lookup then yields null and fails
            // below.
            DynamicObject[] periods = bookdateToPeriods.get(bookDate);
            // An empty array means PeriodUtil found no period containing the book date for that
            // period type and begin date.
            if (periods == null || periods.length == 0) {
                log.warn(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                    "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
                String msg =
                    ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。", "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin",
                        new Object[] {});
                errorMsg.append(msg);
                return;
            }
            // The bill passes only when its own period id is among the periods found for its book
            // date; a date that falls in period 5 while the bill names period 6 fails.
            boolean isContain = false;
            for (DynamicObject period : periods) {
                long periodLong = period.getLong("id");
                if (formPeriod == periodLong) {
                    isContain = true;
                }
            }
            // 如果包含，校验通过
            if (!isContain) {
                log.warn(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                    "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
                errorMsg.append(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                    "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[] {}));
            }
        }

    }

    /**
     * 校验是否执行导入校验
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyImportVerifyStatus(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        // The value is compared with Boolean.TRUE, so a null import tag counts as not imported and
        // passes.
        Boolean importTag = (Boolean)dataEntity.getValue("importtag");
        String verifyTag = (String)dataEntity.getValue("verifytag");
        // 单据为导入数据且单据“导入校验通过”标识为“否”时，阻断提交操作
        // 单据是导入且，导入校验通过没有勾选
        if (Boolean.TRUE.equals(importTag) && "N".equals(verifyTag)) {
            // Blocks only when the verify tag is exactly "N"; a null or any other verify tag lets
            // an imported bill through.
            String msg =
                ResManager.loadKDString("单据为导入数据，请先执行导入校验。", "ManualTallyBillSubmitValidator_11", "fi-fr-opplugin", new Object[] {});
            errorMsg.append(msg);
        }
    }

    /**
     * 校验借方和贷方，必须要有一个输入
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyAmountMustInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        // Each entry must carry a non-zero debit or credit amount in base currency; the first
        // entry with both zero stops the loop.
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            BigDecimal lendAmount = (BigDecimal)dyo.get("standardamount");
            BigDecimal loanAmount = (BigDecimal)dyo.get("loanstanamount");
            // compareTo ignores scale, so 0.00 counts as zero; a null amount is not tested for and
            // would fail the call itself.
            if (lendAmount.compareTo(BigDecimal.ZERO) == 0 && loanAmount.compareTo(BigDecimal.ZERO) == 0) {
                String msg = String.format(
                    ResManager.loadKDString("记账明细第%s行，请填写借贷金额。", "ManualTallyBillSubmitValidator_7", "fi-fr-opplugin", new Object[] {}),
                    (i + 1));
                errorMsg.append(msg);
                return;
            }
        }
    }

    /**
     * 校验借方金额之和，贷方金额之和是否相等
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyLendEqualLoan(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        // 分录借方和贷方金额合计
        BigDecimal lendAmountTotal = BigDecimal.ZERO;
        // Totals are summed over all entries, including those with no account.
        BigDecimal loanAmountTotal = BigDecimal.ZERO;
        for (DynamicObject dyo : entrys) {
            BigDecimal lendAmountTmp = dyo.getBigDecimal("standardamount");
            BigDecimal loanAmountTmp = dyo.getBigDecimal("loanstanamount");
            lendAmountTotal = lendAmountTotal.add(lendAmountTmp);
            loanAmountTotal = loanAmountTotal.add(loanAmountTmp);
        }

        // compareTo compares values only, so a debit total of 100.00 equals a credit total of 100.
        if (lendAmountTotal.compareTo(loanAmountTotal) != 0) {
            String msg = ResManager.loadKDString("借/贷金额合计不相等，请核查。", "ManualTallyBillSubmitValidator_12", "fi-fr-opplugin", new Object[] {});
            errorMsg.append(msg);
        }
    }

    /**
     * 校验单价：单价不能小于0
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyPrice(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        // 循环校验
        for (DynamicObject dyo : entrys) {
            Object priceTmp = dyo.get("price");
            Object basePriceTmp = dyo.get("baseprice");

            // Entries whose price or base price is null or not a BigDecimal are skipped and not
            // reported.
            if (!(priceTmp instanceof BigDecimal) || !(basePriceTmp instanceof BigDecimal)) {
                continue;
            }
            BigDecimal price = (BigDecimal)priceTmp;
            BigDecimal basePrice = (BigDecimal)basePriceTmp;

            // Only negative values fail; a zero price passes this check.
            if (price.compareTo(BigDecimal.ZERO) < 0 || basePrice.compareTo(BigDecimal.ZERO) < 0) {
                String msg =
                    ResManager.loadKDString("单价应该大于0。", "ManualTallyBillSubmitValidator_8", "fi-fr-opplugin", new Object[] {});
                errorMsg.append(msg);
                return;
            }
        }
    }

    /**
     * 校验数量、单价，调整数量、单价，原币金额、本位币金额之间的关系
     * 
     * @param errorMsg
     * @param dataEntity
     * @param accountSupportCurrencys
     */
    private void verifyProduct(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<Long, Boolean> accountSupportCurrencys) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();

        boolean ignoreqpaconsistent = false;
        DynamicObject tallycompany = dynObj.getDynamicObject("tallycompany");
        // The ignoreqpaconsistent parameter is read for the bill's tally company; only a Boolean
        // true turns the whole quantity and amount check off, and any other value keeps it on.
        Object ignoreObject = BaseDataHelper.getFrParam("ignoreqpaconsistent", tallycompany.getLong("id"));
        if (ignoreObject instanceof Boolean) {
            ignoreqpaconsistent = (Boolean)ignoreObject;
        }
        // 如果这个参数为true，不校验数量金额和单价
        if (ignoreqpaconsistent) {
            return;
        }

        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        // 循环校验
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            // Only entries whose account is flagged for quantity accounting are checked.
            boolean isQty = dyo.getBoolean("account.isqty");
            if (isQty) {
                Long accountId = dyo.getLong("account.id");
                boolean isSupport = false;
                // Accounts with foreign currency enabled use the entry's price and the entry
                // currency's precisions; others use the base price and the bill currency's
                // precisions.
                if (accountSupportCurrencys.get(accountId) != null) {
                    isSupport = accountSupportCurrencys.get(accountId);
                }
                // 判断该科目是否启用外币核算,如果没有启用外币，需要获取辅助资料的币别
                int amtPrecision;
                int pricePrecision;
                BigDecimal price;
                if (isSupport) {
                    price = dyo.getBigDecimal("price");
                    amtPrecision = dyo.getDynamicObject("cuscurrency").getInt("amtprecision");
                    pricePrecision = dyo.getDynamicObject("cuscurrency").getInt("priceprecision");
                } else {
                    price = dyo.getBigDecimal("baseprice");
                    amtPrecision = dynObj.getDynamicObject("currency").getInt("amtprecision");
                    pricePrecision = dynObj.getDynamicObject("currency").getInt("priceprecision");
                }
                BigDecimal quantities = dyo.getBigDecimal("quantities");
                // An entry with both price and quantity at zero carries no quantity data and is
                // skipped.
                if (BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(quantities) == 0) {
                    continue;
                }
                BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
                // A zero original amount is skipped, so the divisions below never have a zero
                // original amount to reconcile.
                if (BigDecimal.ZERO.compareTo(oriAmount) == 0) {
                    continue;
                }
                // 如果数量为0, 使用单价*数量=原币金额反算，原币金额eq单价
                if (BigDecimal.ZERO.compareTo(quantities) == 0) {
                    // Here price is non-zero, since a zero price with zero quantity was skipped
                    // above. With price 5, quantity 0 and original amount 10, 0 differs from 10
                    // and 10 / 5 = 2.000000 differs from 0, so the row fails.
                    if (price.multiply(quantities).setScale(amtPrecision, RoundingMode.HALF_UP)
                        .compareTo(oriAmount) != 0
                        && oriAmount.divide(price, 6, RoundingMode.HALF_UP).compareTo(quantities) != 0) {
                        String msg = String.format(
                            ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13",
                                "fi-fr-opplugin", new Object[] {}),
                            (i + 1));
                        errorMsg.append(msg);
                        return;
                    }
                } else {
                    // 单价*数量=原币金额
                    if (price.multiply(quantities).setScale(amtPrecision, RoundingMode.HALF_UP)
                        .compareTo(oriAmount) != 0
                        && oriAmount.divide(quantities, pricePrecision, RoundingMode.HALF_UP)
                            .compareTo(price) != 0) {
                        // The row fails only when both tests miss. With price 3.33, quantity 3,
                        // amount precision 2 and original amount 10.00: 3.33 × 3 = 9.99 differs
                        // from 10.00, but 10.00 / 3 at price precision 2 is 3.33, which equals the
                        // price, so the row passes.
                        String msg = String.format(
                            ResManager.loadKDString("第%s行单价*数量与实际发生额不符。", "ManualTallyBillSubmitValidator_13",
                                "fi-fr-opplugin", new Object[] {}),
                            (i + 1));
                        errorMsg.append(msg);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 校验业务日期不能晚于记账日期
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyBizDate(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        Date bizDate = (Date)dataEntity.getValue("bizdate");
        Date bookdate = (Date)dataEntity.getValue("bookdate");

        // The check passes when either date is missing.
        if (bizDate == null || bookdate == null) {
            return;
        }
        // Date.compareTo includes the time of day, so equal dates pass and only a later business
        // date fails.
        if (bizDate.compareTo(bookdate) > 0) {
            String msg = ResManager.loadKDString("业务日期不能晚于记账日期。", "ManualTallyBillSubmitValidator_0", "fi-fr-opplugin", new Object[] {});
            errorMsg.append(msg);
        }
    }

    /**
     * 校验到期日
     * 校验项：当科目存在往来核算维度时，到期日不能为空
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyExpireDate(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (DynamicObject tallyEntry : tallyEntries) {
            // Only entries whose account has the current-account flag need an expiry date.
            boolean accheck = tallyEntry.getBoolean("account.accheck");
            if (!accheck) {
                continue;
            }
            Date expireDate = tallyEntry.getDate("expiredate");
            // The first such entry without an expiry date ends the check.
            if (expireDate == null) {
                String msg =
                    ResManager.loadKDString("科目往来核算维度打开时，到期日不能为空。", "ManualTallyBillSubmitValidator_1", "fi-fr-opplugin",
                        new Object[] {});
                errorMsg.append(msg);
                return;
            }
            Date bizdate = (Date)dataEntity.getValue("bizdate");
            // An expiry date on the business date passes; one earlier than the business date
            // fails, and with no business date only presence is checked.
            if (bizdate != null && expireDate.compareTo(bizdate) < 0) {
                String msg =
                    ResManager.loadKDString("记账明细的到期日不能早于业务日期。", "ManualTallyBillSubmitValidator_2", "fi-fr-opplugin",
                        new Object[] {});
                errorMsg.append(msg);
                return;
            }
        }
    }

    /**
     * 校验核算维度
     * 校验项：1、当科目配置了核算维度，必须要录入核算维度；2、必录核算维度的值必填
     * 
     * @param errorMsg
     * @param dataEntity
     * @param accountCheckitementrys
     */
    private void verifyAsstactTypeInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<Long, Integer> accountCheckitementrys) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < tallyEntries.size(); i++) {
            DynamicObject tallyEntry = tallyEntries.get(i);
            DynamicObject account = tallyEntry.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            Long accountId = (Long)account.getPkValue();
            // The number held for the account in the map is what the filled rows must match; an
            // account missing from the map needs nothing.
            int isRequireCount = 0;
            if (accountCheckitementrys.get(accountId) != null) {
                isRequireCount = accountCheckitementrys.get(accountId);
            }
            if (isRequireCount > 0) {
                log.info("会计科目必录核算维度的行数isRequireCount：" + isRequireCount);
                // 仅校验必填字段
                DynamicObjectCollection subEntries = tallyEntry.getDynamicObjectCollection(ENTRY_ASSTACT);
                // A required count above zero with no sub-entry rows fails at once for that entry,
                // numbered from 1.
                if (subEntries == null || subEntries.isEmpty()) {
                    log.info("记账单科目核算维度子分录为空");
                    String msg = String.format(ResManager.loadKDString("记账明细第%s行，核算维度存在未填写必录项，请检查。",
                        "ManualTallyBillSubmitValidator_3", "fi-fr-opplugin", new Object[] {}), (i + 1));
                    errorMsg.append(msg);
                    return;
                }
                log.info("记账单科目核算维度子分录条数为：" + subEntries.size());
                // 统计已填写的必录项
                int count = 0;
                for (DynamicObject subEntryRow : subEntries) {
                    boolean isRequire = subEntryRow.getBoolean("isrequire");
                    DynamicObject asstype = subEntryRow.getDynamicObject("fieldname");
                    if (asstype == null) {
                        // A dimension row without its dimension type throws and stops validation
                        // of the whole batch, not just this bill.
                        throw new KDBizException(ResManager.loadKDString("核算维度数据存储错误，请联系管理员查看日志。",
                            "ManualTallyBillSubmitValidator_9", "fi-fr-opplugin", new Object[] {}));
                    }
                    if (isRequire) {
                        String valueType = asstype.getString("valuetype");
                        // Dimensions of value type "3" hold free text, so a non-blank text counts
                        // as filled; other types count as filled only when their value id is
                        // non-null and non-zero.
                        if ("3".equals(valueType)) {
                            String txtValue = subEntryRow.getString("txtval");
                            if (StringUtils.isNotBlank(txtValue)) {
                                count++;
                            }
                            continue;
                        }
                        Long valueId = subEntryRow.getLong("value_id");
                        if (valueId != null && valueId != 0) {
                            count++;
                        }
                    }
                }
                log.info("记账单科目核算维度子分录为必录的条数为：" + count);
                // The test is for exact equality: with a required count of 2, one filled required
                // row gives 1 and fails, and three filled required rows give 3, which fails too.
                if (count != isRequireCount) {
                    String msg =
                        String.format(
                            ResManager.loadKDString("记账明细第%s行，核算维度存在未填写必录项，请检查。", "ManualTallyBillSubmitValidator_3",
                                "fi-fr-opplugin", new Object[] {}),
                            (i + 1));
                    errorMsg.append(msg);
                    return;
                }
            }
        }
    }

    /**
     * 校验主表核算维度
     * 取值来源同核算维度
     * 
     * @param errorMsg
     * @param dataEntity
     * @param maincfItemCheckitementrys
     */
    private void verifyMainAsstactTypeInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<Long, Integer> maincfItemCheckitementrys) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < tallyEntries.size(); i++) {
            DynamicObject tallyEntry = tallyEntries.get(i);
            DynamicObject maincfItem = tallyEntry.getDynamicObject("maincfitem");
            if (maincfItem == null) {
                continue;
            }
            Long maincfItemId = (Long)maincfItem.getPkValue();
            // Same counting as the account dimensions, but driven by the entry's main-table item
            // and read from the main-prefixed fields of the main dimension sub-entry.
            int isRequireCount = 0;
            if (maincfItemCheckitementrys.get(maincfItemId) != null) {
                isRequireCount = maincfItemCheckitementrys.get(maincfItemId);
            }
            if (isRequireCount > 0) {
                // 仅校验必填字段
                DynamicObjectCollection subEntries = tallyEntry.getDynamicObjectCollection(ENTRY_MAINASSTACT);
                if (subEntries == null || subEntries.isEmpty()) {
                    String msg =
                        String.format(
                            ResManager.loadKDString("记账明细第%s行，主表核算维度存在未填写必录项，请检查。",
                                "ManualTallyBillSubmitValidator_4", "fi-fr-opplugin", new Object[] {}),
                            (i + 1));
                    errorMsg.append(msg);
                    return;
                }
                // 统计已填写的必录项
                int count = 0;
                // A missing dimension type throws here as well, which aborts the whole batch.
                for (DynamicObject subEntryRow : subEntries) {
                    boolean isRequire = subEntryRow.getBoolean("mainisrequire");
                    DynamicObject asstype = subEntryRow.getDynamicObject("mainfieldname");
                    if (asstype == null) {
                        throw new KDBizException(ResManager.loadKDString("主表核算维度数据存储错误，请联系管理员查看日志。",
                            "ManualTallyBillSubmitValidator_10", "fi-fr-opplugin", new Object[] {}));
                    }
                    if (isRequire) {
                        String valueType = asstype.getString("valuetype");
                        if ("3".equals(valueType)) {
                            String txtValue = subEntryRow.getString("maintxtval");
                            if (StringUtils.isNotBlank(txtValue)) {
                                count++;
                            }
                            continue;
                        }
                        Long valueId = subEntryRow.getLong("mainvalue_id");
                        if (valueId != null && valueId != 0) {
                            count++;
                        }
                    }
                }
                // The filled count must equal the required count held for the main-table item, or
                // the entry fails with its 1-based row number.
                if (count != isRequireCount) {
                    String msg =
                        String.format(
                            ResManager.loadKDString("记账明细第%s行，主表核算维度存在未填写必录项，请检查。",
                                "ManualTallyBillSubmitValidator_4", "fi-fr-opplugin", new Object[] {}),
                            (i + 1));
                    errorMsg.append(msg);
                    return;
                }
            }
        }
    }

    /**
     * 校验附表金额是否填写
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyMaincfAmount(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        // The amount reconciliation runs only when at least one entry names a main-table item; a
        // bill with none skips it.
        boolean flag = false;
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (DynamicObject row : tallyEntries) {
            DynamicObject maincfItem = row.getDynamicObject("maincfitem");
            if (maincfItem != null) {
                flag = true;
            }
        }
        if (flag) {
            verifyMaincfAmountAction(errorMsg, dataEntity);
        }

    }

    /**
     * 附表金额合计=现金流量科目的金额合计，不一致则提示未指定的金额
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyMaincfAmountAction(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // Cash, bank and cash-equivalent entries supply the side to match, and the main-table
        // amounts of the other entries must offset it exactly.
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);

        // 是否是现金类科目（库存现金、银行存款、其它货币资金）
        // 现金类科目分录的借、贷本位币发生额
        BigDecimal cfTallySum = BigDecimal.ZERO;
        BigDecimal cfLoanSum = BigDecimal.ZERO;
        // 分录主表项目金额合计
        BigDecimal maincfAmountSum = BigDecimal.ZERO;
        for (DynamicObject row : tallyEntries) {
            DynamicObject account = row.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            // An entry that is a cash-type account adds its amounts to the cash totals and is
            // never counted on the item side, even if it also carries a main-table item.
            boolean isCash = account.getBoolean("iscash");
            boolean isBank = account.getBoolean("isbank");
            boolean isCashEquivalent = account.getBoolean("iscashequivalent");
            // 现金类科目的分录
            if (isCash || isBank || isCashEquivalent) {
                // 汇总借贷本位币金额
                cfTallySum = cfTallySum.add(row.getBigDecimal("standardamount"));
                cfLoanSum = cfLoanSum.add(row.getBigDecimal("loanstanamount"));
                continue;
            }
            DynamicObject maincfItem = row.getDynamicObject("maincfitem");
            if (maincfItem != null) {
                String direction = maincfItem.getString("direction");
                BigDecimal maincfAmount = row.getBigDecimal("maincfamount");
                // Items whose direction is "o" enter the sum negated; any other direction value
                // adds the amount as it is.
                if ("o".equals(direction)) {
                    // 现金流出要转负数合计
                    maincfAmount = maincfAmount.negate();
                }

                maincfAmountSum = maincfAmountSum.add(maincfAmount);
            }

        }
        // The cash side is debit minus credit: a cash debit of 500 with no credit gives 500.
        BigDecimal cfSum = cfTallySum.subtract(cfLoanSum);
        // With a cash side of 500 and one inflow item of 300, the difference is 200 and the
        // message shows 200; if that item were an outflow of 300 it would count as -300 and the
        // message would show 800.
        if (cfSum.subtract(maincfAmountSum).compareTo(BigDecimal.ZERO) != 0) {
            String msg =
                String.format(ResManager.loadKDString("现金流量科目的金额未全部指定现金流量项目，未指定金额为“%s”。",
                    "ManualTallyBillSubmitValidator_5", "fi-fr-opplugin", new Object[] {}),
                    cfSum.subtract(maincfAmountSum).abs());
            errorMsg.append(msg);
        }
    }

    /**
     * 校验主表项目
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyMaincfItem(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        // The parameter is read for the bill's tally company; the application id string is passed
        // through unchanged.
        AppParam param =
            new AppParam("83bfebc8000017ac", ((DynamicObject)dataEntity.getValue("tallycompany")).getLong("id"));
        Object checkMaincf = null;
        String paramStr = null;
        checkMaincf = SystemParamServiceHelper.loadAppParameterFromCache(param, "checkmaincf");
        // 参数值可能是字符串或布尔值
        try {
            // A Boolean value makes this cast throw, which is how the catch below tells the
            // Boolean form of the parameter from the string form.
            paramStr = (String)checkMaincf;

        } catch (Exception e) {
            // In the Boolean form, true runs the item check; a null value casts without error and
            // leaves paramStr null, so nothing runs.
            if ((Boolean)checkMaincf) {
                verifyMaincfItemAction(errorMsg, dataEntity);
            }
        }
        // In the string form, only "1" and "2" run the item check; any other value skips it.
        if (StringUtils.isNotBlank(paramStr) && ("1".equals(checkMaincf) || "2".equals(checkMaincf))) {
            verifyMaincfItemAction(errorMsg, dataEntity);
        }

    }

    /**
     * 校验主表项目
     * 
     * @param errorMsg
     * @param dataEntity
     */
    private void verifyMaincfItemAction(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        DynamicObject dynObj = dataEntity.getDataEntity();
        // 是否是现金类科目（库存现金、银行存款、其它货币资金）
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        // The item check applies only when the bill has at least one entry on a cash, bank or
        // cash-equivalent account.
        boolean exist = false;
        for (DynamicObject row : tallyEntries) {
            DynamicObject account = row.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            boolean isCash = account.getBoolean("iscash");
            boolean isBank = account.getBoolean("isbank");
            boolean isCashEquivalent = account.getBoolean("iscashequivalent");
            // 存在一条现金类科目的分录
            if (isCash || isBank || isCashEquivalent) {
                exist = true;
                break;
            }
        }
        // Entries without an account are ignored in both counts.
        if (exist) {
            // 分录主表项目笔数
            int maincfItemCount = 0;
            // 分录主表项目不为空笔数
            int notNullMaincfItemCount = 0;
            for (int i = 0; i < tallyEntries.size(); i++) {
                DynamicObject row = tallyEntries.get(i);
                DynamicObject account = row.getDynamicObject("account");
                if (account == null) {
                    continue;
                }
                boolean isCash = account.getBoolean("iscash");
                boolean isBank = account.getBoolean("isbank");
                boolean isCashEquivalent = account.getBoolean("iscashequivalent");
                // 1）如果分录科目的分类不是“库存现金”、“银行存款”、“其它货币资金”，则需要指定现金流量项目。
                if (!(isCash || isBank || isCashEquivalent)) {
                    maincfItemCount++;
                    DynamicObject maincfItem = row.getDynamicObject("maincfitem");
                    if (maincfItem != null) {
                        notNullMaincfItemCount++;
                    }
                }
            }
            // The bill fails only when it has non-cash entries and none of them names a main-table
            // item; for cash, expense without an item and payable with an item, it passes.
            if (maincfItemCount > 0 && notNullMaincfItemCount == 0) {
                String msg =
                    ResManager.loadKDString("主表项目未指定。", "ManualTallyBillSubmitValidator_16", "fi-fr-opplugin", new Object[] {});
                errorMsg.append(msg);
            }
        }
    }

    /**
     * 校验科目方向
     * 
     * @param errorMsg:
     * @param dataEntity:
     * @param accountDirections:
     * @return : void
     */
    private void verifyAccountDirection(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<Long, Integer> accountDirections) {
        // 批量错误列表还有值不需要再校验了
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        // 循环校验科目的方向控制
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            DynamicObject account = dyo.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            Long accountId = (Long)account.getPkValue();
            String accountNum = account.getString("number");
            // 科目方向管控
            int direction = ACCOUNT_DIRECTION_NOCONTROL;
            // An account absent from the direction map gets no direction control.
            if (accountDirections.get(accountId) != null) {
                direction = accountDirections.get(accountId);
            }
            if (ACCOUNT_DIRECTION_NOCONTROL == direction) {
                // 无控制
                continue;
            }
            // A debit-only account may not carry a non-zero credit amount; the message names the
            // 1-based row and the account number.
            if (ACCOUNT_DIRECTION_DEBIT == direction) {
                // 借方科目，则不能填写贷方金额
                BigDecimal loanAmount = (BigDecimal)dyo.get("loanstanamount");
                if (loanAmount.compareTo(BigDecimal.ZERO) != 0) {
                    String message = String.format(
                        ResManager.loadKDString("记账明细第%1$s行，科目“%2$s”：方向控制为“%3$s”。",
                            "ManualTallyBillSubmitValidator_19", "fi-fr-opplugin", new Object[] {}),
                        (i + 1), accountNum,
                        ResManager.loadKDString("借方", "ManualTallyBillSubmitValidator_17", "fi-fr-opplugin",
                            new Object[] {}));
                    errorMsg.append(message);
                    return;
                }
            }
            // A credit-only account may not carry a non-zero debit amount; the first offending
            // entry ends the check.
            if (ACCOUNT_DIRECTION_CREDIT == direction) {
                // 贷方科目，则不能填写借方金额
                BigDecimal lendAmount = (BigDecimal)dyo.get("standardamount");
                if (lendAmount.compareTo(BigDecimal.ZERO) != 0) {
                    String message = String.format(
                        ResManager.loadKDString("记账明细第%1$s行，科目“%2$s”：方向控制为“%3$s”。",
                            "ManualTallyBillSubmitValidator_19", "fi-fr-opplugin", new Object[] {}),
                        (i + 1), accountNum,
                        ResManager.loadKDString("贷方", "ManualTallyBillSubmitValidator_18", "fi-fr-opplugin",
                            new Object[] {}));
                    errorMsg.append(message);
                    return;
                }
            }
        }
    }

    /**
     * Mutates each bill in place: it finds the account table for the bill's organisation, book
     * type and period, swaps every entry account for the leaf account with the same number valid
     * at the period end date, resets unit and dimension rows, then copies back the dimension
     * values the user had entered.
     */
    public void versionChange(ExtendedDataEntity[] dataEntities) {

        // accountTableIdMap keys by bill id, so the second loop can find each bill's account
        // table.
        List<Long> companyIds = new ArrayList<>(256);
        Map<Long, Long> accountTableIdMap = new HashMap<>(256);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long id = bill.getLong("id");
            DynamicObject period = (DynamicObject)bill.get("period");
            DynamicObject accountBook = (DynamicObject)bill.get("accountbook");
            DynamicObject tallyCompany = (DynamicObject)bill.get("tallycompany");
            // A bill missing its period, account book or tally company returns from the whole
            // method at that point, leaving it and any later bills unchanged.
            if (null == period || null == accountBook || null == tallyCompany) {
                return;
            }
            Long periodId = period.getLong("id");
            long bookTypeId = accountBook.getLong("id");
            long companyId = tallyCompany.getLong("id");
            // The account table is the one for the current period; a value of 0 means no table is
            // set up for the book and throws, stopping the batch.
            Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(companyId, bookTypeId, periodId);
            if (accountTableId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManaulTallyListPlugin_12",
                    "fi-fr-formplugin", new Object[0]));
            }
            companyIds.add(companyId);
            accountTableIdMap.put(id, accountTableId);
        }
        // 批量查询 bd_accountview 数据
        DynamicObjectCollection dynamicObjects = batchGetAcctID(accountTableIdMap.values(), companyIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The clone is taken before the entries are rebuilt; its dimension rows are where the
            // later loop reads the old values from.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject dynamicObjectNew = (DynamicObject)cloneUtils.clone(bill);
            DynamicObject period = (DynamicObject)bill.get("period");
            Date periodEndDate = period.getDate("enddate");
            DynamicObjectCollection oldTallyEntry = dynamicObjectNew.getDynamicObjectCollection("tallyentryentity");
            DynamicObjectCollection tallyEntry = bill.getDynamicObjectCollection("tallyentryentity");
            // 先缓存老的核算维度数据
            Map<Integer, DynamicObjectCollection> asstactentryMap = new HashMap<>(16);
            // Old dimension rows are kept by entry index, so the copy-back relies on entry order
            // being unchanged while the accounts are swapped.
            if (null != oldTallyEntry && oldTallyEntry.size() > 0) {
                for (int i = 0; i < oldTallyEntry.size(); i++) {
                    DynamicObject object = oldTallyEntry.get(i);
                    DynamicObjectCollection asstactentry = object.getDynamicObjectCollection(ENTRY_ASSTACT);
                    if (null != asstactentry && asstactentry.size() > 0) {
                        asstactentryMap.put(i, asstactentry);
                    }
                }
            }
            if (null == tallyEntry) {
                continue;
            }
            // 分录中的科目编码
            Set<String> accountNums = tallyEntry.stream().map(tallyRow -> tallyRow.getDynamicObject("account"))
                .filter(Objects::nonNull).map(accountObj -> accountObj.getString("number")).collect(Collectors.toSet());
            // 从 dynamicObjects 中提取数据，生成 Map<表id_编码, 内部码id>
            Map<String, Long> acctID = getBatchGetAcctIDMap(dynamicObjects, accountNums, periodEndDate);
            // The entry numbers feed the filter that keeps only matching account versions from the
            // batch query for this bill's period end date.
            long id = bill.getLong("id");
            Long accountTableId = accountTableIdMap.get(id);
            // 遍历分录
            for (int i = 0; i < tallyEntry.size(); i++) {
                DynamicObject entryRow = tallyEntry.get(i);

                DynamicObject hisAccount = entryRow.getDynamicObject("account");
                if (hisAccount == null) {
                    continue;
                }
                String hisAccountNum = hisAccount.getString("number");
                // 表id_科目编码
                String hisAccountNumNew = accountTableId + "_" + hisAccountNum;
                // Entries are matched by account table and number, such as "100_1001"; a number
                // with no valid leaf account in that table throws and stops the batch.
                Long newAccountId = acctID.getOrDefault(hisAccountNumNew, 0L);
                if (!acctID.containsKey(hisAccountNumNew)) {
                    String msg = String.format(ResManager.loadKDString("该组织下找不到编码为：%s的科目数据，或该科目不是明细科目。",
                        "ManaulTallyListPlugin_13", "fi-fr-formplugin", new Object[0]), hisAccountNum);
                    throw new KDBizException(msg);
                }
                // 赋予新科目
                DynamicObject newAccount = BusinessDataServiceHelper.loadSingleFromCache(newAccountId, "bd_accountview");
                // The entry now points at the account version found for the period, replacing
                // whatever account id the user selected.
                entryRow.set("account", newAccount);

                // 科目改变，赋予新的计量单位
                Long unitId = AccountBookUtil.getUnitIdBasedAccountSubject(newAccount);
                // The unit is replaced only when the new account yields a non-zero unit id;
                // otherwise the entry keeps its current unit.
                if (null != unitId && !unitId.equals(0L)) {
                    entryRow.set("unit", unitId);
                }

                // 赋予新核算维度属性
                DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(newAccountId);
                DynamicObjectCollection toBuildSubEntrys = entryRow.getDynamicObjectCollection(ENTRY_ASSTACT);
                // Existing dimension rows are cleared and one row is added for each dimension the
                // new account defines, carrying its required flag but no value yet.
                toBuildSubEntrys.clear();
                for (DynamicObject rowAssgrp : rowAssgrps) {
                    DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
                    DynamicObject newRow = toBuildSubEntrys.addNew();
                    newRow.set("fieldname", assgrp);
                    newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
                }
            }
            // 把老核算维度映射进新录入的维度中
            if (null == tallyEntry) {
                return;
            }
            if (null == asstactentryMap) {
                return;
            }
            // Old values are matched to new rows by dimension type id; dimensions the new account
            // no longer has are dropped, and new ones stay empty.
            for (int i = 0; i < tallyEntry.size(); i++) {
                DynamicObject entry = tallyEntry.get(i);
                DynamicObjectCollection newAssgrps = entry.getDynamicObjectCollection(ENTRY_ASSTACT);
                DynamicObjectCollection oldAssgrps = asstactentryMap.get(i);
                if (null == newAssgrps || null == oldAssgrps) {
                    continue;
                }
                for (int j = 0; j < newAssgrps.size(); j++) {
                    DynamicObject newAssgrp = newAssgrps.get(j);
                    if (null == newAssgrp) {
                        String billno = (String)bill.get("billno");
                        log.info("单据号：" + billno + " assgrps is null");
                        break;
                    }
                    Long fieldnameId = newAssgrp.getLong("fieldname_id");
                    for (DynamicObject assgrp : oldAssgrps) {
                        // The first old row with the same dimension type wins; its number, value
                        // id and text are copied onto the new row.
                        if (!assgrp.get("fieldname_id").equals(fieldnameId)) {
                            continue;
                        }
                        Object number = assgrp.get("number");
                        newAssgrp.set("number", number);
                        Object value = assgrp.get("value_id");
                        newAssgrp.set("value_id", value);
                        Object txtval = assgrp.get("txtval");
                        newAssgrp.set("txtval", txtval);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 查询科目信息（未使用）
     * 
     * @param accountTableId
     * @param acct_nums
     * @param orgId
     * @param periodEndDate
     * @return
     */
    private Map<String, Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId,
        Date periodEndDate) {
        // Restricts to enabled leaf accounts of one account table, visible to one organisation,
        // whose validity covers the period end date on both ends.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter numberFilter = new QFilter("number", "in", acct_nums);
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTableId), filter, enableFilter,
            numberFilter, new QFilter("isleaf", "=", "1"), dateFilter};
        Map<String, Long> acct = new HashMap<>(16);
        // 查询到所有数据，先放到map里
        Map<Object, DynamicObject> bd_accountview =
            BusinessDataServiceHelper.loadFromCache("bd_accountview", "id, number", filters);
        for (Map.Entry<Object, DynamicObject> maincfItemEntry : bd_accountview.entrySet()) {
            DynamicObject accountView = maincfItemEntry.getValue();
            // The map is keyed by account number only, unlike the table-prefixed keys of
            // getBatchGetAcctIDMap.
            acct.put(accountView.getString("number"), accountView.getLong("id"));
        }
        return acct;
    }

    /**
     * 批量查询科目信息，返回所有满足条件的科目数据
     * 
     * @param accountTableIds 科目表ID的集合
     * @param orgIds 组织ID的集合
     * @return 所有满足条件的科目数据
     */
    private DynamicObjectCollection batchGetAcctID(Collection<Long> accountTableIds, List<Long> orgIds) {
        // 构造组织过滤条件
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgIds, false);
        // One query covers every account table and organisation in the batch, so versions of the
        // same number from other tables come back too; the table id in the later map key keeps
        // them apart.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 构造科目表、组织、启用状态的查询条件
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "in", accountTableIds), filter, enableFilter,
            new QFilter("isleaf", "=", "1"), // 仅查询明细科目
        };
        // 查询符合条件的所有科目数据
        return QueryServiceHelper.query("bd_accountview", "id, number,accounttable,startdate,enddate", filters);
    }

    /**
     * 从批量查询的科目数据中提取符合条件的科目信息，生成科目编码与内部码(ID)的映射
     * 
     * @param dynamicObjects 查询出来的科目数据集合
     * @param accountNums 科目编码集合
     * @param periodEndDate 期间结束日期
     * @return 以“科目表ID_科目编码”为key，科目内部码ID为value的Map
     */
    private Map<String, Long> getBatchGetAcctIDMap(DynamicObjectCollection dynamicObjects, Set<String> accountNums,
        Date periodEndDate) {
        // Keys are "tableId_number", matching the key versionChange builds for lookup.
        Map<String, Long> acct = new HashMap<>(16);
        // 遍历查询结果，生成映射
        for (DynamicObject accountView : dynamicObjects) {
            Date startdate = accountView.getDate("startdate");
            Date enddate = accountView.getDate("enddate");
            // A version qualifies when its start date is on or before, and its end date on or
            // after, the period end date, so boundary dates count as valid.
            if (accountNums.contains(accountView.getString("number")) && periodEndDate.compareTo(startdate) >= 0
                && periodEndDate.compareTo(enddate) <= 0) {
                // If two versions of one number in one table both cover the date, the one met
                // later in the results overwrites the earlier.
                acct.put(accountView.getLong("accounttable") + "_" + accountView.getString("number"),
                    accountView.getLong("id"));
            }
        }
        return acct;
    }

    /**
     * 通过科目分录获取核算维度类型
     * 
     * @param accountId
     * @return
     */
    private DynamicObjectCollection getAssgrpTypeIdsFromAccount(long accountId) {

        // An id of 0 gets an empty collection, so no dimension rows are built.
        if (accountId == 0) {
            return new DynamicObjectCollection();
        }
        // 按科目缓存到线程缓存
        String threadCacheKey = this.getClass().getName() + accountId;
        // Results are cached per account for the current thread, so bills in the batch that share
        // an account load its dimension entries once; the returned collection is only read by the
        // caller.
        return (DynamicObjectCollection)ThreadCache.get(threadCacheKey, () -> {
            DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
                "checkitementry.asstactitem, checkitementry.isrequire",
                new QFilter("id", "=", accountId).toArray());
            return accountFromDb.getDynamicObjectCollection("checkitementry");
        });
    }

    /**
     * 分组查询会计期间
     * 
     * @param bookInfoTobookdate
     * @param allbookInfo
     * @return
     */
    private Map<String, Map<Date, DynamicObject[]>> getPeriodByDateGroup(Map<String, Set<Date>> bookInfoTobookdate,
        Map<String, Map<String, Object>> allbookInfo) {
        // 根据参数获取会计期间信息（核算主体和账簿类型），key:核算主体_账簿类型，value:记账日期对应的会计期间
        Map<String, Map<Date, DynamicObject[]>> periodsByGroup = new HashMap<>(50);
        // Every group key from validate gets an entry, even an empty one, so verifyPeriod's map
        // lookup never returns null for bills in this batch.
        for (Map.Entry<String, Set<Date>> entry : bookInfoTobookdate.entrySet()) {
            Map<Date, DynamicObject[]> bookdateToPeriods = new HashMap<>(50);
            String uniqueId = entry.getKey();
            Set<Date> bookdates = entry.getValue();
            // Reads the same "bookInfo" and "dateInfo" sections that verifyPeriod checks.
            Map<String, Object> bookInfo = allbookInfo.get("bookInfo");
            Object periodType = bookInfo.get(uniqueId);
            Map<String, Object> dateInfo = allbookInfo.get("dateInfo");
            Object beginDate = dateInfo.get(uniqueId);
            // Only null is tested here; a period type of 0 is still queried, and verifyPeriod
            // rejects such a group before reading its periods.
            if (null != periodType && null != beginDate) {
                // 获取单个核算组织和账簿类型的会计期间
                for (Date bookdate : bookdates) {
                    // One period query per distinct book date in the group, returning only the id
                    // and end date that verifyPeriod needs.
                    DynamicObject[] periods =
                        PeriodUtil.getPeriodByDate(bookdate, (Date)beginDate, "id,enddate", (Long)periodType);
                    bookdateToPeriods.put(bookdate, periods);
                }
                periodsByGroup.put(uniqueId, bookdateToPeriods);
            } else {
                // Groups lacking a period type or begin date get an empty map, so their bills fail
                // the period check.
                periodsByGroup.put(uniqueId, bookdateToPeriods);
            }
        }
        return periodsByGroup;
    }

}
