/*
 * Keeps the receipt state of fr_glreim_paybill source bills in step with receipt change bills,
 * working inside the operation transaction. beginOperationTransaction first reverts the sources of
 * detail rows removed since the last save. It then dispatches on the operation key: save, submit,
 * onaudit and audit push the change forward through writeBackGLReimPayBill, while statusconvert,
 * delete and nopass roll it back through writeBackGLReimPayBill4failure. Single-payee sources
 * carry the state on the bill head; multi-payee sources carry it on each paymentplan row, matched
 * by the change row's esourcebillentryid. Rollback prefers the newest other change bill in status
 * D or E over a fallback chosen by the operation key.
 */
package kd.fi.fr.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.ReceiptChangeBillSaveValidator;

public class ReceiptChangeWriteBackGLReimPayOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(ReceiptChangeWriteBackGLReimPayOpPlugin.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // esourcebillid and esourcebillentryid locate the source bill and its plan row,
        // eismultipayee picks which of the two is updated, and the new account and bank are copied
        // on audit.
        e.getFieldKeys().add("changedetail.esourcebillid");
        e.getFieldKeys().add("changedetail.esourcebillentryid");
        e.getFieldKeys().add("changedetail.eismultipayee");
        e.getFieldKeys().add("changedetail.epayeeaccountnew");
        e.getFieldKeys().add("changedetail.epayeebanknew");
        e.getFieldKeys().add("changedetail.esourceentryseq");
        e.getFieldKeys().add("changedetail.epayee");
        e.getFieldKeys().add("changedetail.epayeeaccount");
        e.getFieldKeys().add("changedetail.epayeebank");
        e.getFieldKeys().add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Same validator as the change bill save plugin.
        e.addValidator(new ReceiptChangeBillSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Removed rows are reverted before the switch, so for save and submit a source that
        // appears both in a removed row and in a kept row is reverted first and then set back to
        // "1" by the forward write.
        checkHasDeletedDetailEntry(operationKey, dataEntities);
        switch (operationKey) {
            case "save":
            case "submit":
            case "onaudit":
            case "audit":
                writeBackGLReimPayBill(operationKey, dataEntities);
                break;
            case "statusconvert":
            case "delete":
            case "nopass":
                deleteOrInvalidOnNopassWriteBack(operationKey, dataEntities);
                break;
            // Any other operation key writes nothing back beyond the removed-row check, which
            // itself acts only on save and submit.
            default:
                break;
        }

    }

    //更改单删除分录行时，需要将已删除的的分录回单状态改成【未拟变更】
    private void checkHasDeletedDetailEntry(String operationKey, DynamicObject[] dataEntities) {
        if (StringUtils.equals("save", operationKey) || StringUtils.equals("submit", operationKey)) {
            for (DynamicObject dynamicObject : dataEntities) {
                Long billid = dynamicObject.getLong("id");
                // A bill that has never been saved has no stored rows to compare; only it is skipped.
                if (billid == null || billid == 0)
                    continue;
                QFilter qFilter = new QFilter("id", "=", billid);
                DynamicObjectCollection lastChanges = QueryServiceHelper.query(dynamicObject.getDataEntityType().getName(),
                        "id, changedetail.id, changedetail.eismultipayee, changedetail.esourcebillid, changedetail.esourcebillentryid",
                        qFilter.toArray());
                Map<Long, DynamicObject> lastDetailMap = new HashMap<>(16);
                Set<Long> thisEntryIdSet = new HashSet<>(16);
                if ((lastChanges != null) && (!lastChanges.isEmpty())) {
                    for (DynamicObject lastChange : lastChanges) {
                        // Rows are keyed by stored detail id, so a repeated id keeps the last row
                        // read.
                        lastDetailMap.put(lastChange.getLong("changedetail.id"), lastChange);
                    }
                    DynamicObjectCollection changedetails = dynamicObject.getDynamicObjectCollection("changedetail");
                    for (DynamicObject changeDetail : changedetails) {
                        thisEntryIdSet.add(changeDetail.getLong("id"));
                    }
                    //找出已经删除的分录id
                    Set<Long> lastEntryIdSet = lastDetailMap.keySet();
                    // The key set is a view of lastDetailMap, so removeAll also drops those
                    // entries from the map: stored ids {11, 12, 13} against current {11, 13} leave
                    // only 12 in both.
                    lastEntryIdSet.removeAll(thisEntryIdSet);
                    List<String> srcIds = new ArrayList<>(16);
                    List<String> mulPayeeDetailIds = new ArrayList<>(16);
                    if (!lastEntryIdSet.isEmpty()) {
                        Set<Map.Entry<Long, DynamicObject>> entrySets = lastDetailMap.entrySet();
                        for (Map.Entry<Long, DynamicObject> entrySet : entrySets) {
                            if (lastEntryIdSet.contains(entrySet.getKey())) {
                                DynamicObject object = entrySet.getValue();
                                srcIds.add(object.getString("changedetail.esourcebillid"));
                                // Only multi-payee rows add their source entry id, so the later
                                // revert limits its fallback to those plan rows.
                                if (object.getBoolean("changedetail.eismultipayee")) {
                                    mulPayeeDetailIds.add(object.getString("changedetail.esourcebillentryid"));
                                }
                            }
                        }
                    }
                    //将删除的分录回写改成未拟变更
                    if (!srcIds.isEmpty()) {
                        // Only reached when at least one stored row was removed.
                        writeBackGLReimPayBill4failure("delete", dynamicObject, srcIds, mulPayeeDetailIds);
                    }
                }
            }
        }
    }

    //处理 作废和删除时候的逻辑
    private void deleteOrInvalidOnNopassWriteBack(String operationKey, DynamicObject[] dataEntities) {
        // Every detail row counts its source bill id, and multi-payee rows also count their source
        // entry id; a bill without rows triggers no write-back.
        for (DynamicObject dynamicObject : dataEntities) {
            List<String> srcIds = new ArrayList<>(16);
            List<String> mulPayeeDetailIds = new ArrayList<>(16);
            DynamicObjectCollection changeDetails = dynamicObject.getDynamicObjectCollection("changedetail");
            for (DynamicObject changeDetail : changeDetails) {
                if (changeDetail.getBoolean("eismultipayee")) {
                    mulPayeeDetailIds.add(changeDetail.getString("esourcebillentryid"));
                }
                srcIds.add(changeDetail.getString("esourcebillid"));
            }
            if (!srcIds.isEmpty()) {
                writeBackGLReimPayBill4failure(operationKey, dynamicObject, srcIds, mulPayeeDetailIds);
            }
        }
    }

    //根据其它已确认(D)或已通过(E)的历史更改单恢复源单的回单状态
    private void writeBackGLReimPayBill4failure(String operationKey, DynamicObject dynamicObject, List<String> srcIds, List<String> mulPayeeDetailIds) {
        Long billid = dynamicObject.getLong("id");
        Map<String, String> srcChangeStatus = new HashMap<>(16);
        Map<String, String> srcDetailChangeStatus = new HashMap<>(16);
        // [更改单分录]源单ID
        QFilter srcIdFilter = new QFilter("changedetail.esourcebillid", "in", srcIds);
        // 单据状态：D 已确认，E 已通过
        QFilter statusFilter = new QFilter("billstatus", "in", Arrays.asList("D", "E"));
        // Newest first; when several history bills touch the same source or entry, the map keeps
        // the newest one.
        DynamicObjectCollection changeHistorys = QueryServiceHelper.query(dynamicObject.getDataEntityType().getName(),
                "id, billno, billstatus, "
                        + "changedetail.esourcebillid esourcebillid, "
                        + "changedetail.esourcebillentryid esourcebillentryid, "
                        + "changedetail.eismultipayee eismultipayee",
                new QFilter[]{srcIdFilter, statusFilter}, "createtime desc");
        for (DynamicObject changeHistory : changeHistorys) {
            // The bill being reverted is excluded, so only other change bills can supply a
            // restored status.
            if (billid == changeHistory.getLong("id")) {
                continue;
            }
            // Multi-payee history is keyed by source entry id and single-payee history by source
            // bill id; putIfAbsent keeps the first, newest, status for each key.
            if (changeHistory.getBoolean("eismultipayee")) {
                srcDetailChangeStatus.putIfAbsent(changeHistory.getString("esourcebillentryid"), changeHistory.getString("billstatus"));
            } else {
                srcChangeStatus.putIfAbsent(changeHistory.getString("esourcebillid"), changeHistory.getString("billstatus"));
            }
        }
        List<Long> ids = new ArrayList<>(10);
        // Source ids arrive as strings and are parsed for the id filter; a non-numeric value
        // throws NumberFormatException.
        for (String id : srcIds) {
            ids.add(Long.parseLong(id));
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        // The in filter loads each listed source bill once, even when several rows point at it.
        DynamicObject[] frGlreimPaybills = BusinessDataServiceHelper.load("fr_glreim_paybill",
                "id, billno, receiptbill, receiptstatus, ismultipayee," +
                        " paymentplan.mutilreceiptstatus, paymentplan.mutilreceiptbillno",
                idFilter.toArray());

        for (DynamicObject frGlreimPaybill : frGlreimPaybills) {

            boolean ismultipayee = frGlreimPaybill.getBoolean("ismultipayee");
            // The source bill's own ismultipayee flag, not the change row's, chooses between
            // plan-row and head updates.
            if (ismultipayee) {
                //付款计划分录
                DynamicObjectCollection paymentplanCollection = frGlreimPaybill.getDynamicObjectCollection("paymentplan");
                for (DynamicObject paymentplan : paymentplanCollection) {
                    String planId = String.valueOf(paymentplan.getLong("id"));
                    // 取其它历史更改单状态
                    String historyStatus = srcDetailChangeStatus.get(planId);
                    // 有历史更改单则按其状态设置回单状态
                    if (StringUtils.isNotEmpty(historyStatus)) {
                        // History in D maps to "2" and history in E to "3"; for example a plan row
                        // whose newest other change bill is D becomes "2".
                        paymentplan.set("mutilreceiptstatus", StringUtils.equals("D", historyStatus) ? "2" : "3");
                    } else {
                        //无更改记录但是与本次更改单相关时
                        if (mulPayeeDetailIds.contains(String.valueOf(paymentplan.getLong("id")))) {
                            // statusconvert and delete reset to "0" and nopass sets "3"; any other
                            // key leaves the row unchanged.
                            if ("statusconvert".equals(operationKey) || "delete".equals(operationKey)) {
                                //执行删除或者反确认操作
                                paymentplan.set("mutilreceiptstatus", "0");
                            } else if ("nopass".equals(operationKey)) {
                                // 执行作废操作
                                paymentplan.set("mutilreceiptstatus", "3");
                            }
                        }
                    }
                }
            } else {
                // 取其它历史更改单状态
                String historyStatus = srcChangeStatus.get(String.valueOf(frGlreimPaybill.getLong("id")));
                // 有历史更改单则按其状态设置回单状态
                if (StringUtils.isNotEmpty(historyStatus)) {
                    frGlreimPaybill.set("receiptstatus", StringUtils.equals("D", historyStatus) ? "2" : "3");
                } else {//无更改记录
                    // A single-payee source without history takes the key-based fallback directly,
                    // with no per-row check.
                    if ("statusconvert".equals(operationKey) || "delete".equals(operationKey)) {
                        //执行删除或者反确认操作
                        frGlreimPaybill.set("receiptstatus", "0");
                    } else if ("nopass".equals(operationKey)) {
                        // 执行作废操作
                        frGlreimPaybill.set("receiptstatus", "3");
                    }
                }
            }
        }
        // All loaded sources are updated together, including any whose values did not change.
        if (frGlreimPaybills.length > 0) {
            SaveServiceHelper.update(frGlreimPaybills);
        }
    }

    //根据操作状态选择对应的方法  "save", "submit", "onaudit"，相应的设置为 ==>拟变更
    //audit 审核，设置为 ==>已通过
    //nopass  作废，设置为 ==> 已作废
    private void writeBackGLReimPayBill(String operationKey, DynamicObject[] dataEntities) {
        //修改回单更改的首据的回单状态
        for (DynamicObject dynamicObject : dataEntities) {

            // A second row with the same key replaces the first in its map, and srcIds may hold an
            // id more than once.
            List<Long> srcIds = new ArrayList<>(16);// 源单ID集合
            Map<Long, DynamicObject> singlePayeeIdMap = new HashMap<>(16);// 单收款人源单ID与“changedetail”集合
            Map<Long, DynamicObject> mulPayeeDetailIdMap = new HashMap<>(16);// 多收款人分录ID与“changedetail”集合
            DynamicObjectCollection changeDetails = dynamicObject.getDynamicObjectCollection("changedetail");
            for (DynamicObject changeDetail : changeDetails) {
                if (changeDetail.getBoolean("eismultipayee")) {
                    mulPayeeDetailIdMap.put(changeDetail.getLong("esourcebillentryid"), changeDetail);
                } else {
                    singlePayeeIdMap.put(changeDetail.getLong("esourcebillid"), changeDetail);
                }
                srcIds.add(changeDetail.getLong("esourcebillid"));
            }
            // A change bill with no detail rows loads and updates nothing.
            if (!srcIds.isEmpty()){
                QFilter srcIdFilter = new QFilter("id", "in", srcIds);
                DynamicObject[] frGlreimPaybills = BusinessDataServiceHelper.load("fr_glreim_paybill",
                        "id, billno, receiptbill, payeeaccount, payeebank, receiptstatus, ismultipayee," +
                                " paymentplan.mutilreceiptstatus, paymentplan.mutilreceiptbillno,"+
                                " paymentplan.mutilpayeebank, paymentplan.mutilpayeeaccount",
                        srcIdFilter.toArray());
                for (DynamicObject frGlreimPaybill : frGlreimPaybills) {
                    boolean ismultipayee = frGlreimPaybill.getBoolean("ismultipayee");
                    // Multi-payee sources update only plan rows that a change row names by entry
                    // id; single-payee sources use the change row found by bill id.
                    if (ismultipayee) {
                        DynamicObjectCollection paymentplanCollection = frGlreimPaybill.getDynamicObjectCollection("paymentplan");
                        for (DynamicObject paymentplan : paymentplanCollection) {
                            DynamicObject changeDetail = mulPayeeDetailIdMap.get(paymentplan.getLong("id"));
                            if (changeDetail != null) {
                                setPlanChange(operationKey, paymentplan, dynamicObject, changeDetail);
                            }
                        }
                    } else {
                        DynamicObject changeDetail = singlePayeeIdMap.get(frGlreimPaybill.getLong("id"));
                        setBillChange(operationKey, frGlreimPaybill, dynamicObject, changeDetail);
                    }
                }
                if (frGlreimPaybills != null && frGlreimPaybills.length > 0) {
                    SaveServiceHelper.update(frGlreimPaybills);
                }
            }
        }
    }

    /**
     * Sets the single-payee head state: save, submit and onaudit give "1"; audit gives "2", links
     * receiptbill to the change bill id and copies the new payee account and bank; nopass gives
     * "3"; other keys change nothing.
     */
    private void setBillChange(String operationKey, DynamicObject frGlreimPaybill, DynamicObject changeBill, DynamicObject changeDetail) {
        switch (operationKey) {
            case "save":
            case "submit":
            case "onaudit":
                frGlreimPaybill.set("receiptstatus", "1");
                break;
            case "audit":
                frGlreimPaybill.set("receiptstatus", "2");
                frGlreimPaybill.set("receiptbill", changeBill.get("id"));
                frGlreimPaybill.set("payeeaccount", changeDetail.get("epayeeaccountnew"));
                DynamicObject epayeebanknew = changeDetail.getDynamicObject("epayeebanknew");
                // The new bank is a reference, so its id is stored; without one the payee bank is
                // cleared.
                if (epayeebanknew != null) {
                    frGlreimPaybill.set("payeebank", epayeebanknew.get("id"));
                } else {
                    frGlreimPaybill.set("payeebank", null);
                }
                break;
            case "nopass":
                frGlreimPaybill.set("receiptstatus", "3");
                break;
            default:
                break;
        }
    }

    /**
     * Plan-row counterpart of setBillChange with the same status codes, except that audit records
     * the change bill's billno rather than its id.
     */
    private void setPlanChange(String operationKey, DynamicObject paymentplan, DynamicObject changeBill, DynamicObject changeDetail) {
        switch (operationKey) {
            case "save":
            case "submit":
            case "onaudit":
                paymentplan.set("mutilreceiptstatus", "1");
                break;
            case "audit":
                paymentplan.set("mutilreceiptstatus", "2");
                paymentplan.set("mutilreceiptbillno", changeBill.get("billno"));
                paymentplan.set("mutilpayeeaccount", changeDetail.get("epayeeaccountnew"));
                DynamicObject epayeebanknew = changeDetail.getDynamicObject("epayeebanknew");
                if (epayeebanknew != null) {
                    paymentplan.set("mutilpayeebank", epayeebanknew.get("id"));
                } else {
                    paymentplan.set("mutilpayeebank", null);
                }

                break;
            case "nopass":
                paymentplan.set("mutilreceiptstatus", "3");
                break;
            default:
                break;
        }
    }
}
