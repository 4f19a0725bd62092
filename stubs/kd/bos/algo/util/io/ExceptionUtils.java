// Stand-in for the platform's ExceptionUtils: an exception with its stack trace as text.
package kd.bos.algo.util.io;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static String stringifyException(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
