// Stand-in for the kd.bos host platform: the database, one in-memory store per JVM (entity -> rows by id, in
// insertion order). Rows go in and come out as copies.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MemoryStore {
    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    private static synchronized Map<Long, DynamicObject> table(String entity) {
        EntityMetadataCache.getDataEntityType(entity);
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Copies of the entity's stored rows. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        table(entity).values().forEach(row -> rows.add(row.copy()));
        return rows;
    }

    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject row = table(entity).get(MainEntityType.toLong(id));
        return row == null ? null : row.copy();
    }

    /** Stores a copy of the row, giving it a new id when it has none, and marks the row from the database. */
    public static synchronized void put(DynamicObject row) {
        if (row.getLong("id") == 0) {
            row.set("id", newId());
        }
        row.getDataEntityState().setFromDatabase(true);
        table(row.getDataEntityType().getName()).put(row.getLong("id"), row.copy());
    }

    public static synchronized boolean remove(String entity, long id) {
        return table(entity).remove(id) != null;
    }

    public static synchronized long newId() {
        long id = NEXT_ID.getAndIncrement();
        for (Map<Long, DynamicObject> table : tables.values()) {
            if (table.containsKey(id)) {
                return newId();
            }
        }
        return id;
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, table) -> {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((id, row) -> rows.put(id, row.copy()));
            copy.put(name, rows);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
