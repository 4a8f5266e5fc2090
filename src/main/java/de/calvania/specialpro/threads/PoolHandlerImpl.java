/*
 * Holds the pool's collaborators and retries tasks the pool rejected. SafeThreadPool.newPool
 * creates one, builds the pool from its queue, factory and rejection handler, then calls setPool.
 * RejectedHandler forwards rejections to onExecutionRejected, and afterExecute calls
 * onExecutionEnded after every task. A rejected task is either posted back to the pool after a
 * delay or parked in rejectedQueue until some task finishes.
 */
package de.calvania.specialpro.threads;

import android.os.Handler;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

final class PoolHandlerImpl implements PoolHandler {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * delayed retries run on that thread.
     */
    private final Handler handler = new Handler();

    private final BlockingQueue<Runnable> workQueue    = new SynchronousQueue<>();
    /**
     * Guarded by its own monitor, because rejections and task completions arrive on different
     * threads.
     */
    private final LinkedList<Runnable> rejectedQueue = new LinkedList<>();

    private final SafeThreadFactory threadFactory  = new SafeThreadFactory(this);
    private final RejectedHandler   rejectedHandler = new RejectedHandler(this);


    private ThreadPoolExecutor pool;



    @Override
    public BlockingQueue<Runnable>    getQueue()           { return workQueue;  }

    @Override
    public ThreadFactory      getThreadFactory()   { return threadFactory; }

    @Override
    public RejectedExecutionHandler getRejectedHandler() {
        return rejectedHandler;
    }

    @Override
    public void setPool(ThreadPoolExecutor pool) {
        this.pool = pool;
    }

    @Override
    public void onExecutionRejected(Runnable runnable) {
        if (workQueue.isEmpty()) {
            // Re-submits after 1000 ms. ExecuteTask captures the pool reference at posting time,
            // so setPool must already have run.
            handler.postDelayed(new ExecuteTask(runnable, pool), 1000);
        } else {
            // simply wait until some current task finished it's work
            synchronized (rejectedQueue) {
                // store execution
                rejectedQueue.add(runnable);
            }
        }
    }

    @Override
    public void onExecutionEnded() {
        final Runnable next;
        synchronized (rejectedQueue) {
            if (rejectedQueue.isEmpty()) {
                return;
            }

            next = rejectedQueue.removeFirst();
        }

        // Called after leaving the synchronized block, so the lock is not held while the pool runs
        // its submission logic, which can call back into onExecutionRejected.
        pool.execute(next);
    }



    private static final class ExecuteTask implements Runnable {
        private final Runnable            runnable;
        private final ThreadPoolExecutor  executor;

        ExecuteTask(Runnable runnable, ThreadPoolExecutor executor) {
            this.runnable = runnable;
            this.executor = executor;
        }

        @Override
        public void run() {
            executor.execute(runnable);
        }
    }
}
