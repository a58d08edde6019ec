// Stand-in host: evaluates QFilters against data entities (dotted paths, YEAR(field), loose comparison).
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;

/**
 * Decides whether a data entity passes an array of QFilters: every non-null filter must hold, and
 * each filter's nested filters are folded in left to right with and/or, without precedence. A
 * property is a dotted path that fans out over entry collections, so a filter holds when any
 * reached value matches, and YEAR(path) compares the year of a Date. Values compare loosely: base
 * data by pk, booleans by true or "1", numbers of any Java type numerically, and null equals an
 * empty text or zero.
 */
public class Filters {
    public static boolean test(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(obj, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(DynamicObject obj, QFilter f) {
        boolean result = one(obj, f);
        for (Object[] n : f.getNests()) {
            boolean next = test(obj, (QFilter) n[1]);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean one(DynamicObject obj, QFilter f) {
        String prop = f.getProperty();
        boolean year = prop.startsWith("YEAR(") && prop.endsWith(")");
        if (year) {
            prop = prop.substring(5, prop.length() - 1);
        }
        for (Object v : values(obj, prop)) {
            if (year && v instanceof Date) {
                Calendar c = Calendar.getInstance();
                c.setTime((Date) v);
                v = c.get(Calendar.YEAR);
            }
            if (cp(v, f.getCP().trim().toLowerCase(), f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean cp(Object v, String cp, Object expected) {
        switch (cp) {
            case "=":
                return compare(v, expected) == 0;
            case "!=":
            case "<>":
                return compare(v, expected) != 0;
            case "<":
                return compare(v, expected) < 0;
            case ">":
                return compare(v, expected) > 0;
            case "<=":
                return compare(v, expected) <= 0;
            case ">=":
                return compare(v, expected) >= 0;
            case "in":
                return items(expected).stream().anyMatch(e -> compare(v, e) == 0);
            default:
                // Only the plain comparison operators and "in" are evaluated; any other compare
                // type, such as like, throws here instead of being applied as the platform's query
                // would apply it.
                throw new IllegalArgumentException("compare type not served by the stand-in: " + cp);
        }
    }

    private static List<Object> items(Object expected) {
        List<Object> items = new ArrayList<>();
        if (expected instanceof Collection) {
            items.addAll((Collection<?>) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                items.add(Array.get(expected, i));
            }
        } else {
            items.add(expected);
        }
        return items;
    }

    /** The values a dotted path gives (entries give one value per row). */
    static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object cur, String[] parts, int i, List<Object> out) {
        if (cur instanceof Collection) {
            for (Object o : (Collection<?>) cur) {
                collect(o, parts, i, out);
            }
            return;
        }
        if (i == parts.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        Object next = o.get(parts[i]);
        if (next == null && parts[i].endsWith("_id")) {
            next = o.get(parts[i].substring(0, parts[i].length() - 3));
            next = next instanceof DynamicObject ? ((DynamicObject) next).getPkValue() : next;
        }
        collect(next, parts, i + 1, out);
    }

    /** The first value of a path (null when none). */
    public static Object path(Object obj, String path) {
        List<Object> v = values(obj, path);
        return v.isEmpty() ? null : v.get(0);
    }

    static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Enum) {
            try {
                return v.getClass().getMethod("getValue").invoke(v);
            } catch (ReflectiveOperationException e) {
                return ((Enum<?>) v).name();
            }
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            // an empty base data field matches 0, an empty text matches ""
            Object other = a == null ? b : a;
            boolean empty = "".equals(other) || (number(other) != null && number(other).signum() == 0);
            return empty ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        // ids compare as numbers whatever their Java type; two texts compare as texts
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v != null && (Boolean.TRUE.equals(v) || "1".equals(v.toString()) || "true".equals(v.toString()));
    }
}
