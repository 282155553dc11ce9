// Stand-in for the platform's client proxy: calls of client control methods, which the console prints.
package kd.bos.form;

public interface IClientViewProxy {

    /** Calls a method of a client control before the page is sent. */
    void preInvokeControlMethod(String key, String methodName, Object... args);

    /** Calls a method of a client control; the stand-in's client takes both calls alike. */
    default void invokeControlMethod(String key, String methodName, Object... args) {
        preInvokeControlMethod(key, methodName, args);
    }
}
