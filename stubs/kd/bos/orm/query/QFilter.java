/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Ref;
import kd.bos.stub.Values;

/**
 * A filter evaluated in memory. Property paths go through references and entries (an entry path
 * matches when any row matches); and/or add to the filter itself and are applied in order.
 */
public class QFilter {
    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<)\\s*(\\S+)\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean valueIsProperty;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean valueIsProperty) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.valueIsProperty = valueIsProperty;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** Reads a simple expression: one field compared with another field or a literal. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String rhs = m.group(3);
        if (rhs.matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(m.group(1), m.group(2), rhs, false);
        }
        if (rhs.startsWith("'") && rhs.endsWith("'")) {
            return new QFilter(m.group(1), m.group(2), rhs.substring(1, rhs.length() - 1), false);
        }
        // Only one comparison is read, and only the first parameter fills a "?" here, while the
        // platform's QFilter.of binds each "?" to the next parameter in turn.
        if ("?".equals(rhs) && params.length > 0) {
            return new QFilter(m.group(1), m.group(2), params[0], false);
        }
        return new QFilter(m.group(1), m.group(2), rhs, true);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object passes this filter and those joined to it. */
    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            result = (Boolean) nest[0] ? result && f.test(obj) : result || f.test(obj);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> left = values(obj, property);
        if ("is null".equals(cp)) {
            return left.isEmpty() || left.stream().anyMatch(QFilter::isNull);
        }
        if ("is not null".equals(cp)) {
            return left.stream().anyMatch(v -> !isNull(v));
        }
        List<Object> right = new ArrayList<>();
        if (valueIsProperty) {
            right.addAll(values(obj, (String) value));
        } else {
            right.add(value);
        }
        for (Object l : left) {
            for (Object r : right) {
                if (compare(l, r)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isNull(Object v) {
        return v == null || "".equals(v) || ((v instanceof DynamicObject || v instanceof Ref) && Values.toLong(v) == 0L);
    }

    private boolean compare(Object l, Object r) {
        switch (cp) {
            case "=":
                return Values.same(l, r);
            case "!=":
            case "<>":
                return !Values.same(l, r);
            case "in":
                return items(r).stream().anyMatch(x -> Values.same(l, x));
            case "not in":
                return items(r).stream().noneMatch(x -> Values.same(l, x));
            case "like":
                return Values.toStr(l).matches(Values.toStr(r).replace("%", ".*").replace("_", "."));
            default:
                Integer c = Values.compare(l, r);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unsupported compare: " + cp);
                }
        }
    }

    private static List<Object> items(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    /** The first value a property path reaches, or null. */
    public static Object value(DynamicObject obj, String path) {
        List<Object> vs = values(obj, path);
        return vs.isEmpty() ? null : vs.get(0);
    }

    /** The values a property path reaches: several when it goes through an entry. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        for (String seg : path.trim().split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                Object v = d.get(seg);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " +" + nests.size());
    }
}
