// Stand-in for the platform's BaseDataCheckRefrence: finds the stored records that reference a record.
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BasedataEntityType;
import kd.bos.stub.DataStore;

public class BaseDataCheckRefrence {
    /** One key per entity having a record or entry row whose reference points at the record. */
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String entity : DataStore.current().referencing(type.getName(), pk)) {
            refs.add(new BaseDataRefenceKey(entity));
        }
        return refs;
    }
}
