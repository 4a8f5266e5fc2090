/*
 * Keeps a list of items and a map from each item to its marker, and shows those markers on a map
 * while the layer is started and canBeDisplayed allows it. Loading runs on loadThread, which fills
 * the list and then the marker map through the abstract hooks. Later reloads and map-interface
 * swaps run on checkThread, which stops the layer, rebuilds what was marked obsolete and starts it
 * again. All lifecycle flags are read and changed under one lock, so load, unload, start and stop
 * may arrive in any order. The final decision to show or hide markers is made in updateVisibility,
 * which is driven by map events once the layer is bound.
 */
package de.calvania.specialpro.layers_vtm;

import android.content.Context;

import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.AsynchronousTask;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.map.Map;

abstract class VTMLayer<DataType> implements Map.UpdateListener {

    /**
     * Guards every lifecycle flag below; Java monitors are reentrant, so unload can call stop
     * while already holding it.
     */
    private final Object lock = new Object();

    private final List<DataType> data = new LinkedList<>();
    private final java.util.Map<DataType, MarkerItem> symbols = new
            LinkedHashMap<>();

    private boolean started = false;
    private boolean loaded = false;
    private boolean startPending = false;
    private boolean loadPending = false;
    private boolean unloadPending = false;
    private boolean loadLaunched = false;
    private boolean reloadData = false;
    private boolean reloadSymbols = false;
    private boolean displaying = false;
    private MapInterface mapInterface;
    private MapInterface pendingMapInterface;
    private final AsynchronousTask loadThread;
    private final AsynchronousTask checkThread;

