// Stand-in for the product's engine services: the execution engine (its adjust side) and the task execution engine (its write-off side).
package kd.fi.pa.engine.service;

public class EngineServiceFactory {

    public static ExecuteEngineService getExecuteEngineService() {
        return new ExecuteEngineService();
    }

    public static TaskExecuteEngineService getTaskExecuteEngineService() {
        return new TaskExecuteEngineService();
    }
}
