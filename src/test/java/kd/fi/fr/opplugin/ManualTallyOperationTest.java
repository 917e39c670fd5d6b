/*
 * Runs save, submit, audit, genvoucher and importverify on manual tally bills and templates from
 * manualtally.json. Each rule is checked by the exact message it produces and by what the
 * operation stores. Most cases submit an in-memory altered copy of bill 9001.
 */
package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ManualTallyOperationTest extends OperationTestBase {

    private static final String BILL = "fr_manualtallybill";
    private static final String TPL = "fr_manualtallytpl";

    @BeforeEach
    void data() throws Exception {
        load("manualtally.json");
    }

    /**
     * Returns bill 9001 with its tally rows changed by the callback. The change is not saved here;
     * the copy is only handed to the operation under test.
     */
    private DynamicObject edited(Consumer<DynamicObjectCollection> change) {
        DynamicObject bill = stored(BILL, 9001);
        change.accept(bill.getDynamicObjectCollection("tallyentryentity"));
        return bill;
    }

    @Test
    void saveNeedsBillNumber() {
        DynamicObject unnumbered = stored(BILL, 9001);
        unnumbered.set("billno", "");
        // Only 9001 succeeds, and the empty billno's message must end with "\n\r" exactly.
        OperationResult result = run(BILL, "save", stored(BILL, 9001), unnumbered);
        assertEquals(List.of(9001L), result.getSuccessPkIds());
        assertEquals(List.of("单据编号不允许为空，请联系管理员检查编码规则。\n\r"), messages(result));
    }

    @Test
    void submitRemapsAccountVersionAndKeepsCheckItems() {
        OperationResult result = run(BILL, "submit", 9001L);
        assertTrue(result.isSuccess(), text(result));
        DynamicObject row = stored(BILL, 9001).getDynamicObjectCollection("tallyentryentity").get(0);
        // Submit moves the row to account 983 and keeps the check item's isrequire flag and
        // txtval.
        assertEquals(983L, row.getLong("account_id"));
        DynamicObject item = row.getDynamicObjectCollection("asstactentry").get(0);
        assertTrue(item.getBoolean("isrequire"));
        assertEquals("项目A", item.getString("txtval"));
    }

    @Test
    void submitRules() {
        DynamicObject wrongPeriod = stored(BILL, 9001);
        wrongPeriod.set("period", 961);
        // One bill per rule, in the order of the expected messages: 9002 is unbalanced, 9003 is
        // imported but unverified, a required check item is blank, and a row has zero amounts.
        // Then row 0 credits debit-only account 6602, row 1 has 3 × 3 = 9 against oriamount 10,
        // the price is negative, and period 961 does not contain the book date.
        DynamicObject[] bills = {
            stored(BILL, 9002),
            stored(BILL, 9003),
            edited(rows -> rows.get(0).getDynamicObjectCollection("asstactentry").get(0).set("txtval", " ")),
            edited(rows -> {
                rows.get(0).set("standardamount", 0);
                rows.get(0).set("loanstanamount", 0);
            }),
            edited(rows -> {
                rows.get(0).set("standardamount", 0);
                rows.get(0).set("loanstanamount", 100);
                rows.get(1).set("standardamount", 100);
                rows.get(1).set("loanstanamount", 0);
            }),
            edited(rows -> {
                rows.get(1).set("account", 985);
                rows.get(1).set("baseprice", 3);
                rows.get(1).set("quantities", 3);
                rows.get(1).set("oriamount", 10);
            }),
            edited(rows -> rows.get(1).set("price", -1)),
            wrongPeriod,
        };
        OperationResult result = run(BILL, "submit", bills);
        assertEquals(List.of("借/贷金额合计不相等，请核查。",
            "单据为导入数据，请先执行导入校验。",
            "记账明细第1行，核算维度存在未填写必录项，请检查。",
            "记账明细第1行，请填写借贷金额。",
            "记账明细第1行，科目“6602”：方向控制为“借方”。",
            "第2行单价*数量与实际发生额不符。",
            "单价应该大于0。",
            "选定的记账日期不在记账期间范围内，请重新选择。"), messages(result));
        assertFalse(result.isSuccess());

        // Turns on accheck for account 981, then submits a bill with an expiredate on every row
        // and no bizdate, which must pass.
        DynamicObject cash = stored("bd_accountview", 981);
        cash.set("accheck", true);
        SaveServiceHelper.save(new DynamicObject[] {cash});
        DynamicObject undatedWithDueDates = edited(rows -> rows.forEach(row -> row.set("expiredate", new Date())));
        undatedWithDueDates.set("bizdate", null);
        assertTrue(run(BILL, "submit", undatedWithDueDates).isSuccess());
    }

    private static void saveParam(String appId, String key, String value) {
        DynamicObject param = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_appparam"));
        param.set("appid", appId);
        param.set("org", 91);
        param.set("paramkey", key);
        param.set("paramvalue", value);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    @Test
    void submitSkipsQuantityCheckWhenTheOrganisationSaysSo() {
        // Registers app "fr" and sets ignoreqpaconsistent to "true" for org 91. BaseDataHelper
        // returns that as Boolean true, so the price-times-quantity change that fails in
        // submitRules now submits.
        DynamicObject app = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_devportal_bizapp"));
        app.set("number", "fr");
        app.set("appid", "fr-app");
        SaveServiceHelper.save(new DynamicObject[] {app});
        saveParam("fr-app", "ignoreqpaconsistent", "true");
        DynamicObject bill = edited(rows -> {
            rows.get(1).set("account", 985);
            rows.get(1).set("baseprice", 3);
            rows.get(1).set("quantities", 3);
        });
        OperationResult result = run(BILL, "submit", bill);
        assertTrue(result.isSuccess(), text(result));
    }

    @Test
    void submitCashFlowRules() {
        // With checkmaincf on, 9001 without a main-table item fails. The copy that assigns 60 to
        // item 975 leaves 100 − 60 = 40 unassigned and also fails. Raising maincfamount to 100
        // lets it pass.
        saveParam("83bfebc8000017ac", "checkmaincf", "1");
        DynamicObject partly = edited(rows -> {
            rows.get(0).set("maincfitem", 975);
            rows.get(0).set("maincfamount", 60);
        });
        OperationResult result = run(BILL, "submit", stored(BILL, 9001), partly);
        assertEquals(List.of("主表项目未指定。", "现金流量科目的金额未全部指定现金流量项目，未指定金额为“40”。"), messages(result));

        partly.getDynamicObjectCollection("tallyentryentity").get(0).set("maincfamount", 100);
        assertTrue(run(BILL, "submit", partly).isSuccess());
    }

    @Test
    void submitNeedsAccountTableOfTheBook() {
        DynamicObject bill = stored(BILL, 9001);
        // Switching to org 90 makes submit throw instead of returning a failed result.
        bill.set("tallycompany", 90);
        KDBizException error = assertThrows(KDBizException.class, () -> run(BILL, "submit", bill));
        assertEquals("请先在会计账簿配置科目表。", error.getMessage());
    }

    @Test
    void auditPassesAndSaves() {
        run(BILL, "submit", 9001L);
        OperationResult result = run(BILL, "audit", 9001L);
        assertTrue(result.isSuccess(), text(result));
        assertEquals("D", stored(BILL, 9001).getString("billstatus"));
    }

    @Test
    void genVoucherOncePerPassedBill() {
        // Genvoucher refuses the bill until it is audited, then sets isgenvoucher to "1" and
        // writes a tracker row, and a second call is refused. With the ismanualtallybill option
        // set, 9002 also succeeds.
        OperationResult draft = run(BILL, "genvoucher", 9001L);
        assertEquals(List.of("只有“审核通过”状态的单据才能生成凭证。"), messages(draft));

        run(BILL, "audit", 9001L);
        OperationResult result = run(BILL, "genvoucher", 9001L);
        assertTrue(result.isSuccess(), text(result));
        assertEquals("1", stored(BILL, 9001).getString("isgenvoucher"));
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher",
            "id, period, entries.account, entries.debitlocal, entries.creditlocal", null);
        // The query selects entry fields, so it returns one row per voucher entry: two rows for
        // 9001's two tally rows, the second crediting 100.
        assertEquals(2, vouchers.size());
        assertEquals(962L, vouchers.get(0).getLong("period"));
        assertEquals(0, vouchers.get(1).getBigDecimal("entries.creditlocal").compareTo(new BigDecimal(100)));
        assertTrue(QueryServiceHelper.exists("ai_daptracker", new QFilter("voucherid", "=", vouchers.get(0).getLong("id")).toArray()));
        assertEquals(List.of("单据已生成凭证。"), messages(run(BILL, "genvoucher", 9001L)));

        OperateOption fromSsc = OperateOption.create();
        fromSsc.setVariableValue("ismanualtallybill", "true");
        assertTrue(run(BILL, "genvoucher", fromSsc, 9002L).isSuccess());
    }

    @Test
    void importVerifyMarksBalancedImportedBills() {
        // 9002 is saved as imported and unverified so that the balance check runs on it. 9001 is
        // refused as not imported and 9002 fails as unbalanced. Only 9003 gets "Y" and can then
        // submit.
        DynamicObject unbalanced = stored(BILL, 9002);
        unbalanced.set("importtag", true);
        unbalanced.set("verifytag", "N");
        SaveServiceHelper.save(new DynamicObject[] {unbalanced});
        OperationResult result = run(BILL, "importverify", 9001L, 9002L, 9003L);
        assertEquals(List.of(9003L), result.getSuccessPkIds());
        assertEquals(List.of("该单据非导入单据或该单据已完成导入校验。",
            "导入校验完成：通过1张，未通过1张。借贷不平衡或无记账明细的单据：SG-9002"), messages(result));
        assertEquals("Y", stored(BILL, 9003).getString("verifytag"));
        assertEquals("N", stored(BILL, 9002).getString("verifytag"));
        assertTrue(run(BILL, "submit", 9003L).isSuccess());
    }

    @Test
    void templateSubmitChecksPriceQuantityAndBusinessDate() {
        // Template copies: one has a negative baseprice, and one uses account 985 with 3 × 4 = 12
        // against oriamount 10. Stored 9102 fails on a business date later than its book date.
        // Only the unchanged 9101 passes and reaches "B".
        DynamicObject negative = stored(TPL, 9101);
        negative.getDynamicObjectCollection("tallyentryentity").get(0).set("price", 5);
        negative.getDynamicObjectCollection("tallyentryentity").get(0).set("baseprice", -1);
        DynamicObject quantity = stored(TPL, 9101);
        quantity.set("currency", 92);
        DynamicObject row = quantity.getDynamicObjectCollection("tallyentryentity").get(0);
        row.set("account", 985);
        row.set("baseprice", 3);
        row.set("quantities", 4);
        row.set("oriamount", 10);
        OperationResult result = run(TPL, "submit", negative, quantity, stored(TPL, 9101), stored(TPL, 9102));
        assertEquals(List.of(9101L), result.getSuccessPkIds());
        assertEquals(List.of("单价应该大于0。", "第1行单价*数量与实际发生额不符。", "业务日期不能晚于记账日期。"), messages(result));
        assertEquals("B", stored(TPL, 9101).getString("billstatus"));
    }

    @Test
    void templateImportVerify() {
        // 9101 passes and gets verifytag "Y", while 9102 is refused and keeps "N".
        OperationResult result = run(TPL, "importverify", 9101L, 9102L);
        assertEquals(List.of(9101L), result.getSuccessPkIds());
        assertEquals("Y", stored(TPL, 9101).getString("verifytag"));
        assertEquals("N", stored(TPL, 9102).getString("verifytag"));
    }
}
