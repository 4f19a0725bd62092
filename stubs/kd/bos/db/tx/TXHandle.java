// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.db.tx;

import kd.bos.stub.DataStore;

/** Keeps the store's records as they were when the transaction began, and puts them back on close after a rollback. */
public class TXHandle implements AutoCloseable {
    private final String snapshot = DataStore.current().snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.current().restore(snapshot);
        }
    }
}
