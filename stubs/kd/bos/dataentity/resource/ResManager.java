// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.dataentity.resource;

/** Resource texts: there are no translations here, so the default text is the text. */
public class ResManager {
    /**
     * This stub ignores resId and project, and the default text is always returned. The platform
     * looks the text up by them for the current language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
