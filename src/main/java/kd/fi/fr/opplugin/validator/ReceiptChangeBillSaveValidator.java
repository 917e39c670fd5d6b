/*
 * Checks receipt-information change bills on save and submit against the payment bills
 * (fr_glreim_paybill) they change. validate walks each change bill's detail rows and flags a
 * missing bill number, empty details and missing source ids. It then splits the rows into
 * single-payee rows keyed by source bill id and multi-payee rows keyed by source payment-plan
 * entry id. validateSinglePayee and validateMulPayee each query the source bills to check statuses
 * and locked and unlocked amounts, and compare payee, account and bank with the detail row. They
 * also query fr_receipt_changebill for other change bills in status A, B or C that reference the
 * same source. Every failure is recorded with addErrorMessage on the change bill rather than
 * thrown.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

public class ReceiptChangeBillSaveValidator extends AbstractValidator {

    /**
     * 3) 源单状态必须为：D、H、I，且付款信息中锁定金额=0，解锁金额<>0；
     * <p>
     * 4) 变更明细中的付款信息与源单中的付款信息一致。
     * <p>
     * 6) 源单未被其他变更单引用(除了本变更单)
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // These sets and maps are rebuilt for each bill, so one bill's rows never reach
            // another bill's checks.
            Set<Long> singlePayeeBillIds = new HashSet<>();
            Set<Long> mulPayeeBillIds = new HashSet<>();
            Set<Long> mulPayeeBillPlanIds = new HashSet<>();
            Map<String, DynamicObject> mulPayeeMap = new HashMap<>();
            Map<String, DynamicObject> singlePayeeMap = new HashMap<>();
            // 单据编号不允许为空
            String billNo = dynamicObject.getString("billno");
            // A missing number adds an error but checking goes on; the number is passed on later
            // so that this bill can be told apart from other change bills.
            if (StringUtils.isEmpty(billNo)) {
                //单据编号不允许为空，请联系管理员检查编码规则。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据编号不允许为空，请联系管理员检查编码规则。", "ReceiptChangeBillSaveValidator_15", "fi-fr-opplugin", new Object[]{}));
            }
            // 明细数据是否为空
            DynamicObjectCollection changeDetails = dynamicObject.getDynamicObjectCollection("changedetail");
            // An empty collection adds an error; the loop below then does nothing, and the later
            // checks get empty id sets and maps.
            if (changeDetails.isEmpty()) {
                //当前收款信息变更单变更明细已无数据，请直接删除单据。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前收款信息变更单变更明细已无数据，请直接删除单据。", "ReceiptChangeBillSaveValidator_14", "fi-fr-opplugin", new Object[]{}));
            }
            for (DynamicObject changeDetail : changeDetails) {
                //1)源单id不允许为空
                String sourcebillid = changeDetail.getString("esourcebillid");
                // Both an empty string and "0" count as missing. continue skips the row, so it
                // enters no map or id set, and Long.valueOf below never sees such a value.
                if (StringUtils.isEmpty(sourcebillid) || "0".equals(sourcebillid)) {
                    //源单id为空。
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("源单id为空。", "ReceiptChangeBillSaveValidator_8", "fi-fr-opplugin", new Object[]{}));
                    continue;
                }
                // 2）变更明细为多收款人类型时，源单明细id不允许为空；
                boolean ismultipayee = changeDetail.getBoolean("eismultipayee");
                // Multi-payee rows are matched to the source at payment-plan entry level, so they
                // also need the entry id; single-payee rows are matched by bill id alone.
                if (ismultipayee) {
                    String esourcebillentryid = changeDetail.getString("esourcebillentryid");
                    if (StringUtils.isEmpty(esourcebillentryid) || "0".equals(esourcebillentryid)) {
                        //源单分录id为空。
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("源单分录id为空。", "ReceiptChangeBillSaveValidator_9", "fi-fr-opplugin", new Object[]{}));
                        continue;
                    }
                    // Keyed by the entry id string. If two rows name the same entry, the later row
                    // replaces the earlier one in the map, while the sets keep one id.
                    // Long.valueOf throws NumberFormatException for a non-numeric id.
                    mulPayeeMap.put(esourcebillentryid, changeDetail);
                    mulPayeeBillIds.add(Long.valueOf(sourcebillid));
                    mulPayeeBillPlanIds.add(Long.valueOf(esourcebillentryid));
                } else {
                    // Keyed by the source bill id string, so validateSinglePayee can find this row
                    // again with String.valueOf of the queried id.
                    singlePayeeMap.put(sourcebillid, changeDetail);
                    singlePayeeBillIds.add(Long.valueOf(sourcebillid));
                }
            }
            String operateKey = getOperateKey();
            // Other operation keys get only the checks above and skip the database checks.
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                validateSinglePayee(extendedDataEntity, singlePayeeMap, dynamicObject.getString("billno"), singlePayeeBillIds);
                validateMulPayee(extendedDataEntity, mulPayeeMap, dynamicObject.getString("billno"), mulPayeeBillIds, mulPayeeBillPlanIds);
            }
        }
    }

    private void validateSinglePayee(ExtendedDataEntity extendedDataEntity, Map<String, DynamicObject> singlePayeeMap,
                                     String changeBillno, Set<Long> singlePayeeBillIds) {
        // Sets gather bill numbers, so a source bill that fails several checks, or comes back in
        // several query rows, yields only one message of each kind.
        Set<String> errorBillnos = new HashSet<>(16);
        Set<String> infoUnSameBillnos = new HashSet<>(16);
        QFilter singleIdFilter = new QFilter("id", "in", singlePayeeBillIds);
        // Selecting paymentplan entry fields alongside header fields means one source bill can
        // come back as more than one row.
        DynamicObjectCollection singleFrGlreimPaybills = QueryServiceHelper.query(
                "fr_glreim_paybill",
                "id, billno, billstatus, receiptstatus, ismultipayee, payee, payeeaccount, payeebank, paymentplan.unlockamt, paymentplan.lockedamt",
                singleIdFilter.toArray());
        for (DynamicObject dyn : singleFrGlreimPaybills) {
            String billno = dyn.getString("billno");
            String billstatus = dyn.getString("billstatus");
            // 1)源单状态判断
            if (!("D".equals(billstatus) || "H".equals(billstatus) || "I".equals(billstatus))) {
                errorBillnos.add(billno);
            }
            // 2）源单锁定、解锁金额判断
            BigDecimal unlockamt = dyn.getBigDecimal("paymentplan.unlockamt");
            BigDecimal lockedamt = dyn.getBigDecimal("paymentplan.lockedamt");
            // 锁定金额是否为0
            if (lockedamt.compareTo(BigDecimal.ZERO) != 0) {
                errorBillnos.add(billno);
            }
            // 是否已全付
            boolean payed = lockedamt.compareTo(BigDecimal.ZERO) == 0 && unlockamt.compareTo(BigDecimal.ZERO) == 0;
            if (payed) {
                errorBillnos.add(billno);
            }
            // Source ids were stored as strings, so the queried id is converted the same way to
            // find its detail row; a bill with no matching row skips the comparison.
            DynamicObject changeDetail = singlePayeeMap.get(String.valueOf(dyn.get("id")));
            if (changeDetail != null) {
                boolean eismultipayee = changeDetail.getBoolean("eismultipayee");
                String epayee = changeDetail.getString("epayee");
                String epayeeaccount = changeDetail.getString("epayeeaccount");
                DynamicObject epayeebank = changeDetail.getDynamicObject("epayeebank");

                boolean ismultipayee = dyn.getBoolean("ismultipayee");
                String payee = dyn.getString("payee");
                String payeeaccount = dyn.getString("payeeaccount");
                long payeebankId = dyn.getLong("payeebank");
                // The multi-payee flag must match, and payee and account are compared as strings
                // through StringUtils.equals.
                boolean same = eismultipayee == ismultipayee && StringUtils.equals(epayee, payee) && StringUtils.equals(epayeeaccount, payeeaccount);
                if (same) {
                    // For example, detail bank id 100 against source 100 keeps same true, and both
                    // sides empty (null and 0) also keeps it true. Only one side set, such as null
                    // against 100, is a mismatch.
                    if (epayeebank != null && payeebankId != 0) {
                        same = (epayeebank.getLong("id") == payeebankId);
                    } else {
                        if (epayeebank != null || payeebankId != 0) {
                            same = false;
                        }
                    }
                }
                if (!same) {
                    infoUnSameBillnos.add(billno);
                }
            }
        }
        // 6)源单是否被其他变更单引用
        if (StringUtils.isNotEmpty(changeBillno)) {
            Set<String> billids = new HashSet<>(16);
            for (Long id : singlePayeeBillIds) {
                billids.add(String.valueOf(id));
            }
            QFilter changeSourceIdFilter = new QFilter("changedetail.esourcebillid", "in", billids);
            // Only change bills in status A, B or C count as holding a reference.
            QFilter changeStatusFilter = new QFilter("billstatus", "in", Arrays.asList("A", "B", "C"));
            DynamicObjectCollection receiptChangebills = QueryServiceHelper.query("fr_receipt_changebill",
                    "id, billno, billstatus, changedetail.esourceentryseq, changedetail.esourcebillno",
                    new QFilter[]{changeSourceIdFilter, changeStatusFilter});
            if (receiptChangebills != null && !receiptChangebills.isEmpty()) {
                for (DynamicObject receiptChangebill : receiptChangebills) {
                    String billno = receiptChangebill.getString("billno");
                    // Rows belonging to this bill are excluded by bill number. Any other bill that
                    // references one of the same sources adds that source's number to the error
                    // set.
                    if (!StringUtils.equals(billno, changeBillno)) {
                        errorBillnos.add(receiptChangebill.getString("changedetail.esourcebillno"));
                    }
                }
            }
        }

        // Errors are added only after all checks have run, one per distinct source bill number.
        for (String billno : errorBillnos) {
            //源单编号%1$s已不满足收款信息变更条件，需删除。
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("源单编号%1$s已不满足收款信息变更条件，需删除。", "ReceiptChangeBillSaveValidator_16", "fi-fr-opplugin", new Object[]{}), billno));
        }
        for (String billno : infoUnSameBillnos) {
            addErrorMessage(extendedDataEntity,
                    String.format(ResManager.loadKDString("源单编号%1$s数据已发生变更，需删除。", "ReceiptChangeBillSaveValidator_17", "fi-fr-opplugin", new Object[]{}), billno));
        }
    }

    private void validateMulPayee(ExtendedDataEntity extendedDataEntity, Map<String, DynamicObject> mulPayeeMap,
                                  String changeBillno, Set<Long> mulPayeeBillIds, Set<Long> mulPayeeBillPlanIds) {
        // Both filters apply, so only the named plan entries within the named bills come back.
        QFilter mulIdFilter = new QFilter("id", "in", mulPayeeBillIds);
        QFilter mulPlanIdFilter = new QFilter("paymentplan.id", "in", mulPayeeBillPlanIds);
        DynamicObjectCollection mulFrGlreimPaybills = QueryServiceHelper
                .query("fr_glreim_paybill",
                        "id, billno, billstatus, ismultipayee, paymentplan.id, paymentplan.seq, paymentplan.unlockamt, paymentplan.lockedamt, paymentplan.planbillstatus, " +
                                "paymentplan.mutilreceiptstatus, paymentplan.mutilpayee," +
                                "paymentplan.mutilpayeeaccount, paymentplan.mutilpayeebank",
                        new QFilter[]{mulIdFilter, mulPlanIdFilter});
        for (DynamicObject dyn : mulFrGlreimPaybills) {
            String billno = dyn.getString("billno");
            String billstatus = dyn.getString("billstatus");
            String planbillstatus = dyn.getString("paymentplan.planbillstatus");
            String seq = dyn.getString("paymentplan.seq");
            BigDecimal lockedamt = dyn.getBigDecimal("paymentplan.lockedamt");
            BigDecimal unlockamt = dyn.getBigDecimal("paymentplan.unlockamt");
            // 1)源单状态判断
            if (!("D".equals(billstatus) || "H".equals(billstatus) || "I".equals(billstatus) || "G".equals(billstatus))) {
                //源单编号%1$s，源单行号%2$s，已不满足收款信息变更条件，需删除。
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("源单编号%1$s，源单行号%2$s，已不满足收款信息变更条件，需删除。", "ReceiptChangeBillSaveValidator_19", "fi-fr-opplugin", new Object[]{}), billno, seq));
            } else if (!("H".equals(planbillstatus) || "J".equals(planbillstatus))) {
                //源单编号%1$s，源单行号%2$s，已不满足收款信息变更条件，需删除。
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("源单编号%1$s，源单行号%2$s，已不满足收款信息变更条件，需删除。", "ReceiptChangeBillSaveValidator_19", "fi-fr-opplugin", new Object[]{}), billno, seq));
            } else if (unlockamt.compareTo(BigDecimal.ZERO) == 0 || lockedamt.compareTo(BigDecimal.ZERO) != 0) {
                //源单编号%1$s，源单行号%2$s，已不满足收款信息变更条件，需删除。
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("源单编号%1$s，源单行号%2$s，已不满足收款信息变更条件，需删除。", "ReceiptChangeBillSaveValidator_19", "fi-fr-opplugin", new Object[]{}), billno, seq));
            }
            // 是否与变更明细一致
            DynamicObject changeDetail = mulPayeeMap.get(String.valueOf(dyn.get("paymentplan.id")));
            // Detail rows were keyed by the plan entry id string, so the queried paymentplan.id is
            // converted the same way; a plan row with no matching detail is skipped.
            if (changeDetail != null) {
                boolean eismultipayee = changeDetail.getBoolean("eismultipayee");
                String epayee = changeDetail.getString("epayee");
                String epayeeaccount = changeDetail.getString("epayeeaccount");
                DynamicObject epayeebank = changeDetail.getDynamicObject("epayeebank");

                boolean ismultipayee = dyn.getBoolean("ismultipayee");
                // Payee, account and bank come from the plan entry's own fields, while the
                // multi-payee flag still comes from the bill header.
                String payee = dyn.getString("paymentplan.mutilpayee");
                String payeeaccount = dyn.getString("paymentplan.mutilpayeeaccount");
                long payeebankId = dyn.getLong("paymentplan.mutilpayeebank");
                boolean same = eismultipayee == ismultipayee && StringUtils.equals(epayee, payee) && StringUtils.equals(epayeeaccount, payeeaccount);
                if (same) {
                    // Same bank rule as the single-payee check: both set must be equal ids, both
                    // empty matches, and only one set is a mismatch.
                    if (epayeebank != null && payeebankId != 0) {
                        same = (epayeebank.getLong("id") == payeebankId);
                    } else {
                        if (epayeebank != null || payeebankId != 0) {
                            same = false;
                        }
                    }
                }
                if (!same) {
                    // The row number in the message comes from the detail's esourceentryseq, not
                    // from the queried paymentplan.seq.
                    String esourceentryseq = changeDetail.getString("esourceentryseq");
                    //源单编号%1$s，源单行号%2$s，数据已发生变更，需删除。
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("源单编号%1$s，源单行号%2$s，数据已发生变更，需删除。", "ReceiptChangeBillSaveValidator_18", "fi-fr-opplugin", new Object[]{}), billno, esourceentryseq));
                }
            }
        }
        // 6)源单是否被其他变更单引用
        Map<String, List<DynamicObject>> detailMap = new HashMap<>(16);
        // Like the single-payee check, this needs this bill's number to exclude its own
        // references.
        if (StringUtils.isNotEmpty(changeBillno)) {
            List<String> planIds = new ArrayList<>(10);
            for (Long id : mulPayeeBillPlanIds) {
                planIds.add(String.valueOf(id));
            }
            QFilter changeSourceIdFilter = new QFilter("changedetail.esourcebillentryid", "in", planIds);
            // Only change bills in status A, B or C are counted as referencing a plan entry.
            QFilter changeStatusFilter = new QFilter("billstatus", "in", Arrays.asList("A", "B", "C"));
            DynamicObjectCollection receiptChangebills = QueryServiceHelper
                    .query("fr_receipt_changebill",
                            "id, billno, billstatus, changedetail.esourcebillentryid, changedetail.esourcebillno, changedetail.esourceentryseq",
                            new QFilter[]{changeSourceIdFilter, changeStatusFilter});
            if (receiptChangebills != null) {
                for (DynamicObject receiptChangebill : receiptChangebills) {
                    String esourcebillentryid = receiptChangebill.getString("changedetail.esourcebillentryid");
                    // Builds a map from entry id to the rows that reference it. For example, entry
                    // 77 referenced by this bill and by one other bill gives a list of two.
                    if (detailMap.get(esourcebillentryid) != null) {
                        detailMap.get(esourcebillentryid).add(receiptChangebill);
                    } else {
                        List<DynamicObject> list = new ArrayList<>(10);
                        list.add(receiptChangebill);
                        detailMap.put(esourcebillentryid, list);
                    }
                }
                for (String planId : planIds) {
                    List<DynamicObject> dynamicObjects = detailMap.get(planId);
                    // Plan entries that no change bill references pass.
                    if (dynamicObjects == null) {
                        continue;
                    }
                    // Two or more referencing rows raise the error even when one of them is this
                    // bill. The message uses the first row's source number and row number.
                    if (dynamicObjects.size() > 1) {
                        DynamicObject dyn = dynamicObjects.get(0);
                        String sourcebillno = dyn.getString("changedetail.esourcebillno");
                        String esourceentryseq = dyn.getString("changedetail.esourceentryseq");
                        //源单编号%1$s，源单行号%2$s，数据已发生变更，需删除。
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("源单编号%1$s，源单行号%2$s，数据已发生变更，需删除。", "ReceiptChangeBillSaveValidator_18", "fi-fr-opplugin", new Object[]{}), sourcebillno, esourceentryseq));
                    } else if (dynamicObjects.size() == 1) {
                        // A single referencing row is an error only when its bill number differs
                        // from this bill's; a row from this bill alone passes.
                        DynamicObject dyn = dynamicObjects.get(0);
                        String billno = dyn.getString("billno");
                        String sourcebillno = dyn.getString("changedetail.esourcebillno");
                        String esourceentryseq = dyn.getString("changedetail.esourceentryseq");
                        if (!StringUtils.equals(billno, changeBillno)) {
                            //源单编号%1$s，源单行号%2$s，数据已发生变更，需删除。
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("源单编号%1$s，源单行号%2$s，数据已发生变更，需删除。", "ReceiptChangeBillSaveValidator_18", "fi-fr-opplugin", new Object[]{}), sourcebillno, esourceentryseq));
                        }
                    }
                }
            }
        }
    }

}
