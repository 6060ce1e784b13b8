// Stand-in for the kd.bos host platform: removes the matching rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : QueryServiceHelper.load(entity, filters)) {
            count += MemoryStore.remove(entity, row.getLong("id")) ? 1 : 0;
        }
        return count;
    }
}
