// Stand-in for the platform's DataSet: rows read once, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(pos++));
    }

    /** An independent data set of the rows not yet read. */
    public DataSet copy() {
        return new DataSet(meta, rows.subList(pos, rows.size()));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /**
     * close does nothing in this stub, whereas the platform's DataSet releases the resources held
     * for its rows when closed.
     */
    @Override
    public void close() {
    }
}
