// Stand-in for the platform's DynamicObject: a record or entry row held as named values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Object parent;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    /** parent: the owning object or collection; the object is not added to it. */
    public DynamicObject(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    /** Stand-in only: the raw values as set or loaded (references still unresolved), used by DataStore. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Long id = DataStore.idOf(values.get("id"));
        return id == null ? 0L : id;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    /** A reference reads back as the referenced record; "x_id" gives the pk of reference x; "a.b" walks a reference. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v instanceof DataStore.Ref) {
                DataStore.Ref ref = (DataStore.Ref) v;
                DynamicObject target = DataStore.current().find(ref.entity, ref.id);
                if (target != null) {
                    values.put(name, target);
                }
                return target;
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equals(rest) && !(values.get(head) instanceof DynamicObjectCollection)) {
                return DataStore.idOf(values.get(head));
            }
            Object v = get(head);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        String base = refBase(name);
        if (base != null) {
            Long id = DataStore.idOf(values.get(base));
            return id == null ? Long.valueOf(0L) : id;
        }
        // A name that is not stored, not a dotted path and not a reference id reads as null in
        // this stub, whereas the platform's DynamicObject throws for a property its type does not
        // have.
        return null;
    }

    /** Setting "x_id" sets reference x to that pk. */
    public void set(String name, Object value) {
        String base = values.containsKey(name) ? null : refBase(name);
        if (base != null) {
            values.put(base, value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value);
        } else {
            // Any name is stored as given in this stub, even one the type does not declare,
            // whereas the platform's DynamicObject throws when setting a property its type lacks.
            values.put(name, value);
        }
    }

    private String refBase(String name) {
        if (!name.endsWith("_id") || type == null) {
            return null;
        }
        String base = name.substring(0, name.length() - 3);
        Object v = values.get(base);
        return v instanceof DynamicObject || v instanceof DataStore.Ref || DataStore.current().isRef(type, base) ? base : null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v instanceof Date ? DataStore.formatDate((Date) v) : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return (Long) ((DynamicObject) v).getPkValue();
        }
        BigDecimal d = DataStore.decimal(v);
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String && "true".equalsIgnoreCase(((String) v).trim())) {
            return true;
        }
        BigDecimal d = v instanceof DynamicObject ? null : DataStore.decimal(v);
        return d != null && d.signum() != 0;
    }

    /** null when absent, unless the field is declared "decimal" in entities.json (then ZERO). */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return type != null && "decimal".equals(DataStore.declaredKind(type, name)) ? BigDecimal.ZERO : null;
        }
        return DataStore.decimal(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return DataStore.parseDate((String) v);
        }
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    /** A reference set by pk resolves through the field's target entity (entities.json or the stored data). */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        Long id = DataStore.idOf(v);
        String target = DataStore.current().isRef(type, name) ? DataStore.current().kind(type, name) : null;
        return id == null || id == 0L || target == null ? null : DataStore.current().find(target, id);
    }

    /** An absent collection is created empty and attached. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(DataStore.entryType(type, name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type + "#" + getPkValue();
    }
}
