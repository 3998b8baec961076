// Host stand-in: a filter on records: property path, compare operator and value, joined with
// and/or from left to right. and() and or() change the filter in place and return it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record passes this filter. */
    public boolean test(DynamicObject record) {
        boolean result = compare(record.get(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject record, QFilter... filters) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(record));
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "like":
                return actual != null && like(actual.toString());
            case "is null":
                return actual == null || actual.toString().isEmpty();
            // Only =, !=, in, like and is null are evaluated here: any other operator, such as
            // ">", "<=" or "not in", throws when a record is tested, whereas the platform's
            // QFilter also takes these.
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? List.of() : List.of(value);
    }

    private boolean like(String actual) {
        String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL).matcher(actual).matches();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v instanceof String && !((String) v).isEmpty() ? new BigDecimal((String) v) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
