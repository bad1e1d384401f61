/*
 * Contract for posting jobs now or after a delay, with start and isStarted covering the worker's
 * lifecycle.
 */
package com.igaworks.adbrix.internal.executor;

/**
 * Runs jobs on the SDK's worker thread.
 */
public interface JobExecutor {
    void post(Job job);

    void postDelayed(Job job, long delayMillis);

    boolean isStarted();

    void start();
}
