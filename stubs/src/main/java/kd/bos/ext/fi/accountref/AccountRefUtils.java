/*
 * Stand-in for the host platform's account reference helper: the account table of the
 * organisation's account book of that book type (gl_accountbook), 0 when there is none.
 */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {

    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId));
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "accounttable", filter.toArray());
        return books.isEmpty() ? 0L : books.get(0).getLong("accounttable");
    }
}
