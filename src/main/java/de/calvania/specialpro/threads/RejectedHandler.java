/*
 * Rejection policy for SafeThreadPool. While the executor is running, it logs the task and passes
 * it to PoolHandler for a retry. After shutdown, the task is logged as aborted and dropped.
 */
package de.calvania.specialpro.threads;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

final class RejectedHandler implements RejectedExecutionHandler {
    private final PoolHandler poolHandler;

    RejectedHandler(PoolHandler poolHandler) {
        this.poolHandler = poolHandler;
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
        if (!executor.isShutdown()) {
            PoolHandler.log.error("Executor failed for runnable %s", runnable);
            poolHandler.onExecutionRejected(runnable);
        } else {
            PoolHandler.log.error("Executor is shutdown. Execution aborted.");
        }
    }
}
