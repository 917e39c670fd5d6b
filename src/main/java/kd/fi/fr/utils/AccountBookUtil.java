/*
 * Batch lookups of account, cash-flow item and account book settings. Each method runs one query
 * over a set of ids and returns a map keyed by id, or by org_booktype for books. Ids with no
 * matching record are absent from the maps, so callers must handle a missing key.
 */
package kd.fi.fr.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿、科目相关查询
 */
public class AccountBookUtil {

    /**
     * 科目方向控制：1 无控制，2 借方，3 贷方
     */
    public static Map<Long, Integer> getAccountDirection(Set<Long> accountIds) {
        Map<Long, Integer> directions = new HashMap<>(accountIds.size());
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id, directioncontrol",
                new QFilter("id", "in", accountIds).toArray())) {
            directions.put(account.getLong("id"), account.getInt("directioncontrol"));
        }
        return directions;
    }

    /**
     * 科目是否核算外币
     */
    public static Map<Long, Boolean> isSupportOtherCurrency(Set<Long> accountIds) {
        Map<Long, Boolean> supports = new HashMap<>(accountIds.size());
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id, foreigncurrency",
                new QFilter("id", "in", accountIds).toArray())) {
            supports.put(account.getLong("id"), account.getBoolean("foreigncurrency"));
        }
        return supports;
    }

    /**
     * Wraps the id in Set.of, so a null id throws NullPointerException. An unknown account yields
     * false, because a missing map value is not Boolean.TRUE.
     */
    public static boolean isSupportOtherCurrency(Long accountId) {
        return Boolean.TRUE.equals(isSupportOtherCurrency(Set.of(accountId)).get(accountId));
    }

    /**
     * 科目必录核算维度数量
     */
    public static Map<Long, Integer> getAllCheckitementry(Set<Long> accountIds) {
        return countRequiredCheckItems("bd_accountview", accountIds);
    }

    /**
     * 现金流量项目必录核算维度数量
     */
    public static Map<Long, Integer> getAllMaincfItemCheckitementry(Set<Long> maincfItemIds) {
        return countRequiredCheckItems("gl_cashflowitem", maincfItemIds);
    }

    /**
     * The filter keeps only entry rows flagged isrequire, and the query returns one row per such
     * entry, so merge adds 1 per row. An id with three required entries maps to 3. An id with none
     * is left out of the map rather than mapped to 0.
     */
    private static Map<Long, Integer> countRequiredCheckItems(String entityName, Set<Long> ids) {
        Map<Long, Integer> counts = new HashMap<>(ids.size());
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("checkitementry.isrequire", "=", true));
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id, checkitementry.id", filter.toArray())) {
            counts.merge(row.getLong("id"), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * 核算组织+账簿类型的会计期间类型（bookInfo）与账簿启用期间开始日期（dateInfo），key：核算组织_账簿类型
     */
    public static Map<String, Map<String, Object>> getAllPeriodWithBook(Set<Long> orgIds, Set<Long> bookTypeIds) {
        Map<String, Object> bookInfo = new HashMap<>(orgIds.size());
        Map<String, Object> dateInfo = new HashMap<>(orgIds.size());
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("booktype", "in", bookTypeIds));
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook",
                "org, booktype, periodtype, startperiod.begindate begindate", filter.toArray())) {
            // Joins the org and book type ids, e.g. 91 and 5 give "91_5"; callers must build the
            // same key to read either inner map.
            String key = book.getLong("org") + "_" + book.getLong("booktype");
            bookInfo.put(key, book.getLong("periodtype"));
            // A book whose start period has no begin date gets a bookInfo entry but no dateInfo
            // entry, so the two maps can hold different keys.
            if (book.getDate("begindate") != null) {
                dateInfo.put(key, book.getDate("begindate"));
            }
        }
        Map<String, Map<String, Object>> result = new HashMap<>(2);
        result.put("bookInfo", bookInfo);
        result.put("dateInfo", dateInfo);
        return result;
    }

    /**
     * 科目的计量单位
     */
    public static Long getUnitIdBasedAccountSubject(DynamicObject account) {
        return account == null ? null : account.getLong("measureunit_id");
    }

    /**
     * 单据是否已生成凭证
     */
    public static boolean isGenerateVoucher(Object billPkId) {
        // True as soon as any tracker row names this bill as its source; GenVoucherUtil writes
        // such a row for each voucher it saves.
        return QueryServiceHelper.exists("ai_daptracker", new QFilter("sourcebillid", "=", billPkId).toArray());
    }
}
