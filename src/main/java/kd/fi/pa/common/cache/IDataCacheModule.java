package kd.fi.pa.common.cache;

/**
 * The regions of the distributed cache that the application keeps its values in.
 */
public interface IDataCacheModule {

    /** 利润分析: the application's own values, such as the confirmations of a data adjustment run. */
    String PA = "fi-pa";
}
