// Stand-in for the kd.bos host platform: queries on the in-memory store, giving flat rows of the listed fields
// (a ref gives its id, "a.b" walks into the referenced row).
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !load(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject row : load(entity, filters)) {
            DynamicObject flat = new DynamicObject(null);
            for (String field : fields.split(",")) {
                flat.set(field.trim(), row.getStored(field.trim()));
            }
            rows.add(flat);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = query(entity, fields, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(Comparator.comparing(row -> (Comparable) row.getStored(orderBy.trim()),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return new DataSet(rows);
    }

    /** Full copies of the entity's rows that every filter holds for. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        return MemoryStore.rows(entity).stream().filter(row -> QFilter.matchesAll(filters, row))
            .collect(Collectors.toList());
    }
}
