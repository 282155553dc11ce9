// Stand-in for the platform's metadata cache: the entity types of the stand-in's metadata.
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) Metadata.type(entityNumber);
    }
}
