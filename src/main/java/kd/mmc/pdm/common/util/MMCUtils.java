package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe reads of DynamicObject fields.
 */
public class MMCUtils {

    /** The field's value, or null when the object is null. */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.get(key);
    }

    /** The field as text, or null when the object or the value is null. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }

    /** The field as a boolean; false when the object or the value is null. */
    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        // This never returns null, despite the Boolean return type.
        return obj != null && obj.getBoolean(key);
    }

    /** The referenced record, or null when the object is null or the field holds no record. */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        // A value that is not a record gives null instead of a ClassCastException.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The primary key as a Long, or null when the object or its key is null. */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        // A key that is not numeric throws NumberFormatException.
        return pk == null ? null : Long.valueOf(pk.toString());
    }
}
