/*
 * Exercises the receipt bill's save, submit and audit on bill 6401 from recbill.json. Most tests
 * load several copies of that bill, change each in one way and run them together, so one result
 * holds each copy's refusal in the order the copies were passed. Audit is also checked for
 * rewriting write-off amounts on the copy it refuses, which lets a second audit of the same object
 * succeed.
 */
package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

class RecBillOperationTest extends OperationTestBase {

    private static final String RECBILL = "fr_glreim_recbill";

    @BeforeEach
    void data() throws Exception {
        load("recbill.json");
    }

    private DynamicObject bill() {
        return stored(RECBILL, 6401);
    }

    @Test
    void saveTakesUserDepartment() {
        OperationResult result = run(RECBILL, "save", 6401L);
        assertTrue(result.isSuccess(), text(result));
        // The department id on the stored bill is 2 after save.
        assertEquals(2L, stored(RECBILL, 6401).getLong("dept_id"));
    }

    @Test
    void saveRefusals() {
        DynamicObject sign = bill();
        sign.getDynamicObjectCollection("tallyentry").get(0).set("tallyamount", -50);
        DynamicObject empty = bill();
        empty.set("billno", "");
        empty.getDynamicObjectCollection("settleentry").clear();
        OperationResult result = run(RECBILL, "save", sign, empty);
        // The bill-number message keeps its trailing \n\r. The sign message names payment-detail
        // row 1.
        assertEquals(List.of("单据编号不允许为空，请联系管理员检查编码规则。\n\r", "记账明细或结算信息分录为空，请整单删除。",
            "付款明细分录行号1：仅允许同方向金额修改，正数金额仅能修改为正数金额，负数金额仅能修改为负数金额。"), messages(result));
    }

    @Test
    void submitPassesMatchingBill() {
        OperationResult result = run(RECBILL, "submit", 6401L);
        assertTrue(result.isSuccess(), text(result));
        assertEquals("B", stored(RECBILL, 6401).getString("billstatus"));
    }

    @Test
    void submitChecksDatesAndPerPartyTotals() {
        DynamicObject late = bill();
        late.getDynamicObjectCollection("tallyentry").get(0).set("tbusinessdate", "2026-12-02");
        DynamicObject undated = bill();
        DynamicObjectCollection rows = undated.getDynamicObjectCollection("tallyentry");
        // The first row is left undated with 20. A second row for party 61 carries 30 and a late
        // date, so the date check still reports for this copy.
        rows.get(0).set("tbusinessdate", null);
        rows.get(0).set("tallyamount", 20);
        DynamicObject lateSecond = rows.addNew();
        lateSecond.set("paytype", "A");
        lateSecond.set("substitute", 61);
        lateSecond.set("tallyamount", 30);
        lateSecond.set("tbusinessdate", "2026-12-02");
        DynamicObject other = bill();
        // Moving the settlement payer to 62 breaks the per-party totals for party 61, which the
        // message names.
        other.getDynamicObjectCollection("settleentry").get(0).set("customer", 62);
        DynamicObject split = bill();
        // The settlement for party 61 is split into 30 plus 20 rows, so the total for that party
        // is kept.
        split.getDynamicObjectCollection("settleentry").get(0).set("recamount", 30);
        DynamicObject second = split.getDynamicObjectCollection("settleentry").addNew();
        second.set("customer", 61);
        second.set("recamount", 20);
        OperationResult result = run(RECBILL, "submit", late, undated, other, split);
        String unequal = "记账明细分录中“被代垫方”（甲公司）的“收款金额”合计不等于结算信息分录中“付款方”（甲公司）的“收款金额”合计，无法提交。";
        assertEquals(List.of("业务日期不能晚于记账日期。", "业务日期不能晚于记账日期。", unequal), messages(result));
        // Only the split copy passes. Because every copy shares the key 6401, the success list
        // cannot show which copy that was, so the check relies on there being one entry.
        assertEquals(List.of(split.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void auditRecomputesWriteOffAmounts() {
        // The first audit is refused because the write-off payment amounts have changed since they
        // were filled in.
        OperationResult result = run(RECBILL, "audit", bill());
        assertEquals(List.of("核销付款金额存在变动，请重新填写本次核销金额。"), messages(result));
        DynamicObject stale = bill();
        result = run(RECBILL, "audit", stale);
        // The refused audit wrote recomputed amounts into this copy's write-off row: 30 and 20 of
        // the 50 unpaid, with nothing paid. Auditing the same object again then succeeds.
        DynamicObject row = stale.getDynamicObjectCollection("caventry").get(0);
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("ccavamount")));
        assertEquals(0, new BigDecimal("20").compareTo(row.getBigDecimal("ccavrouteamount")));
        assertEquals(0, new BigDecimal("50").compareTo(row.getBigDecimal("cavunpayamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("cavpayamount")));

        assertTrue(run(RECBILL, "audit", stale).isSuccess());
        assertEquals("D", stored(RECBILL, 6401).getString("billstatus"));
    }

    @Test
    void auditNeedsEqualSettlementAndTallyTotalsAndDigitLimit() {
        DynamicObject unequal = bill();
        unequal.getDynamicObjectCollection("settleentry").get(0).set("recamount", 40);
        DynamicObject big = bill();
        // The local-currency sum here is over the digit limit. The write-off rows are cleared on
        // this copy.
        big.set("standardrecamountsum", new BigDecimal("12345678901234.56"));
        big.getDynamicObjectCollection("caventry").clear();
        OperationResult result = run(RECBILL, "audit", unequal, big);
        // The first two messages come from the unequal copy: the per-party total and then the
        // overall total. The digit-limit message follows, from the copy with the large sum.
        assertEquals(List.of("记账明细分录中“被代垫方”（甲公司）的“收款金额”合计不等于结算信息分录中“付款方”（甲公司）的“收款金额”合计，无法提交。",
            "结算信息与记账明细中的收款金额总额不相等，请检查。", "记账合计金额（本位币）、记账明细-收款金额（本位币）超出限制。"), messages(result));
    }
}
