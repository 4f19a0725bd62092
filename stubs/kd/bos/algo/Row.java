// Stand-in for the platform's Row: one row of a DataSet, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.DataStore;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v instanceof Date ? DataStore.formatDate((Date) v) : String.valueOf(v);
    }

    public Long getLong(String field) {
        BigDecimal d = DataStore.decimal(get(field));
        return d == null ? null : d.longValue();
    }

    public Date getDate(String field) {
        Object v = get(field);
        return v instanceof String ? DataStore.parseDate((String) v) : (Date) v;
    }
}
