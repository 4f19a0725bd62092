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

    /** The element type; for an untyped collection the type of its first row. */
    public DynamicObjectType getDynamicObjectType() {
        return type != null || isEmpty() ? type : get(0).getDynamicObjectType();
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
