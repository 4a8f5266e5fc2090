/*
 * Contract between SafeThreadPool and its helpers. It supplies the queue, thread factory and
 * rejection handler the pool is built from, gets the pool back through setPool, and is told when
 * tasks are rejected or end.
 */
package de.calvania.specialpro.threads;

import de.calvania.specialpro.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

interface PoolHandler {
    Logger        log       = Logger.getLogger(PoolHandler.class);

    BlockingQueue<Runnable> getQueue();
    ThreadFactory getThreadFactory();
    RejectedExecutionHandler getRejectedHandler();

    void setPool(ThreadPoolExecutor pool);

    void onExecutionRejected(Runnable runnable);
    void onExecutionEnded();
}
