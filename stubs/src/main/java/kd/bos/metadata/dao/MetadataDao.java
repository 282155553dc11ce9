// Stand-in for the platform's metadata store: whether an entity's metadata exists.
package kd.bos.metadata.dao;

import standin.Metadata;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        return Metadata.exists(number);
    }
}
