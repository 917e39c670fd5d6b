package kd.fi.fr.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 导入数据校验：有记账明细且借方合计等于贷方合计的单据校验通过，标记为已校验（Y）
 */
public class ImportVerifyUtil {

    /**
     * Sums each bill's tally rows and compares the totals with compareTo, so 100.00 and 100 count
     * as equal. A bill passes only when it has rows and the totals match. A passing bill gets
     * verifytag "Y" on the object passed in, and nothing is saved here.
     */
    public static Map<String, Object> importDataVerify(DynamicObject[] bills) {
        List<Long> failList = new ArrayList<>(bills.length);
        List<String> failBillnos = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("tallyentryentity");
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                debit = debit.add(row.getBigDecimal("standardamount"));
                credit = credit.add(row.getBigDecimal("loanstanamount"));
            }
            if (rows.isEmpty() || debit.compareTo(credit) != 0) {
                failList.add(bill.getLong("id"));
                failBillnos.add(bill.getString("billno"));
            } else {
                bill.set("verifytag", "Y");
            }
        }
        // The pass count is the number of bills minus the failures: three bills with one failure
        // read "通过2张，未通过1张".
        String opMsg = String.format(ResManager.loadKDString("导入校验完成：通过%1$s张，未通过%2$s张。", "ImportVerifyUtil_0",
            "fi-fr-opplugin"), bills.length - failList.size(), failList.size());
        // The failed bill numbers, joined with commas, are appended only when at least one bill
        // failed.
        if (!failBillnos.isEmpty()) {
            opMsg += String.format(ResManager.loadKDString("借贷不平衡或无记账明细的单据：%s", "ImportVerifyUtil_1",
                "fi-fr-opplugin"), String.join(",", failBillnos));
        }
        // Callers read failList (the ids of failed bills) and opMsg from this map.
        Map<String, Object> result = new HashMap<>(2);
        result.put("failList", failList);
        result.put("opMsg", opMsg);
        return result;
    }
}
