/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.db;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/** A query result held in memory: read once through next(); copy() reads the same rows again. */
public class ListDataSet implements DataSet {
    private final List<Row> rows;
    private int position;

    public ListDataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rows);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(position++);
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
