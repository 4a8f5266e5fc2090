/*
 * Base class for a map overlay layer. It loads a list of data items, builds an icon for each, and
 * pushes the shown subset to the map on the main thread. Callers such as setEnabled, refresh,
 * updateLocation and onStateCheck only record input and queue actions. A single Worker run on the
 * shared executor turns those actions into the private do methods, which call the subclass hooks
 * in order. Icon changes go through a main-looper Handler, and the worker waits until they are
 * applied. The construction flags decide whether data reloads on screen, location or time changes,
 * and whether location filters the shown items.
 */
package de.calvania.specialpro.mapsim.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.mapsim.map.MapInfo;
import de.calvania.specialpro.mapsim.map.MapPosition;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.utils.Logger;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public abstract class MapLayer<Icon, Data> implements Layer {
    protected static final int LOCATION_LISTENER = 8;
    protected static final int SCREEN_CHANGES_DATA = 2;
    protected static final int TIME_CHANGES_DATA = 4;
    protected static final int LOCATION_REQUIRED = 16;
    /**
     * The constructor tests the whole mask, so a layer passing this value also gets
     * useDataRequiresLocation and useLocationListener set. For example, flags 25 turns on all
     * three.
     */
    protected static final int LOCATION_CHANGES_DATA = 25; // REQUIRED + LISTENER + 1
    /**
     * Tested as a whole mask, so location filtering also sets useLocationListener.
     */
    protected static final int LOCATION_FILTERS_DATA = 72; // LISTENER + 64
    protected static final int CONSTANT_LAYER = 0;
    /**
     * Handler message codes. Codes 0 and 1 wake the worker waiting in doReplaceItems or
     * doRemoveAllItems; code 3 only queues a TIME_CHECK action.
     */
    private static final int CLEAR_UI_MESSAGE = 0;
    private static final int UPDATE_UI_MESSAGE = 1;
    private static final int CHECK_TIME_MESSAGE = 3;

    private final Logger log = Logger.getLogger(getClass());
    private final Worker worker = new Worker();
    private final Dispatcher dispatcher = new Dispatcher();
    private final Handler handler = new Handler(Looper.getMainLooper(), dispatcher);
    /**
     * data is filled by onLoadData, icons maps each item to its built icon, and filter holds the
     * entries actually drawn.
     */
    private final List<Data> data = new LinkedList<Data>();
    private final Map<Data, Icon> icons = new HashMap<Data, Icon>();
    /**
     * Keeps insertion order, so the drawn icons follow the order that onFilterData produced, or
     * the order of icons when there is no filtering.
     */
    private final Map<Data, Icon> filter = new LinkedHashMap<Data, Icon>();
    private final MapAdapter mapAdapter;
    private final boolean useDataRequiresLocation;
    private final boolean useLocationFiltersData;
    private final boolean useScreenChangesData;
    private final boolean useTimeChangesData;
    private final boolean useLocationListener;
    private final boolean useLocationChangesData;
    static final Executor executor = Application.getPool();
    /**
     * locationLock guards the reported location and the wait/notify pair between updateLocation
     * and ensureLocationAvailable. infoLock guards copying the reported map position.
     */
    private final Object locationLock = new Object();
    private final Object infoLock = new Object();
    /**
     * The location the current filter was computed for. It is compared by reference so an
     * unchanged location skips refiltering, and it is reset to null whenever the filter must be
     * rebuilt.
     */
    private Location filteredLocation;
    private final DataPosition dataPosition = new DataPosition();
    /**
     * lastPositionReport is written by caller threads. lastPositionUpdate is the copy the worker
     * takes and uses for loading, checks and filtering.
     */
    private final DataPosition lastPositionReport = new DataPosition();
    private final DataPosition lastPositionUpdate = new DataPosition();
    private boolean dataLoaded = false;
    private boolean symbolLoaded = false;
    private final CheckLayerResult checkResult = new CheckLayerResult();
    private boolean enabled = false;
    private boolean started = false;
    private boolean displaying = false;
    /**
     * elapsedRealtime at the last data load, used as the base for the expiry countdown.
     */
    private long time = 0;

    MapLayer(MapAdapter mapAdapter, int flags) {
        this.mapAdapter = mapAdapter;
        // Each flag is true only when all bits of its mask are present in flags.
        useLocationChangesData = (flags & LOCATION_CHANGES_DATA) == LOCATION_CHANGES_DATA;
        useDataRequiresLocation = (flags & LOCATION_REQUIRED) == LOCATION_REQUIRED;
        useLocationFiltersData = (flags & LOCATION_FILTERS_DATA) == LOCATION_FILTERS_DATA;
        useScreenChangesData = (flags & SCREEN_CHANGES_DATA) == SCREEN_CHANGES_DATA;
        useTimeChangesData = (flags & TIME_CHANGES_DATA) == TIME_CHANGES_DATA;
        useLocationListener = (flags & LOCATION_LISTENER) == LOCATION_LISTENER;

        if (useLocationChangesData && useScreenChangesData) {
            throw new IllegalArgumentException("The data can not update using both LOCATION and SCREEN changes. Use SCREEN data and LOCATION filtering instead");
        }

        // Registers the layer with the adapter once the mode flags are fixed.
        mapAdapter.integrate(this);
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public synchronized final void setEnabled(boolean enabled) {
        // A layer can only be switched on once the adapter is created. Switching off is never
        // blocked.
        enabled &= mapAdapter.created();

        if (this.enabled != enabled) {
            this.enabled = enabled;

            log.debug("setEnabled = %s", enabled);
            // Loading and unloading happen on the worker thread, not on the caller's thread.
            worker.add(Action.STATE_CHANGED);
        }
    }

    protected final Context getContext() {
        return mapAdapter.getContext();
    }

    protected void onFilterData(Collection<Data> data, Collection<Data> destination, Location location) {
        throw new UnsupportedOperationException();
    }

    protected boolean isDataObsolete(MapPosition oldInfo, MapPosition newInfo) {
        throw new UnsupportedOperationException();
    }

    protected final long getDataTimeLeft() {
        // Gives the milliseconds remaining before the data expires. For example, with a 60000 ms
        // expiry, a load at 100000 and now at 130000, it returns 60000 - 130000 + 100000 = 30000.
        return getExpirationTimeMillis() - SystemClock.elapsedRealtime() + time;
    }

    protected long getExpirationTimeMillis() {
        throw new UnsupportedOperationException();
    }

    private void doAction(Action action) {
        switch (action) {
            case STATE_CHANGED:
                doStateChanged();
                break;
            case REFRESH:
                doRefresh();
                break;
            case LOCATION_CHANGED:
                doLocationChanged();
                break;
            case TIME_CHECK:
                doTimeCheck(true);
                break;
            case DATA_CHECK:
                doCheckDataInvalidated();
                break;
        }
    }

    /**
     * onCheck may mark the result invalid. A soft update then reloads only the parts the result
     * flags.
     */
    private void doCheckDataInvalidated() {
        if (dataLoaded) {
            checkResult.init();
            onCheck(checkResult);

            if (checkResult.invalid) {
                log.debug("doCheckDataInvalidated");
                doUpdateData(true);
            }
        }
    }

    private void doLoadSymbols() {
        if (dataLoaded && !symbolLoaded) {
            log.debug("doLoadSymbols");
            onLoadResources();

            // For each item, the symbol is built first and then the icon is built from it.
            for (Data data : this.data) {
                MapSymbol info = onLoadSymbol(data);
                Icon icon = onLoadIcon(data, info);
                icons.put(data, icon);
            }

            symbolLoaded = true;
            onLoadCompleted(icons);

            // Without location filtering every icon is shown. Otherwise doFilter picks the subset,
            // which may wait for a location.
            if (!useLocationFiltersData) {
                filter.putAll(icons);
            } else {
                doFilter();
            }
        }
    }

    private void doUnloadSymbols() {
        if (symbolLoaded) {
            log.debug("doUnloadSymbols");
            icons.clear();
            // Clearing the filtered location forces the next doFilter to recompute against the
            // reloaded icons.
            filteredLocation = null;

            symbolLoaded = false;
        }
    }

    private void doLocationChanged() {
        if (useLocationListener) {
            synchronized (locationLock) {
                // Reference comparison: if no new Location object was reported since the last
                // update, there is nothing to do.
                if (lastPositionUpdate.getLocation() == lastPositionReport.getLocation()) {
                    return;
                }

                lastPositionUpdate.set(lastPositionReport.getLocation());
            }

            // The hook runs only on a started layer. Its result may request a soft data or icon
            // reload.
            if (started) {
                checkResult.init();
                onLocationChanged(lastPositionUpdate.getLocation(), checkResult);
                
                if (checkResult.invalid) {
                    doUpdateData(true);
                }
            }
            
            // doRefresh copies the latest map position and may reload data. doFilter then
            // re-selects items for the new location.
            doRefresh();
            doFilter();
        }
    }


    protected void onLocationChanged(Location location, CheckLayerResult output) {
    }

    private void doCheckData() {
        if (dataLoaded) {
            // Position-driven layers reload fully when the subclass says the data loaded for
            // dataPosition is obsolete. Otherwise time-driven layers check their expiry.
            if ((useScreenChangesData || useLocationChangesData) && isDataObsolete(dataPosition, lastPositionUpdate)) {
                doUpdateData(false);
            } else if (useTimeChangesData) {
                doTimeCheck(true);
            }
        }
    }

    private void doUpdateData(boolean softly) {
        log.debug("doUpdateData = %s", softly);

        // A soft update reloads data or icons only when the last onCheck or onLocationChanged set
        // the matching flag. A hard update reloads both.
        if (!softly || checkResult.invalidateData) {
            doUnloadData();
            doLoadData();
        }

        // Icons are rebuilt only if they had been built, so a disabled or not-yet-loaded layer
        // stays unloaded.
        if (symbolLoaded) {
            if (!softly || checkResult.invalidateIcons) {
                doUnloadSymbols();
                doLoadSymbols();
                doReplaceItems();
            }
        }
    }

    /**
     * With start true, checks the remaining time of displayed data and either reloads it or
     * schedules the next check. With start false, it restarts the countdown from now for freshly
     * loaded data.
     */
    private void doTimeCheck(boolean start) {
        if (dataLoaded) {
            if (start) {
                if (displaying) {
                    long timeLeft = getDataTimeLeft();

                    if (timeLeft <= 0) {
                        doUpdateData(false);
                    } else {
                        // Removing the pending message first keeps at most one expiry check
                        // queued.
                        handler.removeMessages(CHECK_TIME_MESSAGE);
                        handler.sendEmptyMessageDelayed(CHECK_TIME_MESSAGE, timeLeft);
                    }
                }
            } else {
                time = SystemClock.elapsedRealtime();
                handler.removeMessages(CHECK_TIME_MESSAGE);
                handler.sendEmptyMessageDelayed(CHECK_TIME_MESSAGE, getExpirationTimeMillis());
            }
        }
    }

    private void doFilter() {
        if (useLocationFiltersData && symbolLoaded) {
            log.debug("doFilter");

            // May block until a first location arrives.
            ensureLocationAvailable();

            // Same Location object as the last filter run, so the current filter still holds.
            if (filteredLocation == lastPositionUpdate.getLocation()) {
                return;
            }

            filteredLocation = lastPositionUpdate.getLocation();
            filter.clear();

            // The subclass writes the kept items into this list. Each one's icon is looked up from
            // icons, and an item without an icon maps to null.
            Collection<Data> filtered = new LinkedList<Data>();
            onFilterData(data, filtered, filteredLocation);

            for (Data data : filtered) {
                Icon icon = icons.get(data);
                filter.put(data, icon);
            }

            // Pushes the new subset to the map, but only if the layer is started and displaying.
            doReplaceItems();
        }
    }


    private void doLoadData() {
        if (!dataLoaded) {
            log.debug("doLoadData");

            // Layers that need a location block here until one has been reported.
            if (useDataRequiresLocation) {
                ensureLocationAvailable();
            }

            dataPosition.set(lastPositionUpdate);
            dataPosition.set(lastPositionUpdate.getLocation());

            // The subclass fills data for this position, and doCheckData later compares that
            // position with newer ones.
            onLoadData(data, dataPosition);
            dataLoaded = true;

            // Loading starts the expiry countdown for time-driven layers.
            if (useTimeChangesData) {
                doTimeCheck(false);
            }

            log.debug("doLoadData size = %d", data.size());
        }
    }

    private boolean doUnloadData() {
        if (dataLoaded) {
            log.debug("doUnloadData");

            data.clear();
            filter.clear();
            filteredLocation = null;

            dataPosition.clear();
            dataLoaded = false;
            // Cancels any pending expiry check, since there is no data left to expire.
            handler.removeMessages(CHECK_TIME_MESSAGE);

            return true;
        }

        return false;
    }

    private void doStateChanged() {
        log.debug("doStateChanged = %s", enabled);

        // The location is taken first so loading sees it. Data comes before symbols, and starting
        // last lets doRefresh show the finished icons.
        if (enabled) {
            doLocationChanged();
            doLoadData();
            doLoadSymbols();
            doStart();
        } else {
            doStop();
            doUnloadSymbols();
            // onFreeResources runs only when data had actually been loaded.
            if (doUnloadData()) {
                onFreeResources();
            }
        }
    }

    private void doRefresh() {
        if (started) {
            synchronized (infoLock) {
                // The map position reported by refresh becomes the worker's copy before the
                // visibility test.
                lastPositionUpdate.set(lastPositionReport);
            }

            boolean refresh = isLayerVisible(lastPositionUpdate);

            // Items are pushed or cleared only when visibility changes. Otherwise the UI keeps its
            // current items.
            if (refresh != displaying) {
                log.debug("doRefresh = %s", refresh);
                displaying = refresh;

                if (displaying) {
                    doReplaceItems();
                } else {
                    doRemoveAllItems();
                }
            }

            // While displayed, each refresh also tests whether the data needs reloading.
            if (displaying) {
                doCheckData();
            }
        } else {
            log.warn("doRefresh failed in stopped layer");
        }
    }

    private void doStart() {
        if (!started) {
            log.debug("doStart");
            started = true;

            doRefresh();
        }
    }

    private void doStop() {
        if (started) {
            log.debug("doStop");

            doRemoveAllItems();
            started = false;
            displaying = false;
        }
    }

    // blocks until the UI thread has applied the items
    private void doReplaceItems() {
        if (started && displaying) {
            log.debug("doReplaceItems on UI = %d", filter.size());

            // The worker holds the dispatcher monitor from sending until wait, and handleMessage
            // needs the same monitor to notify. The main thread therefore cannot notify before the
            // worker is waiting.
            synchronized (dispatcher) {
                handler.sendEmptyMessage(UPDATE_UI_MESSAGE);
                try {
                    dispatcher.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Like doReplaceItems, but asks the UI to clear the layer, and it needs only started, not
     * displaying.
     */
    private void doRemoveAllItems() {
        if (started) {

            log.debug("doRemoveAllItems on UI");

            synchronized (dispatcher) {
                handler.sendEmptyMessage(CLEAR_UI_MESSAGE);
                try {
                    dispatcher.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }
    
    /**
     * Waits on locationLock until updateLocation reports a location. An interrupt also ends the
     * wait.
     */
    private void ensureLocationAvailable() {
        synchronized (locationLock) {
            if (lastPositionReport.getLocation() == null) {
                try {
                    locationLock.wait();
                } catch (InterruptedException e) {
                }

                lastPositionUpdate.set(lastPositionReport.getLocation());
            }
        }
    }

    final void updateLocation(Location location) {
        synchronized (locationLock) {
            lastPositionReport.set(location);
            // Wakes a worker blocked in ensureLocationAvailable.
            locationLock.notify();
        }

        // The location is always stored, but only an enabled listening layer reacts to it at once.
        if (enabled && useLocationListener) {
            log.debug("updateLocation");
            worker.add(Action.LOCATION_CHANGED);
        }
    }

    final void refresh() {
        synchronized (infoLock) {
            // Stores the adapter's current position even when disabled, so enabling later sees it.
            lastPositionReport.set(mapAdapter.getPosition());
        }

        if (enabled) {
            worker.add(Action.REFRESH);
        }
    }

    protected boolean isLayerEnabled() {
        return true;
    }

    protected boolean isLayerVisible(MapInfo mapInfo) {
        return true;
    }

    protected final Icon getIcon(Data data) {
        return icons.get(data);
    }

    protected void onCheck(CheckLayerResult result) {
    }

    protected abstract void onLoadResources();

    protected void onFreeResources() {
    }

    protected void onLoadCompleted(Map<Data, Icon> data) {
    }

    protected abstract void onLoadData(Collection<Data> data, MapPosition info);

    protected abstract MapSymbol onLoadSymbol(Data data);

    protected abstract void redraw();

    protected abstract void updateLayer(Collection<Icon> icons);

    protected abstract Icon onLoadIcon(Data data, MapSymbol md);

    /**
     * Syncs the enabled state with the subclass's answer, then asks for an invalidation check.
     */
    final void onStateCheck() {
        setEnabled(isLayerEnabled());
        checkDataInvalidated();
    }

    protected void checkDataInvalidated() {
        if (enabled) {
            worker.add(Action.DATA_CHECK);
        }
    }

    final void stop() {
        worker.stop();
    }

    protected final void runOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }

    protected final void runOnUIThread(long time, Runnable runnable) {
        handler.postDelayed(runnable, time);
    }

    protected final void startAnimation(Animation listener) {
        startAnimation(1000, listener);
    }

    protected final void startAnimation(long duration, Animation listener) {
        startAnimation(duration, 0, listener);
    }

    /**
     * Animates a fraction from 0 to 1 over duration milliseconds, calling the listener and redraw
     * on each frame. A null listener or a non-positive duration does nothing.
     */
    protected final void startAnimation(long duration, long delay, final Animation listener) {
        if (listener != null && duration > 0) {
            final ValueAnimator animator = ValueAnimator.ofFloat(0, 1)
                    .setDuration(duration);

            animator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            listener.onAnimationUpdate(value);
                            redraw();
                        }
                    });

            dispatcher.animate(animator, duration, delay);
        }
    }

    public interface Animation {
        void onAnimationUpdate(float fraction);
    }

    private enum Action {
        STATE_CHANGED, REFRESH, LOCATION_CHANGED, TIME_CHECK, DATA_CHECK, STOP
    }

    private class Dispatcher implements Handler.Callback {
        /**
         * elapsedRealtime at which the most recently started animation ends, used to queue later
         * animations after it.
         */
        private volatile long animationTime = 0;

        public boolean handleMessage(Message message) {
            synchronized (dispatcher) {
                switch (message.what) {
                    case CLEAR_UI_MESSAGE:
                        log.debug("execute CLEAR_UI_MESSAGE");
                        updateLayer(null);
                        break;
                    case UPDATE_UI_MESSAGE:
                        log.debug("execute UPDATE_UI_MESSAGE");
                        updateLayer(filter.values());
                        break;
                    case CHECK_TIME_MESSAGE:
                        log.debug("execute CHECK_TIME_MESSAGE");
                        worker.add(Action.TIME_CHECK);
                        // Returns without notify because no worker waits on a time check. It only
                        // queues the action.
                        return true;
                    default:
                        log.debug("unknown message %d", message.what);
                }

                dispatcher.notify();
            }

            return true;
        }

        public void animate(final ValueAnimator animator, final long interval, long delay) {
            long curtime = SystemClock.elapsedRealtime();
            // If an earlier animation is still running, this one is pushed back until it ends. For
            // example, an animation ending 400 ms from now plus a delay of 100 ms gives 500 ms.
            long gap = animationTime - curtime;

            if (gap > 0) {
                delay += gap;
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationTime = SystemClock.elapsedRealtime() + interval;
                    animator.start();
                }
            }, delay);
        }
    }

    private final class Worker implements Runnable {
        private final Deque<Action> queue = new LinkedList<Action>();
        private final Set<Action> index = new HashSet<Action>();
        private boolean running = false;

        /**
         * A pending action is moved to the end rather than queued twice. For example, [REFRESH,
         * DATA_CHECK] plus REFRESH becomes [DATA_CHECK, REFRESH].
         */
        void add(Action action) {
            synchronized (queue) {
                if (index.contains(action)) {
                    queue.remove(action);
                } else {
                    index.add(action);
                }

                queue.add(action);

                // A running loop is woken. Otherwise the first add starts the loop on the
                // executor.
                if (running) {
                    queue.notify();
                } else {
                    running = true;
                    executor.execute(this);
                }
            }
        }

        @Override
        public void run() {
            while (running) {
                Action action = null;

                synchronized (queue) {
                    // An empty queue makes the loop wait for add. The pass then ends with a null
                    // action and tries again.
                    if (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                        }
                    } else {
                        action = queue.removeFirst();
                        index.remove(action);
                    }
                }

                // STOP ends the loop, and the next add starts a new run.
                if (action == Action.STOP) {
                    synchronized (queue) {
                        running = false;
                    }
                } else if (action != null) {
                    doAction(action);
                }
            }
        }

        public void stop() {
            synchronized (queue) {
                if (running) {
                    add(Action.STOP);
                }
            }
        }
    }
}
