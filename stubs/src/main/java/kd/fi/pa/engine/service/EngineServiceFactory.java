// Stand-in for the product's engine services: the execution engine, of which the stand-in does the adjust side.
package kd.fi.pa.engine.service;

public class EngineServiceFactory {

    public static ExecuteEngineService getExecuteEngineService() {
        return new ExecuteEngineService();
    }
}
