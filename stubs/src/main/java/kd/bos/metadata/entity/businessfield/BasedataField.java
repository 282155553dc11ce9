// Stand-in for the platform's base data field metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    /** The model's base data property names the entity: the field does not keep it. */
    public void setBaseEntityId(String baseEntityId) {
    }

    /** The stand-in's picker lists whole rows: the display property is not kept. */
    public void setDisplayProp(String displayProp) {
    }
}
