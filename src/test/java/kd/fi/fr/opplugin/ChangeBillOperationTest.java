/*
 * Runs save, submit, audit, nopass, delete and statusconvert on receipt change bills from
 * changebill.json. Each test checks what is written back to single-payee bill 7001 (receiptstatus,
 * receiptbill) and to the paymentplan rows of multi-payee bill 7002.
 */
package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ChangeBillOperationTest extends OperationTestBase {

    private static final String CHANGEBILL = "fr_receipt_changebill";
    private static final String PAYBILL = "fr_glreim_paybill";

    @BeforeEach
    void data() throws Exception {
        load("changebill.json");
    }

    /**
     * Puts the result text into the failure message, so a refused operation shows why it was
     * refused.
     */
    private void ok(String opKey, Object... ids) {
        OperationResult result = run(CHANGEBILL, opKey, ids);
        assertTrue(result.isSuccess(), opKey + ": " + text(result));
    }

    private String receiptStatus() {
        return stored(PAYBILL, 7001).getString("receiptstatus");
    }

    private String planStatus(int row) {
        return stored(PAYBILL, 7002).getDynamicObjectCollection("paymentplan").get(row).getString("mutilreceiptstatus");
    }

    @Test
    void saveMarksSourceAndRefusesASecondChange() {
        ok("save", 7301L);
        assertEquals("1", receiptStatus());
        assertEquals(7301L, stored(PAYBILL, 7001).getLong("receiptbill_id"));

        // Two copies of 7301 are saved in one batch. second is a new bill (id 0 for the bill and
        // its detail) for the same source, and changed keeps 7301's id but alters the payee
        // account. Each is refused with its own message.
        DynamicObject second = stored(CHANGEBILL, 7301);
        second.set("id", 0L);
        second.set("billno", "BG-7399");
        second.getDynamicObjectCollection("changedetail").get(0).set("id", 0L);
        DynamicObject changed = stored(CHANGEBILL, 7301);
        changed.getDynamicObjectCollection("changedetail").get(0).set("epayeeaccount", "00000000");
        OperationResult result = run(CHANGEBILL, "save", second, changed);
        assertTrue(messages(result).contains("源单编号FK-7001已不满足收款信息变更条件，需删除。"), text(result));
        assertTrue(messages(result).contains("源单编号FK-7001数据已发生变更，需删除。"), text(result));
    }

    @Test
    void saveRefusesOnlyTheBillWithAnEmptySourceId() {
        DynamicObject empty = stored(CHANGEBILL, 7302);
        // An empty esourcebillid fails only that bill; 7301 in the same batch still succeeds and
        // still marks the source with "1".
        empty.getDynamicObjectCollection("changedetail").get(0).set("esourcebillid", "");
        OperationResult result = run(CHANGEBILL, "save", stored(CHANGEBILL, 7301), empty);
        assertEquals(List.of(7301L), result.getSuccessPkIds());
        assertTrue(messages(result).contains("源单id为空。"), text(result));
        assertEquals("1", receiptStatus());
    }

    @Test
    void submitMarksPlanRows() {
        ok("submit", 7302L);
        assertEquals("B", stored(CHANGEBILL, 7302).getString("billstatus"));
        // Each plan row of 7002 is marked by the matching change detail row of 7302.
        assertEquals("1", planStatus(0));
        assertEquals("1", planStatus(1));
    }

    @Test
    void auditCopiesNewPayeeToSourceAndPlanRow() {
        ok("save", 7301L, 7302L);
        // After audit, the new payee account and bank reach 7001's header and the first plan row
        // of 7002, while the second row's bank stays 0.
        ok("audit", 7301L, 7302L);
        DynamicObject single = stored(PAYBILL, 7001);
        assertEquals("2", single.getString("receiptstatus"));
        assertEquals("62229999", single.getString("payeeaccount"));
        assertEquals(12L, single.getLong("payeebank_id"));
        DynamicObject plan = stored(PAYBILL, 7002).getDynamicObjectCollection("paymentplan").get(0);
        assertEquals("2", plan.getString("mutilreceiptstatus"));
        assertEquals("BG-7302", plan.getString("mutilreceiptbillno"));
        assertEquals("3333", plan.getString("mutilpayeeaccount"));
        assertEquals(12L, plan.getLong("mutilpayeebank_id"));
        assertEquals(0L, stored(PAYBILL, 7002).getDynamicObjectCollection("paymentplan").get(1).getLong("mutilpayeebank_id"));
    }

    @Test
    void nopassMarksRefused() {
        ok("save", 7301L, 7302L);
        ok("nopass", 7301L, 7302L);
        assertEquals("3", receiptStatus());
        assertEquals("3", planStatus(0));
        assertEquals("E", stored(CHANGEBILL, 7301).getString("billstatus"));
    }

    @Test
    void deleteRollsBackToOtherChangesOrNone() {
        // A third change bill, BG-7303 in status "D", is saved directly for 7001's source.
        // Deleting 7301 and 7302 then leaves 7001 pointing at BG-7303 with status "2". 7002 has no
        // other change, so its rows drop to "0" and its receiptbill is cleared.
        ok("save", 7301L, 7302L);
        DynamicObject confirmed = stored(CHANGEBILL, 7301);
        confirmed.set("id", 0L);
        confirmed.set("billno", "BG-7303");
        confirmed.set("billstatus", "D");
        confirmed.getDynamicObjectCollection("changedetail").get(0).set("id", 0L);
        SaveServiceHelper.save(new DynamicObject[] {confirmed});
        ok("delete", 7301L, 7302L);
        assertNull(stored(CHANGEBILL, 7301));
        assertEquals("2", receiptStatus());
        assertEquals(confirmed.getPkValue(), stored(PAYBILL, 7001).getLong("receiptbill_id"));
        assertEquals(List.of("0", "0"), List.of(planStatus(0), planStatus(1)));
        assertNull(stored(PAYBILL, 7002).getDynamicObject("receiptbill"));
    }

    @Test
    void deleteRestoresPlanRowFromTheNewestOtherChange() {
        ok("save", 7302L);
        // Two more bills cover only the first detail row, in status "E" and then "D", with later
        // create times for the later bill. Deleting 7302 restores row 0 from the newer "D" bill as
        // "2" and resets row 1 to "0".
        int day = 1;
        for (String status : List.of("E", "D")) {
            DynamicObject other = stored(CHANGEBILL, 7302);
            other.set("id", 0L);
            other.set("billno", "BG-" + status);
            other.set("billstatus", status);
            other.set("createtime", "2026-01-0" + day++);
            other.getDynamicObjectCollection("changedetail").remove(1);
            other.getDynamicObjectCollection("changedetail").get(0).set("id", 0L);
            SaveServiceHelper.save(new DynamicObject[] {other});
        }
        ok("delete", 7302L);
        assertEquals(List.of("2", "0"), List.of(planStatus(0), planStatus(1)));
    }

    @Test
    void statusConvertRollsBackPlanRows() {
        // Statusconvert after submit sets the change bill to "F" and resets both plan rows to "0".
        ok("submit", 7302L);
        ok("statusconvert", 7302L);
        assertEquals("F", stored(CHANGEBILL, 7302).getString("billstatus"));
        assertEquals(List.of("0", "0"), List.of(planStatus(0), planStatus(1)));
    }

    @Test
    void submitRollsBackRemovedDetailAfterANewBill() {
        ok("save", 7302L);
        DynamicObject bill = stored(CHANGEBILL, 7302);
        // Detail row 1 is removed before resubmitting 7302, so plan row 1 goes back to "0" while
        // row 0 stays "1".
        bill.getDynamicObjectCollection("changedetail").remove(1);
        // An unsaved copy of BG-7301: its own bill number keeps the held-source check quiet.
        DynamicObject unsaved = stored(CHANGEBILL, 7301);
        unsaved.set("id", 0L);
        unsaved.getDynamicObjectCollection("changedetail").get(0).set("id", 0L);
        OperationResult result = run(CHANGEBILL, "submit", unsaved, bill);
        assertTrue(result.isSuccess(), text(result));
        assertEquals(List.of("1", "0"), List.of(planStatus(0), planStatus(1)));
    }
}
