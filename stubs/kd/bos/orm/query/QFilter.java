// Stand-in for the form platform (host): a query condition, evaluated in memory over records and their entry rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private List<Nest> nests = new ArrayList<>();

    /** One joined condition: its operator (and / or) and the filter. */
    public static class Nest implements Serializable {
        private String op;
        private QFilter filter;

        public Nest() {
        }

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public void setFilter(QFilter filter) {
            this.filter = filter;
        }
    }

    public QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Nest("and", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Nest("or", other));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** All property paths this filter names, nested ones included. */
    public List<String> collectProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Nest nest : nests) {
            props.addAll(nest.filter.collectProperties());
        }
        return props;
    }

    /** Evaluates the filter; the resolver gives the value of a property path on the current (joined) row. */
    public boolean test(java.util.function.Function<String, Object> resolver) {
        // This stub evaluates the filter in memory against one joined row, while the platform
        // turns a filter into SQL.
        boolean result = compare(resolver.apply(property));
        for (Nest nest : nests) {
            boolean next = nest.filter.test(resolver);
            result = "and".equals(nest.op) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                // The pattern becomes a Java regex (% to .*, _ to .), so any other regex
                // characters in it keep their regex meaning, unlike in SQL LIKE.
                return actual != null && String.valueOf(actual).matches(String.valueOf(value).replace("%", ".*").replace("_", "."));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = order(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : "<=".equals(cp) && c <= 0;
        }
    }

    private Collection<?> values() {
        return value instanceof Collection ? (Collection<?>) value : value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b) || Long.valueOf(0).equals(a) && b == null;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    /** This filter without its and-joined parts, followed by those parts (or-joined parts stay in the first). */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        QFilter first = new QFilter(property, cp, value);
        parts.add(first);
        for (Nest nest : nests) {
            if ("and".equals(nest.op)) {
                parts.add(nest.filter);
            } else {
                first.nests.add(nest);
            }
        }
        return parts.toArray(new QFilter[0]);
    }

    public List<Nest> getNests() {
        return nests;
    }

    public void setNests(List<Nest> nests) {
        this.nests = nests;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setCP(String cp) {
        this.cp = cp;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
