/*
 * Reads this application's parameters for one organisation, looking up the app id by number "fr"
 * on every call. The text values "true" and "false" come back as Boolean, and any other value is
 * returned unchanged.
 */
package kd.fi.fr.utils;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 基础资料、参数查询
 */
public class BaseDataHelper {

    private static final String APP_NUMBER = "fr";

    /**
     * 本应用在该组织下的参数，布尔参数以 Boolean 返回
     */
    public static Object getFrParam(String key, long orgId) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(
            new AppParam(GenVoucherUtil.getCurrentAppId(APP_NUMBER), orgId), key);
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        return value;
    }
}
