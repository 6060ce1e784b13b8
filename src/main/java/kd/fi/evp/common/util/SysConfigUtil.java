/*
 * Reads one setting's value from evp_sysconfig by its number, returning null when no row has that
 * number.
 */
package kd.fi.evp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数设置读取
 */
public class SysConfigUtil {

    /**
     * @param key 参数编码
     * @return 该编码的参数值，没有该参数时为null
     */
    public static String getString(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("evp_sysconfig", "value",
            new QFilter("number", "=", key).toArray());
        return config == null ? null : config.getString("value");
    }
}
