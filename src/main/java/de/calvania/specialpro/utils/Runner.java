/*
 * Hands a runnable to the main thread's message queue through a Handler built for each call.
 */
package de.calvania.specialpro.utils;

import android.os.Handler;
import android.os.Looper;

public final class Runner {

    private Runner() {}

    /**
     * Posts the runnable to the main looper; it runs later even when called from the main thread.
     */
    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
