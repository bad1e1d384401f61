/*
 * Logger that writes to android.util.Log under tags from ThrowableFormatter.abxTag. Each level
 * method checks isLoggable, then calls printLog, which splits long messages into chunks. Debug
 * mode passes every level, ignoring both the enable flag and the level threshold. Overloads that
 * take a Throwable merge message and throwable through ThrowableFormatter.describe. The defaults
 * are enabled at VERBOSE, so every level prints until they are changed.
 */
package com.igaworks.adbrix;

import android.util.Log;

import com.igaworks.adbrix.internal.errors.ThrowableFormatter;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;

public class AdbrixLogger implements Logger {

    private boolean enabled = true;
    private int logLevel = Log.VERBOSE;

    // Splits messages longer than 4000 characters into several log lines.
    private void printLog(String tag, String msg, int priority) {

        // A 9000-character message prints as 4000, 4000 and 1000 characters through recursion,
        // each as its own line at the same priority.
        if (msg.length() > 4000) {
            printByPriority(tag, msg.substring(0, 4000), priority);
            printLog(tag, msg.substring(4000), priority);
        } else {
            printByPriority(tag, msg, priority);
        }
    }

    private void printByPriority(String tag, String msg, int priority) {
        // Priorities other than these five, such as Log.ASSERT, print nothing.
        switch (priority) {
            case Log.VERBOSE:
                Log.v(tag,msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            default:
                break;
        }
    }

    private boolean debugMode;

    /**
     * Protected, so it can be set only from this package or a subclass.
     */
    protected void setDebugMode(boolean activate) {
        debugMode = activate;
    }

    /**
     * Example: enabled at level WARN, a DEBUG call (3) fails 5 <= 3 and is dropped, while an ERROR
     * call (6) prints.
     */
    public boolean isLoggable(int priority) {
        if (isDebugMode()) {
            return true;
        } else {
            if (ObjectUtils.isFalse(enabled)) {
                return false;
            }

            return this.logLevel <= priority;
        }
    }

    @Override
    public void d(String tag, String message) {
        if (ObjectUtils.isFalse(isLoggable(Log.DEBUG))) {
            return;
        }
        printLog(ThrowableFormatter.abxTag(tag), message, Log.DEBUG);
    }

    @Override
    public void e(String tag, String message) {
        if (ObjectUtils.isFalse(isLoggable(Log.ERROR))) {
            return;
        }
        printLog(ThrowableFormatter.abxTag(tag), message, Log.ERROR);
    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        if (ObjectUtils.isFalse(isLoggable(Log.ERROR))) {
            return;
        }
        printLog(ThrowableFormatter.abxTag(tag), ThrowableFormatter.describe(message, tr), Log.ERROR);
    }

    @Override
    public void e(String tag, Throwable tr) {
        // Passes a null message, so describe gets only the throwable to format.
        e(tag, null, tr);
    }

    @Override
    public boolean isDebugMode() {
        if (debugMode) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void i(String tag, String message) {
        if (ObjectUtils.isFalse(isLoggable(Log.INFO))) {
            return;
        }
        printLog(ThrowableFormatter.abxTag(tag), message, Log.INFO);
    }

    @Override
    public void setEnable(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void v(String tag, String message) {
        if (ObjectUtils.isFalse(isLoggable(Log.VERBOSE))) {
            return;
        }
        printLog(ThrowableFormatter.abxTag(tag), message, Log.VERBOSE);
    }

    @Override
    public void w(String tag, String message) {
        if (ObjectUtils.isFalse(isLoggable(Log.WARN))) {
            return;
        }
        printLog(ThrowableFormatter.abxTag(tag), message, Log.WARN);
    }

    @Override
    public void w(String tag, String message, Throwable tr) {
        if (ObjectUtils.isFalse(isLoggable(Log.WARN))) {
            return;
        }
        printLog(ThrowableFormatter.abxTag(tag), ThrowableFormatter.describe(message, tr), Log.WARN);
    }

    @Override
    public void w(String tag, Throwable tr) {
        // Passes a null message, so the warning text comes only from describe's handling of the
        // throwable.
        w(tag, null, tr);
    }
}
