package kd.fi.pa.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存: text values shared by every server of the application, in one region of the
 * platform's distributed cache; a value is kept for a day.
 */
public class DistributeCache {

    /**
     * Values expire 86400 seconds (24 × 60 × 60) after they are put.
     */
    private static final int TIMEOUT_SECONDS = 24 * 60 * 60;

    private final DistributeSessionlessCache cache;

    private DistributeCache(String region) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * Each call builds a new wrapper, and wrappers of the same region read and write the same
     * values.
     */
    public static DistributeCache getCache(String region) {
        return new DistributeCache(region);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value, TIMEOUT_SECONDS);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
