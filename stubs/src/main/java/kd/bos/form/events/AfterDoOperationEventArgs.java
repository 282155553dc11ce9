// Stand-in for the platform's after-operation event: the operation key and its result.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String operateKey;
    private final transient OperationResult operationResult;

    public AfterDoOperationEventArgs(Object operate, String operateKey, OperationResult operationResult) {
        super(operate);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
