// Stand-in for the platform's form metadata: the entity of a form.
package kd.bos.metadata.form;

public class FormMetadata {

    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
