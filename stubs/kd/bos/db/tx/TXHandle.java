// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.db.tx;

/** There is no real transaction in the stand-in: a handle only records whether a rollback was asked for. */
public class TXHandle implements AutoCloseable {
    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
