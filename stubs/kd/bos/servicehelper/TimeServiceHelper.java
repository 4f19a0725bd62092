// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
