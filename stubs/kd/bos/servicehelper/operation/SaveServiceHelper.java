// Stand-in for the platform's SaveServiceHelper: writes objects into the data store (new ids for new records and rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class SaveServiceHelper {
    /** Returns the saved objects, now carrying their pks. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            DataStore.current().save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
    }
}
