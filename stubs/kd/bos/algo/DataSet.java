/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.algo;

import java.util.Iterator;

/**
 * The result of a raw SQL query, read once from start to end; copy() gives a fresh reading of the
 * same rows.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet copy();

    boolean isEmpty();

    @Override
    void close();
}
