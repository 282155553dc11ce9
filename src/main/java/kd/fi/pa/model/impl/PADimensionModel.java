package kd.fi.pa.model.impl;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.VarcharProp;

/**
 * 维度: what the dimensions need to know of the entities they take their values from.
 */
public class PADimensionModel {

    /** Whether the entity's rows have text ids (a varchar primary key) rather than numbers. */
    public static boolean isStringPrimaryKeyType(String entityName) {
        // Only a VarcharProp key gives true; every other type of primary key property gives false.
        return EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey() instanceof VarcharProp;
    }
}
