// Stand-in for the platform's extended data entity: a record an operation runs on, as its validators see it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The record's id; null for a record not stored yet. */
    public Object getBillPkId() {
        Object pk = dataEntity.getPkValue();
        return pk == null || "0".equals(pk.toString()) ? null : pk;
    }
}
