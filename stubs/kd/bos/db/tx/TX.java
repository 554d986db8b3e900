/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

/**
 * Transactions on the in-memory database. The outermost handle turns auto-commit off and commits
 * when it is closed (rolls back if a handle was marked for rollback); handles opened inside it join it.
 */
public class TX {
    private static int depth;
    private static boolean rollback;

    private TX() {
    }

    /**
     * Joins a transaction that is already open in this stub, unlike Kingdee's requiresNew, which
     * starts a separate one.
     */
    public static TXHandle requiresNew() {
        Connection c = DB.connection();
        synchronized (TX.class) {
            try {
                if (depth++ == 0) {
                    c.setAutoCommit(false);
                }
            } catch (SQLException e) {
                depth--;
                throw new KDException(e.getMessage(), e);
            }
        }
        return new TXHandle() {
            private boolean closed;

            @Override
            public void markRollback() {
                synchronized (TX.class) {
                    rollback = true;
                }
            }

            @Override
            public void close() {
                synchronized (TX.class) {
                    if (closed) {
                        return;
                    }
                    closed = true;
                    if (--depth == 0) {
                        try {
                            if (rollback) {
                                c.rollback();
                            } else {
                                c.commit();
                            }
                            rollback = false;
                            c.setAutoCommit(true);
                        } catch (SQLException e) {
                            throw new KDException(e.getMessage(), e);
                        }
                    }
                }
            }
        };
    }
}
