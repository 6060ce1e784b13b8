// Stand-in for the kd.bos host platform: an entity's type, its typed fields and its operation registrations,
// read from the metadata files; values set on a field are converted to its type as a database column keeps them.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MainEntityType {
    private final String name;
    private final LocaleString displayName;
    final Map<String, String> fields;
    final JSONObject operations;

    MainEntityType(String name, String displayName, Map<String, String> fields, JSONObject operations) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.fields = fields;
        this.operations = operations;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    /** The registration of an operation: type or service, plugins, client; null when none. */
    public JSONObject getOperation(String opKey) {
        return operations.getJSONObject(opKey);
    }

    /** The entity a ref field points to, or null when the field is no ref. */
    public String getRefEntity(String field) {
        String type = fields.get(field);
        return type != null && type.startsWith("ref:") ? type.substring(4) : null;
    }

    public Object convert(String field, Object value) {
        String type = fields.get(field);
        if (type == null) {
            return value;
        }
        if (type.startsWith("ref:") || "long".equals(type)) {
            return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : toLong(value);
        }
        switch (type) {
            case "text":
                return value == null ? "" : String.valueOf(value);
            case "bool":
                return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value))
                    || "true".equals(String.valueOf(value)) ? "1" : "0";
            case "int":
                return (int) toLong(value);
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value).trim();
        try {
            return text.isEmpty() ? null
                : new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
