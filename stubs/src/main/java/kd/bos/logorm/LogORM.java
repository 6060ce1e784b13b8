// Stand-in for the kd.bos host platform: the log store, kept in the in-memory store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> rows) {
        rows.forEach(MemoryStore::put);
    }
}