    public VTMLayer(MapInterface mi) {
        this.mapInterface = mi;

        // Loads once: the work runs only if load() queued it and it was not cancelled before it
        // started.
        AsynchronousTask.UICallBack loadCallBack = new AsynchronousTask.UICallBack
                () {

            @Override
            public void onPreExecute() {
                synchronized (lock) {
                    // Turning loadPending into loadLaunched marks the load as in flight, so
                    // unload() defers to onPostExecute instead of clearing half-loaded data.
                    if (loadPending) {
                        loadPending = false;
                        loadLaunched = true;
                    } else {
                        return;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                boolean start = false;
                synchronized (lock) {
                    // An empty data list leaves the layer not loaded, so a pending start stays
                    // pending.
                    loaded = isDataLoaded();
                    loadLaunched = false;

                    // An unload requested during the load is applied now, and any pending start is
                    // then dropped.
                    if (unloadPending) {
                        unloadPending = false;
                        unload();
                    } else {
                        start = startPending;
                    }
                }

                if (start) {
                    start();
                }
            }

            @Override
            public void doInBackground() {
                synchronized (lock) {
                    if (!loadLaunched) {
                        return;
                    }
                }
                // uses the context of the map interface passed to the constructor
                onLoadData(mi.getContext(), data);
                onLoadSymbols(mi.getContext(), symbols, data);
            }

            @Override
            public void onProgressUpdate() {

            }
        };

        // Rebuilds obsolete data and symbols and swaps in a pending map interface; the three
        // fields carry the decision from onPreExecute to the later steps of the same run.
        AsynchronousTask.UICallBack checkCallBack = new AsynchronousTask.UICallBack() {

            private boolean data = false;
            private boolean symbols = false;
            private boolean wasStarted = false;

            @Override
            public void onPreExecute() {

                data = false;
                symbols = false;
                wasStarted = false;

                synchronized (lock) {
                    // Before the first load only the map-interface swap happens, because every
                    // flag stays false.
                    if (!loaded) {
                        return;
                    }

                    if (reloadData) {
                        reloadData = false;
                        // New data always needs new symbols, so a data reload implies a symbol
                        // reload.
                        reloadSymbols = true;
                        data = true;
                    }
                    if (reloadSymbols) {
                        reloadSymbols = false;
                        symbols = true;
                    }

                    wasStarted = started;
                }

                if (wasStarted) {
                    // Stopping first removes the old markers from the map before the collections
                    // are rebuilt.
                    stop();
                }

            }

            @Override
            public void onPostExecute() {
                if (wasStarted || startPending) {
                    start();
                }
            }

            @Override
            public void doInBackground() {
                if (symbols) {
                    onUnloadSymbols(VTMLayer.this.symbols);
                }

                if (pendingMapInterface != null) {
                    mapInterface = pendingMapInterface;
                    pendingMapInterface = null;
                }

                if (data) {
                    onUnloadData(VTMLayer.this.data);
                    onLoadData(mi.getContext(), VTMLayer.this.data);
                }

                if (symbols) {
                    onLoadSymbols(mi.getContext(), VTMLayer.this.symbols, VTMLayer.this.data);
                }
            }

            @Override
            public void onProgressUpdate() {

            }
        };

        loadThread = new AsynchronousTask(loadCallBack);
        checkThread = new AsynchronousTask(checkCallBack);
    }

    /**
     * The new interface is only recorded here; it replaces the current one in the check task's
     * background step.
     */
    protected final void updateMap(MapInterface mi) {
        if (mapInterface != mi) {
            pendingMapInterface = mi;
        }
        if (pendingMapInterface != null || reloadData || reloadSymbols) {
            checkThread.start();
        }
    }

    protected abstract void onLoadData(Context ctx, List<DataType> data);

    protected abstract void onLoadSymbols(Context ctx, java.util
            .Map<DataType, MarkerItem> output, List<DataType> data);

    protected void onUnloadData(List<DataType> data) {
        data.clear();
    }

    protected void onUnloadSymbols(java.util.Map<DataType, MarkerItem> data) {
        data.clear();
    }

    protected abstract void onStart(MapInterface mapInterface,
                                    Collection<MarkerItem> symbols);

    protected abstract void onStop(MapInterface mapInterface, Collection<MarkerItem> symbols);


    public final void start() {
        synchronized (lock) {
            if (started) {
                return;
            }
            if (!loaded) {
                startPending = true;
                return;
            }
            started = true;
            startPending = false;
        }
        mapInterface.getMap().events.bind(this);
        updateVisibility();
    }

    public final void stop() {
        synchronized (lock) {
            if (startPending) {
                startPending = false;
            }
            if (!started) {
                return;
            }
            started = false;
        }
        mapInterface.getMap().events.unbind(this);
        updateVisibility();
    }

    public final void load() {
        synchronized (lock) {
            // Ignores repeat calls while a load is queued, running or already finished.
            if (!loaded && !loadPending && !loadLaunched) {

                loadPending = true;
                loadThread.start();

            }
            // A later load cancels an unload that was waiting for a running load.
            unloadPending = false;

        }
    }

    public final void unload() {
        synchronized (lock) {
            if (loaded) {
                loaded = false;
                stop();
                onUnloadData(data);
                onUnloadSymbols(symbols);
            } else if (loadLaunched) {
                unloadPending = true;
            } else if (loadPending) {
                // Cancelling a queued load makes its onPreExecute and doInBackground do nothing.
                loadPending = false;
            }
        }
    }

    protected final boolean isDataLoaded() {
        return !data.isEmpty();
    }

    public final void setDataObsolete() {
        synchronized (lock) {
            reloadData = true;
        }
    }

    public final void setSymbolsObsolete() {
        synchronized (lock) {
            reloadSymbols = true;
        }
    }

    /**
     * Has no effect before the first load; the flags set by the two obsolete calls stay set until
     * a check runs.
     */
    public final void applyChanges() {
        synchronized (lock) {
            if (!loaded) {
                return;
            }
            checkThread.start();
        }
    }

    @Override
    public final void onMapEvent(Event event, MapPosition pos) {
        updateVisibility(pos);
    }

    protected final void updateVisibility() {
        updateVisibility(mapInterface.getMap().getMapPosition());
    }

    /**
     * displaying remembers the last hook that was called, so onStart and onStop are only called on
     * a change. For example, if the layer is started and can be displayed while displaying is
     * false, onStart runs once, and later map events with the same result call nothing.
     */
    protected final void updateVisibility(MapPosition cmp) {
        boolean value = started && canBeDisplayed(cmp);
        if (displaying != value) {
            if (value) {
                onStart(mapInterface, symbols.values());
            } else {
                onStop(mapInterface, symbols.values());
            }
            displaying = value;
        }
    }

    /**
     * Subclasses override this to hide markers at some map positions; the default always allows
     * them.
     */
    protected boolean canBeDisplayed(MapPosition mapPosition) {
        return true;
    }

}
