// Stand-in for the platform's QueryServiceHelper: flat query rows from the data store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class QueryServiceHelper {
    /** One plain row per record (per entry row when an entry field is selected), its values named by alias or select text. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[][] sel = DataStore.parseSelect(selectFields);
        DynamicObjectCollection rows = new DynamicObjectCollection(DataStore.type(entityName), null);
        for (Object[] values : DataStore.current().select(entityName, sel[0], filters)) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType(), rows);
            for (int i = 0; i < values.length; i++) {
                row.values().put(sel[1][i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.current().query(entityName, filters).isEmpty();
    }

    /**
     * The algoKey and orderBys are ignored, so rows come back in data store order and unsorted,
     * whereas the platform sorts the DataSet by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        String[][] sel = DataStore.parseSelect(selectFields);
        List<Object[]> rows = DataStore.current().select(entityName, sel[0], filters);
        return new DataSet(new RowMeta(sel[1]), rows);
    }
}
