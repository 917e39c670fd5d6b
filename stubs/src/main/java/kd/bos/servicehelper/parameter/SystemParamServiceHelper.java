/*
 * Stand-in for the host platform's parameter service: application parameters are rows of the
 * stand-in entity bos_appparam (application id, organisation, key, value); whether stack traces
 * are shown is the system property kd.showStackTrace.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and(new QFilter("org", "=", param.getOrgId()))
            .and(new QFilter("paramkey", "=", key));
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_appparam", "paramvalue", filter.toArray());
        return rows.isEmpty() ? null : rows.get(0).getString("paramvalue");
    }

    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("kd.showStackTrace");
    }
}
