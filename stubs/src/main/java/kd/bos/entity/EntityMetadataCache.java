// Stand-in for the platform's metadata cache: the entity types and permission items of the stand-in's metadata.
package kd.bos.entity;

import java.util.HashSet;
import java.util.Set;

import standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) Metadata.type(entityNumber);
    }

    /** The permission items of the entity ("permissionItems" of its metadata). */
    public static Set<String> getPermissionItems(String entityNumber) {
        return new HashSet<>(Metadata.form(entityNumber).permissionItems);
    }
}
