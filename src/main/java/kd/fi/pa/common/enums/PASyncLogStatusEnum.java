package kd.fi.pa.common.enums;

/**
 * 执行状态: the status of a run in its log (an execution log's execution_status and its rows'
 * entry_executionstatus, a data synchronisation's task log).
 */
public enum PASyncLogStatusEnum {

    /**
     * These codes are stored in logs, so renumbering them changes what existing log rows mean.
     */
    FAILURE("0"),
    NEW("1"),
    SUCCESS("2");

    private final String code;

    PASyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
