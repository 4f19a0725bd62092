// Stand-in for the platform's BaseDataServiceHelper: base data visible to an org and control strategies by org.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class BaseDataServiceHelper {
    /** Records created by or assigned to the org. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId));
    }

    /** From the data file's "ctrlstrategy" section: org id (as text) to strategy code, for the orgs that have one. */
    public static Map<String, String> getBdCtrlStrgyBatch(String entityName, List<Long> orgIds) {
        Map<String, String> out = new HashMap<>();
        Object byOrg = DataStore.current().setting("ctrlstrategy", entityName);
        for (Long org : orgIds) {
            Object code = byOrg instanceof Map ? ((Map<?, ?>) byOrg).get(String.valueOf(org)) : null;
            if (code != null) {
                out.put(String.valueOf(org), String.valueOf(code));
            }
        }
        return out;
    }
}
