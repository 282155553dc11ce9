// Stand-in for the platform's operation validator: checks the records of an operation and keeps a message for each one it refuses.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation and its records, before validate. */
    public void init(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    /** The record is refused with that message. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new Object[] {dataEntity, message});
    }

    /** Each refused record and its message. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
