package kd.fi.pa.common.event;

/**
 * 工作任务状态: the state of a task the execution engine runs in the background, as it keeps it
 * in the distributed cache: a JSON array whose first item names the class that reads it back
 * (a constructor taking the whole array).
 */
public interface IWorkTaskStatusEvent {
}
