// Stand-in for the platform's QFilter: a condition on a (dotted) property, joined with and/or to nested filters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    /** Joined filters, in order: each is {"and"|"or", QFilter}, the filter counting as one parenthesised group. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Joins in place and returns this. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    /** Stand-in only: whether the record meets the filter, read left to right. A path through an entry holds when any row matches. */
    public boolean test(DynamicObject obj) {
        boolean ok = false;
        for (Object v : DataStore.values(obj, property)) {
            ok |= matches(v);
        }
        for (Object[] n : nests) {
            ok = "and".equals(n[0]) ? ok && ((QFilter) n[1]).test(obj) : ok || ((QFilter) n[1]).test(obj);
        }
        return ok;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
                return !same(v, value);
            case "in":
                return in(v);
            default:
                // Any other operator throws in this stub, while the platform's QFilter also
                // accepts comparisons and pattern operators such as like.
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> all = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object a : all) {
            if (same(v, a)) {
                return true;
            }
        }
        return false;
    }

    /** Values compare as stored: an empty field as 0, "" or false; numbers and numeric text by value; references by pk. */
    private static boolean same(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null) {
            a = b instanceof Number ? 0L : b instanceof Boolean ? false : b == null ? null : "";
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        java.math.BigDecimal x = a instanceof Date ? null : DataStore.decimal(a);
        java.math.BigDecimal y = b instanceof Date ? null : DataStore.decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return text(a).equals(text(b));
    }

    private static boolean bool(Object v) {
        java.math.BigDecimal d = DataStore.decimal(v);
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v)) || (d != null && d.signum() != 0);
    }

    private static String text(Object v) {
        return v instanceof Date ? DataStore.formatDate((Date) v) : String.valueOf(v);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return s.toString();
    }
}
