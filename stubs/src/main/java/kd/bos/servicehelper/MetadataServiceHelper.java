// Stand-in for the platform's metadata service: the entity types of the stand-in's metadata.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Metadata;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) Metadata.type(entityNumber);
    }
}
