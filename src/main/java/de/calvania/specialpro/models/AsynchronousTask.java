/*
 * Runs a callback's background work on a shared executor while delivering start, finish and
 * progress events on the main thread. start or startDelayed posts START to a handler on the main
 * looper, which calls onPreExecute and submits the inner runnable; that runnable runs
 * doInBackground on the pool and posts FINISH, which clears the started flag and calls
 * onPostExecute. The started flag, guarded by lock, keeps a task from being started twice until
 * its FINISH has been handled.
 */
package de.calvania.specialpro.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.calvania.specialpro.application.Application;

import java.util.concurrent.ExecutorService;

public final class AsynchronousTask {
    private static final int START = 1;
    private static final int FINISH = 2;
    private static final int PROGRESS_UPDATE = 3;

    /**
     * Taken once at class load from the application and shared by every task.
     */
    private static final ExecutorService asyncExecutor = Application.getPool();
    private final Handler mainHandler;
    private final CallBack callBack;
    private final Object lock = new Object();

    private boolean started = false;

    public AsynchronousTask(CallBack callBack) {
        this.callBack = callBack;
        // Binding to the main looper lets the task be built on any thread while its UI callbacks
        // still run on the main thread.
        mainHandler = new Handler(Looper.getMainLooper(), new AsyncTask(this));
    }

    /**
     * Wraps the runnable in a plain CallBack, so none of the UI or progress hooks fire.
     */
    public AsynchronousTask(final Runnable runnable) {
        this(new CallBack() {
            @Override
            public void doInBackground() {
                runnable.run();
            }
        });
    }

    /**
     * Posts even when the task is not running; only an UpgradableCallBack reacts to it.
     */
    public final void publishProgress() {
        mainHandler.sendEmptyMessage(PROGRESS_UPDATE);
    }

    public final boolean start() {
        synchronized (lock) {
            if (!started) {
                started = true;
                mainHandler.sendEmptyMessage(START);
                return true;
            } else {
                return false;
            }
        }
    }


    public final boolean startDelayed(long delayMs) {
        synchronized (lock) {
            if (!started) {
                started = true;
                mainHandler.sendEmptyMessageDelayed(START,delayMs);
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean stop() {
        synchronized (lock) {
            if (started) {
                started = false;
                return true;
            } else {
                return false;
            }
        }
    }

    public final boolean isRunning() {
        synchronized (lock) {
            return started;
        }
    }

    private static final class AsyncTask implements Runnable, Handler.Callback {
        private final AsynchronousTask task;

        AsyncTask(AsynchronousTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.callBack.doInBackground();
            task.mainHandler.sendEmptyMessage(FINISH);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case START:
                    if (task.callBack instanceof UICallBack) {
                        ((UICallBack) task.callBack).onPreExecute();
                    }
                    asyncExecutor.execute(this);
                    return true;
                case FINISH:
                    // Clearing the flag before onPostExecute lets that callback start the task
                    // again.
                    task.stop();
                    if (task.callBack instanceof UICallBack) {
                        ((UICallBack) task.callBack).onPostExecute();
                    }
                    return true;
                case PROGRESS_UPDATE:
                    if (task.callBack instanceof UpgradableCallBack) {
                        ((UpgradableCallBack) task.callBack).onProgressUpdate();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }


    public interface CallBack {
        void doInBackground();
    }

    public interface UpgradableCallBack extends CallBack{
        void onProgressUpdate();
    }

    /**
     * Extends UpgradableCallBack, so a UI callback also receives progress updates.
     */
    public interface UICallBack extends UpgradableCallBack {
        void onPostExecute();

        void onPreExecute();
    }
}
