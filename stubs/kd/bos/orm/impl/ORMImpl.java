// Stand-in for the platform's ORMImpl: existence checks on the data store.
package kd.bos.orm.impl;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class ORMImpl {
    public boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.current().query(entityName, filters).isEmpty();
    }
}
