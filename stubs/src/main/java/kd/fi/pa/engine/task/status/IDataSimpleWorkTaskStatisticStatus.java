// Stand-in for the product's statistic status of an engine task: how far a run has got, as the engine keeps it in the distributed cache.
package kd.fi.pa.engine.task.status;

import com.alibaba.fastjson.JSONArray;

import kd.fi.pa.common.event.IWorkTaskStatusEvent;

/**
 * The points are the objects of the run done and in all (the orgs of a write-off); the record
 * statistics are the objects processed, succeeded, the rows they changed, and the objects that
 * failed. In the cache: [class name, points, record statistics, message, end, error, interrupt].
 */
public class IDataSimpleWorkTaskStatisticStatus implements IWorkTaskStatusEvent {

    private final int[] taskStatisticsPoints;
    private final long[] taskProcRecStatistics;
    private final String statusMessage;
    private final boolean taskEnd;
    private final boolean withError;
    private final boolean interrupt;

    public IDataSimpleWorkTaskStatisticStatus(int[] taskStatisticsPoints, long[] taskProcRecStatistics, String statusMessage,
            boolean taskEnd, boolean withError, boolean interrupt) {
        this.taskStatisticsPoints = taskStatisticsPoints;
        this.taskProcRecStatistics = taskProcRecStatistics;
        this.statusMessage = statusMessage;
        this.taskEnd = taskEnd;
        this.withError = withError;
        this.interrupt = interrupt;
    }

    /** The status read back from the cache. */
    public IDataSimpleWorkTaskStatisticStatus(JSONArray cached) {
        this(cached.getJSONArray(1).toJavaObject(int[].class), cached.getJSONArray(2).toJavaObject(long[].class), cached.getString(3),
                cached.getBooleanValue(4), cached.getBooleanValue(5), cached.getBooleanValue(6));
    }

    /** The status as the cache keeps it. */
    public String toCacheString() {
        JSONArray array = new JSONArray();
        array.add(getClass().getName());
        array.add(taskStatisticsPoints);
        array.add(taskProcRecStatistics);
        array.add(statusMessage);
        array.add(taskEnd);
        array.add(withError);
        array.add(interrupt);
        return array.toJSONString();
    }

    public int[] getTaskStatisticsPoints() {
        return taskStatisticsPoints;
    }

    public long[] getTaskProcRecStatistics() {
        return taskProcRecStatistics;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public boolean isWithError() {
        return withError;
    }

    public boolean isInterrupt() {
        return interrupt;
    }
}
