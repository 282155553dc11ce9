// Stand-in for the platform's metadata store: whether an entity's metadata exists, and the run-time metadata of a form.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import standin.Metadata;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        return Metadata.exists(number);
    }

    /** The stand-in's metadata is keyed by number: the id is the number. */
    public static Object getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /**
     * A fresh copy of the run-time metadata: a form's names its entity (of the same id); an
     * entity's holds the fields that a plug-in adds at run time.
     */
    public static Object readRuntimeMeta(Object id, MetaCategory category) {
        return category == MetaCategory.Form ? new FormMetadata(String.valueOf(id)) : new EntityMetadata();
    }
}
