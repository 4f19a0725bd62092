// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.servicehelper.devportal;

/** Applications are known by their number alone here, so an application's id is its number. */
public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
