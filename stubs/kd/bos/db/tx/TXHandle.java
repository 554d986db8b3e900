/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.db.tx;

/** A transaction begun by TX; close() ends it (commits). */
public interface TXHandle extends AutoCloseable {
    /** The transaction is rolled back, not committed, when it ends. */
    void markRollback();

    @Override
    void close();
}
