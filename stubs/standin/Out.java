// Stand-in host: prints what a user would see, one line per event, and formats values for it.
package standin;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Out {
    public static PrintStream out = System.out;

    /**
     * Events the platform would show on the page appear here only as plain text lines on this
     * stream.
     */
    public static void line(String text) {
        out.println(text);
    }

    /** A value as it is printed: numbers without trailing zeros, dates as yyyy-MM-dd, base data as id. */
    public static String fmt(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObjectCollection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                j.add(fmt(row));
            }
            return j.toString();
        }
        if (v instanceof DynamicObject) {
            StringJoiner j = new StringJoiner(", ", "{", "}");
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                Object x = e.getValue();
                j.add(e.getKey() + "=" + (x instanceof DynamicObject ? fmt(((DynamicObject) x).getPkValue()) : fmt(x)));
            }
            return j.toString();
        }
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(", ", "{", "}");
            new java.util.TreeMap<>((Map<?, ?>) v).forEach((k, x) -> j.add(k + "=" + fmtRef(x)));
            return j.toString();
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            ((Collection<?>) v).forEach(x -> j.add(fmtRef(x)));
            return j.toString();
        }
        if (v.getClass().isArray()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                j.add(fmtRef(java.lang.reflect.Array.get(v, i)));
            }
            return j.toString();
        }
        return v.toString();
    }

    /** Like fmt, but a data entity inside a map or list is shown by its id. */
    public static String fmtRef(Object v) {
        return v instanceof DynamicObject ? fmt(((DynamicObject) v).getPkValue()) : fmt(v);
    }
}
