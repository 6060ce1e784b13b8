/*
 * Finds the period of the given period type whose begin and end dates both enclose a date, with
 * both bounds inclusive. With the test data, type 2 and 2024-01-15 give period 3, and a date
 * outside every period gives null.
 */
package kd.fi.evp.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间
 */
public class AccountingSysUtil {

    /**
     * @return 该期间类型下包含该日期的期间id，没有时为null
     */
    public static Long getPeriodByDate(Long periodTypeId, Date date) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId);
        filter.and(new QFilter("begindate", "<=", date));
        filter.and(new QFilter("enddate", ">=", date));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", filter.toArray());
        return period == null ? null : period.getLong("id");
    }
}
