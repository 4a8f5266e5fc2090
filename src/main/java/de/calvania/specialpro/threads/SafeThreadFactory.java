/*
 * Creates the pool's worker threads as daemon threads one step below normal priority. They are
 * named SafeThread-0, SafeThread-1 and so on from a per-factory counter.
 */
package de.calvania.specialpro.threads;

import java.util.concurrent.ThreadFactory;

class SafeThreadFactory implements ThreadFactory {
    private final PoolHandler poolHandler;

    private volatile int id=0;

    SafeThreadFactory(PoolHandler poolHandler) {
        this.poolHandler = poolHandler;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        final Thread thread = new Thread(runnable, "SafeThread-" + id++);
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    }
}
