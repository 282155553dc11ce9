// Stand-in for the platform's cache factory: the distributed caches and the temp-file service, in the process.
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final DistributeSessionlessCache cache = new DistributeSessionlessCache();
    private static TempFileCache tempFiles = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Every region shares one map. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return cache;
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    /** A new session of the stand-in: no cached values (also for those who hold the cache), no temp files. */
    public static void reset() {
        cache.clear();
        tempFiles = new TempFileCache();
    }
}
