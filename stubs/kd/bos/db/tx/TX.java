// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.db.tx;

/** A transaction over the stand-in's in-memory store: a rollback puts back the records as they were when it began. */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    /**
     * This stub ignores the name and starts no separate transaction. A rollback of an enclosing
     * handle also undoes what was done here, unlike a real requires-new transaction, which commits
     * on its own.
     */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
