// Stand-in for the platform's QCP: the compare operators of a QFilter.
package kd.bos.orm.query;

public final class QCP {
    /**
     * Only these three operators exist in this stub; the platform's QCP defines many more.
     */
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";

    private QCP() {
    }
}
