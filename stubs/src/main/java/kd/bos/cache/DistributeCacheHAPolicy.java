// Stand-in for the platform's cache policy: the stand-in's cache is one map in the process.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean autoReload, boolean keepWhenFailed) {
    }
}
