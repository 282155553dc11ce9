// Stand-in for the platform's field handle: sets a field's value in a data entity, converted to the field's type, without change events.
package kd.bos.entity.property;

import kd.bos.entity.datamodel.IDataModel;

public interface IFieldHandle {

    void setFieldValue(IDataModel model, Object dataEntity, Object value);
}
