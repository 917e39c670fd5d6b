/*
 * Exercises the tally application bill's save, submit and audit on bills 8001 and 8002 from
 * tallyapply.json. The tests cover the sign rule for rows that reverse an earlier tax provision
 * bill, the required date, exchange-rate and currency fields, and the rule that the unoffset
 * amount equals the tally amount. Several copies are run in one call so that their messages come
 * back in the order the copies were passed.
 */
package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class TallyApplyOperationTest extends OperationTestBase {

    private static final String TALLY = "ssc_tallyapplybill";

    @BeforeEach
    void data() throws Exception {
        load("tallyapply.json");
    }

    @Test
    void saveChecksReversalSignsAndBillNumber() {
        DynamicObject unnumbered = stored(TALLY, 8001);
        unnumbered.set("billno", "");
        // 8002 is refused for its second row's sign and the copy for its blank number, so only
        // 8001 is saved.
        OperationResult result = run(TALLY, "save", stored(TALLY, 8002), unnumbered, stored(TALLY, 8001));
        assertEquals(List.of("第2行，原税金计提报账单记账金额为负，冲销金额不允许为负。",
            "单据编号不允许为空，请联系管理员检查编码规则。"), messages(result));
        assertEquals(List.of(8001L), result.getSuccessPkIds());
    }

    @Test
    void submitCopiesTallyToUnoffsetForReversalMarkOne() {
        OperationResult result = run(TALLY, "submit", 8001L);
        assertTrue(result.isSuccess(), text(result));
        DynamicObject bill = stored(TALLY, 8001);
        assertEquals("B", bill.getString("billstatus"));
        for (DynamicObject row : bill.getDynamicObjectCollection("tallyentryentity")) {
            // After submit, each row's unoffset amount equals its tally amount.
            assertEquals(0, row.getBigDecimal("tallyamount").compareTo(row.getBigDecimal("unoffsetamount")));
        }
    }

    @Test
    void submitChecks() {
        DynamicObject noDate = stored(TALLY, 8001);
        noDate.set("tallydate", null);
        DynamicObject late = stored(TALLY, 8001);
        late.getDynamicObjectCollection("tallyentryentity").get(0).set("businessdate", "2026-12-11");
        DynamicObject foreign = stored(TALLY, 8001);
        // A foreign-currency copy whose first row has a currency set then needs that row's
        // exchange-rate table.
        foreign.set("iscurrency", true);
        foreign.getDynamicObjectCollection("tallyentryentity").get(0).set("entrycurrency", 82);
        OperationResult result = run(TALLY, "submit", noDate, late, foreign, stored(TALLY, 8002));
        // Bill 8002 gives two messages: one for the missing currency on row 2 and one for the sign
        // rule.
        assertEquals(List.of("请填写“记账日期”。", "业务日期不能晚于记账日期。", "请填写“记账明细”第1行：“汇率表”。",
            "请填写“记账明细”第2行：“币种”。", "第2行，原税金计提报账单记账金额为负，冲销金额不允许为负。"), messages(result));
    }

    @Test
    void auditRefusesPartlyOffsetReversal() {
        // Submit comes first, and audit then moves the stored bill to D.
        run(TALLY, "submit", 8001L);
        assertTrue(run(TALLY, "audit", 8001L).isSuccess());
        assertEquals("D", stored(TALLY, 8001).getString("billstatus"));

        DynamicObject partly = stored(TALLY, 8001);
        // An unoffset amount of 20 on row 2 no longer matches that row's tally amount, so audit
        // refuses and names the bill by its number.
        partly.getDynamicObjectCollection("tallyentryentity").get(1).set("unoffsetamount", new BigDecimal("20"));
        OperationResult result = run(TALLY, "audit", partly);
        assertEquals(List.of("单据编号为JT-8001的单据，“记账金额”与“未冲销金额”不相等，不允许审核通过。"), messages(result));
    }
}
