/*
 * Thread pool that reports failing background tasks and drains parked rejected tasks. It has zero
 * core threads, a maximum of Integer.MAX_VALUE and PoolHandlerImpl's hand-off queue, so each
 * submission runs on an idle or new thread, and idle threads end after 30 seconds.
 */
package de.calvania.specialpro.threads;

import com.crashlytics.android.Crashlytics;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SafeThreadPool extends ThreadPoolExecutor {
    private final PoolHandler handler;

    private SafeThreadPool(PoolHandler handler) {
        super(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, handler.getQueue(), handler.getThreadFactory(), handler.getRejectedHandler());

        this.handler = handler;
        this.handler.setPool(this);
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        // Non-null only when the task itself threw.
        if(throwable != null) {
            Crashlytics.logException(throwable);
            PoolHandler.log.error(throwable, "Error in background task " + runnable);
        }

        // Runs after every task, failed or not, so each completion can start one parked task.
        handler.onExecutionEnded();
    }

    public static SafeThreadPool newPool() {
        return new SafeThreadPool(new PoolHandlerImpl());
    }
}
