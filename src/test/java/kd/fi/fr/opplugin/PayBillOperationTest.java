/*
 * Exercises the pay bill's save, submit, audit, unaudit, stop-payment, stop-check and reversal
 * operations against the bills in paybill.json. Each test either runs an operation on stored ids
 * or changes a loaded bill in memory and runs on that object. Afterwards it checks the success
 * ids, the validation messages in their order, and the bill as stored or as the operation left it.
 * Amounts are compared by value, so scale differences do not count.
 */
package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class PayBillOperationTest extends OperationTestBase {

    private static final String PAYBILL = "fr_glreim_paybill";

    @BeforeEach
    void data() throws Exception {
        load("paybill.json");
    }

    private static BigDecimal amount(DynamicObject obj, String field) {
        return obj.getBigDecimal(field);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 150.5 matches 150.50, where BigDecimal.equals would not. The
        // failure text is built only if the assertion fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    @Test
    void saveTotalsPlanAndPayeeAccount() {
        // Save derives the bill totals, the payee account, the plan's locked/unlocked split and
        // each tally row's unreceived amount from the rows in the file.
        OperationResult result = run(PAYBILL, "save", 101L);
        assertTrue(result.isSuccess(), text(result));
        DynamicObject bill = stored(PAYBILL, 101);
        assertAmount("150.5", amount(bill, "totalamount"));
        assertAmount("301", amount(bill, "totalamountloc"));
        assertEquals("622200001111", bill.getString("payeeaccount"));
        DynamicObject plan = bill.getDynamicObjectCollection("paymentplan").get(0);
        assertAmount("0", amount(plan, "lockedamt"));
        assertAmount("150.5", amount(plan, "unlockamt"));
        assertAmount("100", amount(bill.getDynamicObjectCollection("tallydetails").get(0), "unreceiveamt"));
        assertAmount("0", amount(bill.getDynamicObjectCollection("tallydetails").get(1), "unreceiveamt"));
    }

    @Test
    void saveKeepsPlanAmountsOncePassedAndNeedsOrgAndNumber() {
        // Bill 102 already holds plan and tally amounts that save leaves as they are: 40 locked
        // and 10 unreceived.
        assertTrue(run(PAYBILL, "save", 102L).isSuccess());
        DynamicObject passed = stored(PAYBILL, 102);
        assertAmount("40", amount(passed.getDynamicObjectCollection("paymentplan").get(0), "lockedamt"));
        assertAmount("10", amount(passed.getDynamicObjectCollection("tallydetails").get(0), "unreceiveamt"));

        DynamicObject blank = stored(PAYBILL, 101);
        // Id 0 with a blank number and no accounting org makes an unsaved copy that both checks
        // reject.
        blank.set("id", 0L);
        blank.set("billno", "");
        blank.set("accountingorg", null);
        OperationResult result = run(PAYBILL, "save", blank);
        assertFalse(result.isSuccess());
        // Both problems arrive as one message joined by \n\r, not as two entries.
        assertEquals(List.of("核算组织不允许为空。\n\r单据编号不允许为空，请联系管理员检查编码规则。"), messages(result));
        // The id is still 0, so the refused save assigned no key to the copy.
        assertEquals(0L, blank.getLong("id"));
    }

    @Test
    void submitSetsStatusAndPlanAmounts() {
        // Bill 101 is saved first so that the stored bill submitted next carries the amounts save
        // derives.
        run(PAYBILL, "save", 101L);
        OperationResult result = run(PAYBILL, "submit", 101L);
        assertTrue(result.isSuccess(), text(result));
        DynamicObject bill = stored(PAYBILL, 101);
        assertEquals("B", bill.getString("billstatus"));
        assertAmount("150.5", amount(bill.getDynamicObjectCollection("paymentplan").get(0), "unsettleamt"));
        assertEquals("622200001111", bill.getString("payeeaccount"));
    }

    @Test
    void submitAndAuditNeedEqualTotalsAndPaymentAccounts() {
        OperationResult result = run(PAYBILL, "submit", 103L);
        assertEquals(List.of("记账明细总金额、付款计划总金额必须相等。", "付款现金账户不能为空。"), messages(result));
        // The refused submit leaves the stored status at A.
        assertEquals("A", stored(PAYBILL, 103).getString("billstatus"));

        DynamicObject bill = stored(PAYBILL, 102);
        // With the total set to 100, the totals check no longer reports. With the settle type
        // changed, audit asks for a bank account and a bank instead of a cash account.
        bill.set("totalamount", 100);
        bill.set("settletype", 42);
        result = run(PAYBILL, "audit", bill);
        assertEquals(List.of("付款银行账户不能为空。", "付款银行不能为空。"), messages(result));
    }

    @Test
    void auditPassesAndSaves() {
        run(PAYBILL, "save", 101L);
        OperationResult result = run(PAYBILL, "audit", 101L);
        assertTrue(result.isSuccess(), text(result));
        assertEquals("D", stored(PAYBILL, 101).getString("billstatus"));
    }

    @Test
    void unauditRefusals() {
        OperateOption option = OperateOption.create();
        // Bill 104's unaudit opinion travels in the option variable FK-104msg. At 260 characters
        // it passes 255 on its own.
        option.setVariableValue("FK-104msg", "x".repeat(260));
        // One bill for each kind of refusal. Because every refusal gives one message, the count of
        // four shows that no bill reported twice.
        OperationResult result = run(PAYBILL, "unaudit", option, 104L, 105L, 106L, 107L);
        assertFalse(result.isSuccess());
        String text = text(result);
        assertTrue(text.contains("多次反审核意见累计字符超出数据库字符最大值255"), text);
        assertTrue(text.contains("该单据已生成凭证"), text);
        assertTrue(text.contains("存在下游收款信息变更单（BG-601）"), text);
        assertTrue(text.contains("总账收款申请单”[SK-701]”核销引用"), text);
        assertEquals(4, messages(result).size());
    }

    @Test
    void unauditWritesMessageOrCancels() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("FK-104msg", "ok");
        assertTrue(run(PAYBILL, "unaudit", option, 104L).isSuccess());
        DynamicObject bill = stored(PAYBILL, 104);
        assertEquals("A", bill.getString("billstatus"));
        // The new opinion is placed before the stored one, separated by \r\n.
        assertEquals("ok\r\nold", bill.getString("unauditmsg"));

        // Bill 108 is run without any opinion variable. It fails and its status stays at D.
        OperationResult cancelled = run(PAYBILL, "unaudit", 108L);
        assertFalse(cancelled.isSuccess());
        assertEquals("D", stored(PAYBILL, 108).getString("billstatus"));
    }

    @Test
    void stopPaymentChecks() {
        OperationResult result = run(PAYBILL, "stopreim", 111L, 112L, 113L, 114L);
        // Bills 111 to 113 each give one refusal, in the same order as the messages below. Only
        // 114 can be stopped.
        assertEquals(List.of(114L), result.getSuccessPkIds());
        assertEquals(List.of("仅单据状态为审核通过或部分付款，且不存在负数行时允许止付。",
            "当前单据存在下游在途单据或无可止付金额，不允许止付。", "薪酬付款申请单不允许止付。"), messages(result));
    }

    @Test
    void checkStopRecomputesPlanAndStatus() {
        DynamicObject bill = stored(PAYBILL, 121);
        // Raising the first tally row's approved amount is the change that checkstopreim requires.
        // Run on the stored bill left unchanged, it refuses, as the last assertion shows.
        bill.getDynamicObjectCollection("tallydetails").get(0).set("approvedamount", 100);
        OperationResult result = run(PAYBILL, "checkstopreim", bill);
        assertTrue(result.isSuccess(), text(result));
        DynamicObject saved = stored(PAYBILL, 121);
        DynamicObject plan = saved.getDynamicObjectCollection("paymentplan").get(0);
        // The plan row is recomputed to 50 unsettled and 20 unlocked, and both the plan row and
        // the bill move to status H.
        assertAmount("50", amount(plan, "unsettleamt"));
        assertAmount("20", amount(plan, "unlockamt"));
        assertEquals("H", plan.getString("planbillstatus"));
        assertEquals("H", saved.getString("billstatus"));
        assertAmount("100", amount(saved.getDynamicObjectCollection("tallydetails").get(0), "unreceiveamt"));

        OperationResult unchanged = run(PAYBILL, "checkstopreim", 121L);
        assertEquals(List.of("单据数据未变更，请修改“核定金额”。"), messages(unchanged));
    }

    /** Plan rows (pay, locked, settled) and the stop flag against the row and bill status they give. */
    @Test
    void checkStopStatusBranches() throws Exception {
        Object[][] cases = {
            {"100", "0", "100", false, "I", "I"},
            {"100", "30", "0", false, "G", "G"},
            {"100", "0", "0", false, "J", "D"},
            {"0", "0", "0", true, "J", "K"},
        };
        for (Object[] c : cases) {
            // @BeforeEach runs once per test method, not once per pass of this loop, so the store
            // is reset and reloaded here for each case.
            emptyStore();
            load("paybill.json");
            DynamicObject bill = stored(PAYBILL, 121);
            bill.set("stoppay", c[3]);
            bill.getDynamicObjectCollection("tallydetails").get(0).set("approvedamount", c[0]);
            DynamicObject plan = bill.getDynamicObjectCollection("paymentplan").get(0);
            plan.set("payamount", c[0]);
            plan.set("lockedamt", c[1]);
            plan.set("settledamt", c[2]);
            OperationResult result = run(PAYBILL, "checkstopreim", bill);
            assertTrue(result.isSuccess(), text(result));
            // The statuses are read from the in-memory objects the operation changed. On a failure
            // the case is printed as JSON.
            assertEquals(c[4], plan.getString("planbillstatus"), JSON.toJSONString(c));
            assertEquals(c[5], bill.getString("billstatus"), JSON.toJSONString(c));
        }
    }

    @Test
    void reversalProvisionPushesLinkedBills() {
        OperateOption option = OperateOption.create();
        // Sets the currbizappid variable to "fr" for this run.
        option.setVariableValue("currbizappid", "fr");
        OperationResult result = run(PAYBILL, "reversalprovision", option, 131L, 132L, 133L);
        assertEquals(List.of(131L), result.getSuccessPkIds());
        // The operation reports through the option variables oprrrormsg and validatemsg as JSON
        // array text. Both stay empty here even though two bills fail.
        assertEquals("[]", option.getVariableValue("oprrrormsg"));
        assertEquals("[]", option.getVariableValue("validatemsg"));
        assertEquals(List.of("单据均已被全额冲销，无需再次冲销。",
            "“单据状态”不在“审核通过、等待付款、部分付款或已付款”中，不允许全额冲销计提。", "未关联计提单，不允许冲销。"),
            messages(result));
        // Bill 133's settle type is still unset after its refused reversal.
        assertNull(stored(PAYBILL, 133).getDynamicObject("settletype"));
    }
}
