/*
 * Stand-in for the host platform's base data service: the filter for the base data an
 * organisation may use, here the records the organisation created.
 */
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, List.of(orgId), false);
    }

    public static QFilter getBaseDataFilter(String entityName, Collection<Long> orgIds, boolean includeDisabled) {
        return new QFilter("createorg", "in", orgIds);
    }
}
