// Stand-in for the platform's DynamicObjectCollection: the rows of an entry, or query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /** Starts empty; parent is only the owner. */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public Object getParent() {
        return parent;
    }

    /** The element type; null for an untyped collection. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType(), this);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
