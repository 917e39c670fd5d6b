/*
 * Finds the accounting periods of one period type that contain a given date.
 */
package kd.fi.fr.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间查询
 */
public class PeriodUtil {

    /**
     * 期间类型下包含该日期、且不早于账簿启用日期的会计期间
     */
    public static DynamicObject[] getPeriodByDate(Date date, Date beginDate, String selectFields, Long periodTypeId) {
        // A period matches when begindate <= date <= enddate and it does not end before the book's
        // start date. So for a book that starts mid-year, a date in an earlier period finds
        // nothing.
        QFilter filter = new QFilter("periodtype", "=", periodTypeId)
            .and(new QFilter("begindate", "<=", date))
            .and(new QFilter("enddate", ">=", date))
            .and(new QFilter("enddate", ">=", beginDate));
        return BusinessDataServiceHelper.load("bd_period", selectFields, filter.toArray());
    }
}
