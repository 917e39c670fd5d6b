/*
 * Turns manual tally bills into general-ledger vouchers and records each bill-to-voucher link in
 * ai_daptracker, the table AccountBookUtil.isGenerateVoucher checks. Bills are handled one at a
 * time. An incomplete bill is reported and skipped. A complete bill gets one voucher with one
 * entry per tally row, then a tracker row, then a refMap entry.
 */
package kd.fi.fr.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生成凭证
 */
public class GenVoucherUtil {

    /**
     * 应用编码对应的应用id
     */
    public static String getCurrentAppId(String appNumber) {
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "appid",
            new QFilter("number", "=", appNumber).toArray());
        // Takes the first match's appid, or null when no app has that number.
        return apps.isEmpty() ? null : apps.get(0).getString("appid");
    }

    /**
     * 手工记账单生成凭证：每张单据一张凭证，记录单据与凭证的关联（refMap），返回生成失败的单据及原因
     */
    public static Map<Long, String> createFrManualTallyBillVouchers(DynamicObject[] bills, Map<Long, Long> refMap,
                                                                    Map<String, Object> paramMap) {
        // Keyed by bill id. A bill listed here gets no voucher, no tracker row and no refMap
        // entry.
        Map<Long, String> failures = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("tallyentryentity");
            // A missing header field or an empty tally entry list fails the bill before anything
            // is built or saved.
            if (bill.getDynamicObject("tallycompany") == null || bill.getDynamicObject("accountbook") == null
                || bill.getDynamicObject("period") == null || rows.isEmpty()) {
                failures.put(billId, ResManager.loadKDString("核算组织、账簿类型、期间和记账明细不能为空。",
                    "GenVoucherUtil_0", "fi-fr-opplugin"));
                continue;
            }
            DynamicObject voucher = new DynamicObject(MetadataServiceHelper.getDataEntityType("gl_voucher"));
            voucher.set("org", bill.get("tallycompany"));
            voucher.set("booktype", bill.get("accountbook"));
            voucher.set("period", bill.get("period"));
            voucher.set("bookeddate", bill.get("bookdate"));
            voucher.set("sourcebillno", bill.get("billno"));
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject row : rows) {
                DynamicObject entry = entries.addNew();
                entry.set("account", row.get("account"));
                // Debit and credit are copied as they are from standardamount and loanstanamount;
                // no balance check happens here.
                entry.set("debitlocal", row.get("standardamount"));
                entry.set("creditlocal", row.get("loanstanamount"));
                // The row's own cuscurrency wins, and the bill currency is used only when the row
                // has none.
                entry.set("currency", row.get("cuscurrency") != null ? row.get("cuscurrency") : bill.get("currency"));
                entry.set("oriamount", row.get("oriamount"));
            }
            // The voucher is saved first, and its id is read after the save for both the tracker
            // and refMap.
            SaveServiceHelper.save(new DynamicObject[] {voucher});
            DynamicObject tracker = new DynamicObject(MetadataServiceHelper.getDataEntityType("ai_daptracker"));
            tracker.set("sourcebillid", billId);
            tracker.set("voucherid", voucher.getLong("id"));
            tracker.set("appid", paramMap.get("appId"));
            SaveServiceHelper.save(new DynamicObject[] {tracker});
            refMap.put(billId, voucher.getLong("id"));
        }
        return failures;
    }
}
