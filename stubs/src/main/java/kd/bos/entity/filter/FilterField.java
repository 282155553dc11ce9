// Stand-in for the platform's filter field: a filter row's field path with its property and caption.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The stand-in's metadata has no captions: a field shows its path. */
    public String getCaption() {
        return fieldName;
    }
}
