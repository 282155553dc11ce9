package kd.fi.pa.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数: the parameters of the profitability-analysis application.
 */
public class SystemParamHelper {

    private static final String APP_ID = "pa";

    /** 业务规则步骤项可分级: whether a plan may switch the summary of each rule step. */
    public static boolean getVisibleOfBusinessRuleStepItem() {
        Object value = SystemParamServiceHelper.getAppParameter(APP_ID, "businessrulestepitem");
        // Only "1" or "true" in any case enables it. A missing parameter or any other value gives
        // false.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
