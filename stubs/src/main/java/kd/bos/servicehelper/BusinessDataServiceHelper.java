// Stand-in for the kd.bos host platform: loads full rows from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> rows = QueryServiceHelper.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
