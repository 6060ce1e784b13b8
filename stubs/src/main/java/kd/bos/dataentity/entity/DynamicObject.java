// Stand-in for the kd.bos host platform: a row of an entity. Values are kept in their field's type; a ref
// field keeps the referenced id ("x_id") and get("x") loads the referenced row; "a.b" walks into it. A row
// without a type (a query's flat row) keeps its values as set.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(MainEntityType type) {
        this.type = type;
        if (type != null) {
            type.getFields().keySet().forEach(field -> values.put(field, type.convert(field, null)));
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        copy.values.putAll(values);
        copy.state.setFromDatabase(state.getFromDatabase());
        return copy;
    }

    public Object get(String name) {
        String ref = type == null ? null : type.getRefEntity(name);
        return ref != null ? MemoryStore.load(ref, values.get(name)) : getStored(name);
    }

    /** The value as stored: a ref gives its id; "a.b" walks into the referenced row. */
    public Object getStored(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getStored(name.substring(dot + 1)) : null;
        }
        return values.get(field(name));
    }

    public void set(String name, Object value) {
        String field = field(name);
        values.put(field, type == null ? value : type.convert(field, value));
    }

    public String getString(String name) {
        Object value = getStored(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return MainEntityType.toLong(getStored(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = getStored(name);
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public Date getDate(String name) {
        return (Date) getStored(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    private String field(String name) {
        if (type != null && name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (type.getRefEntity(base) != null) {
                return base;
            }
        }
        return name;
    }
}
