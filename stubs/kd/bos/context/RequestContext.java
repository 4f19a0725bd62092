// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.context;

import kd.bos.stub.DataStore;

/** The session: the user comes from the data file's "session" section (0 when unset). */
public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    private static long session(String key) {
        Object value = DataStore.current().setting("session", key);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getCurrUserId() {
        return session("userId");
    }
}
