package kd.fi.pa.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 自定义参数: the profitability-analysis parameters that have a default.
 */
public class PACustomParamHelper {

    private static final int DEFAULT_RULE_EXEC_ORG_COUNT_LIMIT = 10;

    /** 规则执行组织数量限制: how many orgs one rule execution may take; 10 unless the parameter says otherwise. */
    public static int getRuleExecOrgCountLimit() {
        Object value = SystemParamServiceHelper.getAppParameter("pa", "ruleexecorgcountlimit");
        // A missing or blank value gives 10; " 20 " gives 20 once trimmed; a value that is not a
        // number throws NumberFormatException.
        return value == null || value.toString().isBlank() ? DEFAULT_RULE_EXEC_ORG_COUNT_LIMIT : Integer.parseInt(value.toString().trim());
    }
}
