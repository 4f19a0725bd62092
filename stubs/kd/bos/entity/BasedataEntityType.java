// Stand-in for the platform's BasedataEntityType: the type of a stored entity's records.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends DynamicObjectType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
