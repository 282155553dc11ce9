/*
 * Holds one shared constant that is read when the data review report is opened.
 */
package kd.fi.pa.formplugin.datareview;

public class PADataReviewParam {
    /**
     * 是否显示编号
     */

    public static final boolean  showNumber  = false;
}
