// Stand-in for the platform's log.
package kd.bos.logging;

/**
 * Only info and error levels, unlike the platform's log, which also has debug and warn.
 */
public interface Log {

    void info(String message);

    void info(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    boolean isErrorEnabled();
}
