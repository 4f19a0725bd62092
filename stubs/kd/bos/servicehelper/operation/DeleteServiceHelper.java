// Stand-in for the platform's DeleteServiceHelper: removes matching records from the data store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : DataStore.current().query(entityName, filters)) {
            n += DataStore.current().delete(entityName, o.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
