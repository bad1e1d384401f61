/*
 * Logging contract with one method per level, overloads that take throwables, and switches for
 * output, debug mode and the minimum level.
 */
package com.igaworks.adbrix.internal.support.logger;

/**
 * The SDK's log. Each level method prints only when the log is enabled and the level reaches the
 * threshold, unless debug mode is on.
 */
public interface Logger {
    void v(String tag, String message);

    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void w(String tag, String message, Throwable tr);

    void w(String tag, Throwable tr);

    void e(String tag, String message);

    void e(String tag, String message, Throwable tr);

    void e(String tag, Throwable tr);

    boolean isDebugMode();

    void setEnable(boolean enable);

    void setLogLevel(int logLevel);
}
