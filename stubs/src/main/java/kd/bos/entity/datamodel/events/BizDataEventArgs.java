// Stand-in for the platform's new-data event: a plug-in may give the new record's data entity itself.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {

    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
