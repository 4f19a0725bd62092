// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A bill of an operation or a push, with its position in the batch. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    /** The bill number: billno, else number; null when the bill has neither. */
    public String getBillNo() {
        Object no = dataEntity.get("billno");
        no = no == null ? dataEntity.get("number") : no;
        return no == null ? null : no.toString();
    }
}
