/*
 * Runs Job objects on a background HandlerThread through a Handler that exists only once the
 * looper is ready. Until then, post and postDelayed park each job with its delay in a queue, which
 * stops growing once it holds more than 100 entries. onLooperPrepared creates the handler and
 * flushes the queue onto it in arrival order. While the queue is not yet empty, new jobs join its
 * tail rather than jumping ahead to the handler. The handler's handleMessage only logs the message
 * each Job sends after it runs, and execute wraps a plain Runnable in a Job.
 */
package com.igaworks.adbrix.internal.executor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.ObjectUtils;
import com.igaworks.adbrix.internal.util.TimeFormat;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Runs jobs on a background handler thread; jobs posted before the looper is ready are queued.
 */
public class DefaultExecutor extends HandlerThread implements JobExecutor, Executor {


    /**
     * Pairs a job with the delay asked for at post time; that delay is counted from the flush, not
     * from the original post.
     */
    private class PostponedJob {

        private final Job job;
        private final long delayMillis;

        public PostponedJob(Job job, long delayMillis) {
            this.job = job;
            this.delayMillis = delayMillis;
        }
    }

    /**
     * Volatile because the looper thread assigns it in onLooperPrepared while posting threads read
     * it in enqueue.
     */
    private volatile Handler handler;
    /**
     * Set true in run on the executor thread and set back to false by quit and quitSafely.
     */
    private boolean started = false;
    private long threadId;
    private Logger logger = null;

    /**
     * Concurrent queue because posting threads and the looper thread both touch it. The flush
     * holds the same lock as post, so a job queued while it runs is flushed too.
     */
    private final ConcurrentLinkedQueue<PostponedJob> postponedJobs;

    public DefaultExecutor(Logger logger) {
        // The thread is named DefaultExecutor and runs at Android background priority.
        super("DefaultExecutor", Process.THREAD_PRIORITY_BACKGROUND);
        this.handler = null;
        this.postponedJobs = new ConcurrentLinkedQueue<>();
        this.logger = logger;
    }

    private String describeMessage(Message message) {
        StringBuilder builder = new StringBuilder();
        builder.append("when: ");
        // Time left until the message was due, which is negative once it is past due: when 5000
        // handled at uptime 5003 gives -3 ms.
        TimeFormat.appendDuration(message.getWhen() - SystemClock.uptimeMillis(), builder);
        // For messages sent by Job, obj is the creation location that the Job captured.
        builder.append(" where: ").append(message.obj);
        return builder.toString();
    }

    /**
     * Holds the same monitor as post and postDelayed, so no job can be queued or posted directly
     * while the drain is in progress.
     */
    private synchronized void flushPostponedJobs(Handler handler) {
        while (ObjectUtils.isFalse(postponedJobs.isEmpty())) {
            logger.i("DefaultExecutor", "flushPostponedJob: " + postponedJobs.size());
            final PostponedJob postponedJob = postponedJobs.poll();
            if (postponedJob == null || postponedJob.job == null) {
                break;
            }
            // The Job needs the handler to send its completion message; without one, Job.run logs
            // an error and skips its task.
            postponedJob.job.setHandler(handler);
            postToHandler(postponedJob.job, postponedJob.delayMillis);
        }
    }

    private boolean enqueue(final Job job, final long delayMillis) {

        if (job == null) {
            logger.e("DefaultExecutor", "WorkerRunner is null.");
            return false;
        }

        // The handler stays null from construction until onLooperPrepared assigns it on the looper
        // thread.
        if (getLooper() != null && handler != null) {
            job.setHandler(handler);
            // Jobs still waiting for the flush go first, so this job joins the queue behind them
            // and returns false even though it will be posted later.
            if (ObjectUtils.isFalse(postponedJobs.isEmpty())) {
                postponedJobs.offer(new PostponedJob(job, delayMillis));
                return false;
            } else {
                return postToHandler(job, delayMillis);
            }
        }

        logger.w("DefaultExecutor","DefaultExecutor is not started.");
        // The check is made before the offer, so the queue can reach 101 entries before further
        // jobs are dropped with a warning.
        if(postponedJobs.size() > 100) {
            logger.w("DefaultExecutor","postponedJobQueue size is more than 100");
            return false;
        }
        postponedJobs.offer(new PostponedJob(job, delayMillis));
        return false;
    }

    private boolean postToHandler(final Job job, final long delayMillis) {
        // Handler.postDelayed returns false when the looper is already quitting.
        return handler.postDelayed(job, delayMillis);
    }

    @Override
    public synchronized void post(final Job job) {
        enqueue(job, 0);
    }

    @Override
    public synchronized void postDelayed(final Job job, final long delayMillis) {
        enqueue(job, delayMillis);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void execute(Runnable command) {
        post(new Job(command));
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Created here because getLooper now returns the prepared looper of this thread.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg == null) {
                    logger.e("DefaultExecutor","msg is null");
                    return;
                }
                logger.v("DefaultExecutor",describeMessage(msg));
            }
        };
        // Drains the jobs that were posted before the handler existed.
        flushPostponedJobs(handler);
    }

    @Override
    public boolean quit() {
        started = false;
        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        started = false;
        return super.quitSafely();
    }

    @Override
    public void run() {
        // super.run() loops until quit, so mark the thread as started before entering it
        logger.d("DefaultExecutor","DefaultExecutor is started.");
        threadId = Thread.currentThread().getId();
        started = true;
        super.run();
    }
}
