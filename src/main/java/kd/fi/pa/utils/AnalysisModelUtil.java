package kd.fi.pa.utils;

import kd.fi.pa.common.constant.PACommonConstans;

/**
 * 分析模型: the data tables of a model.
 */
public class AnalysisModelUtil {

    /** The model's summary data table, from its table number. */
    public static String buildEntityNumber(String tableNumber) {
        // This delegates to PACommonConstans, so the names match those that DataReviewHelper
        // builds.
        return PACommonConstans.buildEntityName(tableNumber);
    }

    /** The model's detail data table, from its table number. */
    public static String buildDetailEntityNumber(String tableNumber) {
        return PACommonConstans.buildDetailEntityName(tableNumber);
    }
}
