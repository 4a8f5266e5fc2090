/*
 * Base for map layers whose objects are loaded in the background around the device location and
 * drawn from one shared list. updateLocation decides from the configured range and the distance
 * moved whether a reload is due. refresh then either loads through getLayerObjects off the UI
 * thread or clears the list. The isUpdating flag blocks further location-driven updates from the
 * start of a reload until the list has been replaced or cleared. Subclasses supply the ranges,
 * icons, drawing and the objects themselves.
 */
package de.calvania.specialpro.layer;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.preferences.Settings;

import java.util.LinkedList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;

public abstract class BaseLayer<T> extends Layer {

    private byte lastZoomLevel;
    private final List<T> data = new LinkedList<>();
    private Location lastLocation = null;
    private int lastRangeUpdated = -1;
    private boolean isUpdating = false;
    private Settings mConfig = Settings.getInstance();
    private String TAG = getClass().getSimpleName();
    protected Context context;

    private final int[] rangeInKilometers;

    /**
     * context is set before the two hooks run, since both may use it. The hooks run before
     * subclass field initializers, so a subclass field with an initializer would overwrite what
     * initializeLayerComponents assigned.
     */
    public BaseLayer(Context context) {
        super();
        this.context = context;
        rangeInKilometers = configureRangesArray();
        initializeLayerComponents();
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The zoom is recorded before the visibility check, so isShowing and subclass tap handling
        // use the latest frame's zoom.
        lastZoomLevel = zoomLevel;
        if (!isShowing()) {
            return;
        }

        // Locked against fillLayerData and unload replacing the contents from another thread.
        synchronized (data) {
            for (final T o : data) {
                if (o != null) {
                    drawObject(o, boundingBox, zoomLevel, canvas, topLeftPoint);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        unload();
        super.onDestroy();
    }

    /**
     * A reload happens on the first location, when the configured range changed, or after moving
     * at least minimalMovementDistanceToUpdateLayer meters (Location.distanceTo measures in
     * meters). Calls arriving while a reload is under way are ignored.
     */
    public void updateLocation(Location location) {
        if (!isUpdating) {
            isUpdating = true;
            boolean needsUpdate = lastLocation == null;

            if (lastLocation != null) {
                needsUpdate = lastRangeUpdated != getLayerRange();
                if (!needsUpdate) {
                    needsUpdate = lastLocation.distanceTo(location) >= minimalMovementDistanceToUpdateLayer();
                }
            }

            if (lastRangeUpdated != getLayerRange()) {
                needsUpdate = true;
            }

            if (needsUpdate) {
                lastLocation = location;
                lastRangeUpdated = getLayerRange();
                refresh();
            } else {
                // No reload is needed, so the flag is released here; otherwise fillLayerData or
                // unload releases it.
                isUpdating = false;
            }
        }
    }

    public void refresh() {
        if (mConfig == null) {
            mConfig = Settings.getInstance();
        }

        // Loads when the layer is enabled and either a location is known or the subclass needs
        // none; in every other case the layer is emptied.
        if (isLayerEnabled() && (lastLocation != null || !needLocationToFill())) {
            load();
        } else {
            unload();
        }
    }

    private void load() {
        // Before Lollipop the load runs as an AsyncTask on the shared pool; from Lollipop on it
        // runs through AsynchronousTask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    Log.d(TAG, "run: update started with AsyncTask");
                    fillLayerData();
                    Log.d(TAG, "run: update finished");
                    return null;
                }
            }.executeOnExecutor(Application.getPool());
        } else {
            new AsynchronousTask(new AsynchronousTask.CallBack() {
                @Override
                public void doInBackground() {
                    Log.d(TAG, "run: update started with AsynchronousTask");
                    fillLayerData();
                    Log.d(TAG, "run: update finished");
                }
            }).start();
        }
    }

    private void fillLayerData() {
        List<T> layerObjects;
        try {
            layerObjects = getLayerObjects();
        }catch(Exception e) {
            e.printStackTrace();
            // A failing query empties the layer instead of keeping stale objects, and still
            // reaches the flag reset below.
            layerObjects = new LinkedList<>();
        }

        synchronized (data) {
            data.clear();
            data.addAll(layerObjects);
            // Released under the data lock, together with the list swap.
            isUpdating = false;
        }
    }


    private void unload() {
        synchronized (data) {
            data.clear();
            isUpdating = false;
        }
    }

    /**
     * Zoom 0 means the layer is shown at every zoom.
     */
    protected byte getRequiredZoomLevel() {
        return 0;
    }

    /**
     * index comes from settings and must lie within the array returned by configureRangesArray.
     */
    protected int getRangeAtIndex(int index) {
        return rangeInKilometers[index];
    }

    protected List<T> retrieveData() {
        return data;
    }

    protected Location getLastLocation() {
        return lastLocation;
    }

    protected byte getLastZoomLevel() { return lastZoomLevel; }

    protected Settings getConfig() {
        return mConfig;
    }

    /**
     * Uses the zoom of the last draw; before any draw it is 0, so only layers requiring zoom 0
     * count as showing.
     */
    public boolean isShowing() {
        return lastZoomLevel >= getRequiredZoomLevel();
    }

    /**
     * @return Return a range in km, which is representative for the current layer
     */
    protected abstract int getLayerRange();

    protected abstract double minimalMovementDistanceToUpdateLayer();

    protected abstract boolean isLayerEnabled();

    protected abstract List<T> getLayerObjects();

    protected abstract void initializeLayerComponents();

    protected abstract Bitmap getIcon(T o);

    protected abstract void drawObject(T o, BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint);

    protected abstract int[] configureRangesArray();

    protected abstract boolean needLocationToFill();
}
