/*
 * Estimates the milliseconds left for named progress counters from the item rate seen over a
 * history of (time, count) samples. One lazily created shared instance keeps a Data entry for each
 * id, compute creates or updates it, and end drops it. Each estimate is also passed to every
 * registered listener.
 */
package de.calvania.specialpro.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public final class ETA {

    private static ETA eta;

    /**
     * Returns 0 on the first call for an id and whenever the count is not between 1 and
     * totalItems.
     */
    public static long getMilliseconds(String id, long elapsedItems, long totalItems) {
        return ETA.get().compute(id, elapsedItems, totalItems);
    }

    private static final class Data {
        long firstTimer, elapsedItems;
        /**
         * Samples stored as {elapsedRealtime ms, item count}, oldest first; the oldest one is the
         * base of the rate.
         */
        LinkedList<long[]> previous;

        Data(long timer, long elapsed) {
            this.previous = new LinkedList<>();
            this.firstTimer = timer;
            this.previous.add(new long[]{timer, elapsed});
        }

        /**
         * A sample is added only when the count changes. For example, oldest (0 ms, 10) and now
         * (4000 ms, 50) with 250 total give 200 items left × 4000 / 40 = 20000 ms. With no elapsed
         * time or fewer than 2 new items it returns 0.
         */
        long computeAlpha(long timer, long elapsedItems, long totalItems) {
            if (elapsedItems != this.elapsedItems) {
                this.elapsedItems = elapsedItems;
                this.previous.add(new long[]{timer, elapsedItems});
            }

            long[] oldData = this.previous.getFirst();

            long elapsedTime = timer - oldData[0];
            long elapsedOldItems = elapsedItems - oldData[1];
            if (elapsedTime <= 0 || elapsedOldItems < 2) {
                return 0L;
            }
            long remItems = totalItems - elapsedItems;
            long remTime = remItems * elapsedTime / elapsedOldItems;

            // Cleanup old items
            while (elapsedTime > 10000 && elapsedOldItems > 50) {
                oldData = previous.removeFirst();
                elapsedTime = timer - oldData[0];
                elapsedOldItems = elapsedItems - oldData[1];
            }
            return remTime;
        }
    }

    private final HashMap<String, Data> data;
    private HashSet<ETAListener> listeners;

    public ETA() {
        this.data = new HashMap<>();
        this.listeners = new HashSet<>();
    }

    public static void addListener(ETAListener listener) {
        get().listeners.add(listener);
    }

    public static void removeListener(ETAListener listener) {
        get().listeners.remove(listener);
    }

    public static void clearListeners() {
        get().listeners.clear();
    }


    /**
     * Forgets an id's history, so the next compute for it starts fresh and reports 0.
     */
    public static void end(String identifier) {
        get().data.remove(identifier);
    }

    private long compute(String id, long elapsedItems, long totalItems) {
        long timer = SystemClock.elapsedRealtime();
        Data data = this.data.get(id);
        if (data == null) {
            data = new Data(timer, elapsedItems);
            this.data.put(id, data);
            // On the first sight of an id only a sample is recorded; forcing the count to 0 makes
            // this call report 0.
            elapsedItems = 0L;
        }

        long rem;
        if (elapsedItems > 0 && elapsedItems <= totalItems) {
            rem = data.computeAlpha(timer, elapsedItems, totalItems);
        } else {
            rem = 0L;
        }
        // Listeners are told the estimate every time, including when it is 0.
        for (ETAListener l : this.listeners) {
            l.onETAUpdated(id, rem, elapsedItems, totalItems);
        }
        return rem;
    }


    public interface ETAListener {
        void onETAUpdated(String id, long remaining, long currentState, long totalStates);
    }

    public static ETA get() {
        if (eta == null) {
            eta = new ETA();
        }
        return eta;
    }

}
