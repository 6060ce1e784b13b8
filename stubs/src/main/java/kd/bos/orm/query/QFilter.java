// Stand-in for the kd.bos host platform: a query filter on a row's stored values. "=", "!=" and "in" compare
// the values' text; ">=" and "<=" compare dates and numbers; filters joined by and() must all hold.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean matches(DynamicObject row) {
        Object stored = row.getStored(field);
        String text = stored == null ? null : String.valueOf(stored);
        boolean hold;
        switch (cp) {
            case "=":
                hold = String.valueOf(value).equals(text);
                break;
            case "!=":
                hold = !String.valueOf(value).equals(text);
                break;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                hold = values.stream().anyMatch(v -> String.valueOf(v).equals(text));
                break;
            case ">=":
                hold = stored != null && value != null && compare(stored, value) >= 0;
                break;
            case "<=":
                hold = stored != null && value != null && compare(stored, value) <= 0;
                break;
            default:
                // This stub handles only "=", "!=", "in", ">=" and "<=", and any other operator
                // throws here. The platform's QFilter also takes other compare operators, such as
                // like.
                throw new IllegalArgumentException("compare op not known: " + cp);
        }
        return hold && ands.stream().allMatch(f -> f.matches(row));
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(row));
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
    }
}
