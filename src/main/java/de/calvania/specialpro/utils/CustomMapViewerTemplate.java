/*
 * Template activity for a mapsforge map screen. onCreate runs createMapViews, createTileCaches,
 * createLayers and createControls in that order; subclasses supply the layout, view id, map file
 * name, render theme, layers and tile caches. The caches exist before createLayers runs, and the
 * controls come last, once the view and its layers are in place. The start position comes from the
 * map file's stored start position, else (0, 0) at zoom 12. It is applied only while the model has
 * not yet been moved.
 */
package de.calvania.specialpro.utils;

import android.os.Bundle;

import de.calvania.specialpro.application.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

/**
 * Base of the mapsforge map screen: sets up a CustomMapView from the layout, its tile caches,
 * layers and controls, in that order, and tears them down on destroy.
 */
public abstract class CustomMapViewerTemplate extends BaseActivity {

    protected CustomMapView mapView;
    /**
     * Filled by subclasses in createTileCaches and emptied in onDestroy.
     */
    protected List<TileCache> tileCaches = new ArrayList<>();

    protected abstract int getLayoutId();

    protected abstract int getMapViewId();

    protected abstract String getMapFileName();

    protected abstract XmlRenderTheme getRenderTheme();

    protected abstract void createLayers();

    protected abstract void createTileCaches();

    protected void createControls() {
        initializePosition(mapView.getModel().mapViewPosition);
    }

    /**
     * Inflates the layout and takes the map view from it.
     */
    protected void createMapViews() {
        setContentView(getLayoutId());
        // The cast throws ClassCastException if the layout puts another view class at this id.
        mapView = (CustomMapView) findViewById(getMapViewId());
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(true);
    }

    protected MapPosition getDefaultInitialPosition() {
        return new MapPosition(new LatLong(0, 0), (byte) 12);
    }

    /**
     * The map file's start position when it has one, else the default.
     */
    protected MapPosition getInitialPosition() {
        // Builds a new MapFile from getMapFileDirectory and getMapFileName on every call.
        MapDataStore mapFile = getMapFile();
        if (mapFile.startPosition() != null) {
            Byte startZoomLevel = mapFile.startZoomLevel();
            // A map file with a start position but no start zoom uses zoom 12, the same as the
            // default.
            byte zoomLevel = startZoomLevel != null ? startZoomLevel : (byte) 12;
            return new MapPosition(mapFile.startPosition(), zoomLevel);
        }
        return getDefaultInitialPosition();
    }

    protected File getMapFileDirectory() {
        // App-specific external storage; the file named by getMapFileName is looked for directly
        // in it.
        return getExternalFilesDir(null);
    }

    protected MapDataStore getMapFile() {
        return new MapFile(new File(getMapFileDirectory(), getMapFileName()));
    }

    protected String getPersistableId() {
        return getClass().getSimpleName();
    }

    /**
     * Sets the initial position only while the model is still at its (0, 0) start.
     */
    protected IMapViewPosition initializePosition(IMapViewPosition mvp) {
        LatLong center = mvp.getCenter();
        // Only the (0, 0) start counts as unset, so a position the model already holds is kept. A
        // real position at exactly (0, 0) would also be replaced.
        if (center.equals(new LatLong(0, 0))) {
            mvp.setMapPosition(getInitialPosition());
        }
        return mvp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createMapViews();
        createTileCaches();
        createLayers();
        createControls();
    }

    @Override
    protected void onDestroy() {
        // Releases the view and its layers, then the graphic factory's resource bitmap cache.
        mapView.destroyAll();
        AndroidGraphicFactory.clearResourceMemoryCache();
        tileCaches.clear();
        super.onDestroy();
    }
}
