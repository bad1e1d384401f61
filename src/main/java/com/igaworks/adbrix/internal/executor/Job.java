/*
 * Wraps a Runnable and records a stack frame from the moment it was built. When the executor's
 * handler runs it, it runs the task and then sends that handler a message whose obj is the
 * recorded location, which the handler logs. setHandler must be called first; DefaultExecutor does
 * this before posting, and without a handler or task the job only logs an error.
 */
package com.igaworks.adbrix.internal.executor;

import android.os.Handler;
import android.os.Message;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.util.ObjectUtils;

/**
 * Runnable wrapper that records where it was created and reports to its handler after running.
 */
public class Job implements Runnable {

    private final String origin;
    private Runnable task;
    private Handler handler;


    public Job(Runnable task) {

        this.task = task;
        // The trace is taken on the thread that builds the Job, not on the thread that runs it.
        this.origin = callerLocation(Thread.currentThread().getStackTrace());
    }

    private String callerLocation(StackTraceElement[] elements) {
        if (ObjectUtils.isEmpty(elements) || elements.length == 0) {
            return "";
        }
        // Uses index 4 if present, otherwise the highest index the trace has: a 3-element trace
        // gives element 2, and a 10-element one gives element 4.
        int idx = 4;
        int limit = elements.length;
        while (idx >= 0) {
            if (limit > idx) {
                return elements[idx].toString();
            }
            --idx;
        }
        return "";
    }

    protected void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (handler == null) {

            Adbrix.getInstance().getLogger().e("Job", "handler is null");
            return;
        }
        if (task == null) {
            Adbrix.getInstance().getLogger().e("Job", "param is null");
            return;
        }
        // The job's hashCode is the message's what value, so each completion message can be told
        // apart by the job that sent it.
        final int token = hashCode();
        Message msg = handler.obtainMessage();
        msg.what = token;
        try {
            if (ObjectUtils.isNotEmpty(task)) {
                msg.obj = origin;
                // The inner catch lets the completion message still be sent when the task throws.
                try {
                    task.run();
                } catch (Exception e) {
                    Adbrix.getInstance().getLogger().e("Job", "An error occurred while processing the job.", e);
                }
            }
            handler.sendMessage(msg);
        } catch (Exception e) {
            Adbrix.getInstance().getLogger().e("Job","error occurs in executor",e);
        }
    }
}
