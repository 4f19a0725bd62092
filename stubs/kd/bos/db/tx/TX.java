// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.db.tx;

/** There is no real transaction in the stand-in: the handles are plain, and a rollback undoes nothing. */
public class TX {
    public static TXHandle required() {
        return new TXHandle(null);
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
