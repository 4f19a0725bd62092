// Stand-in for the platform's DynamicObjectType: an entity (or entry) type named after its entity (or entry) key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.stub.DataStore;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The type owning this entry type; null for an entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    /** Properties: those declared in entities.json and those seen in the stored records, with "id". */
    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        for (Map.Entry<String, String> f : DataStore.current().fields(this).entrySet()) {
            props.add(new Property(f.getKey(), DataStore.javaType(f.getValue())));
        }
        return props;
    }

    @Override
    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return new ArrayList<>(getProperties());
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Property implements IDataEntityProperty {
        private final String name;
        private final Class<?> type;

        Property(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getPropertyType() {
            return type;
        }

        @Override
        public Object getValue(Object dataEntity) {
            return ((DynamicObject) dataEntity).get(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
