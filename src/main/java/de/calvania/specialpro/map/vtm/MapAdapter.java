/*
 * Connects a VTM MapView to the app's generic map adapter. The constructor prepares the default
 * marker symbol, the position wrapper, the factories and the controls. onLoad then opens the map
 * file named in Settings and builds the base, theme and label layers, while onStart and onStop
 * bind and unbind this adapter to map events. Each position event refreshes the shared
 * PositionWrapper before reporting the change. The icon and path updaters each add their own layer
 * to the same map.
 */
package de.calvania.specialpro.map.vtm;

import android.util.Log;

import de.calvania.specialpro.R;
import de.calvania.specialpro.mapsim.core.LayerUpdater;
import de.calvania.specialpro.mapsim.core.LoadCallback;
import de.calvania.specialpro.mapsim.map.MapControls;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import org.oscim.android.MapView;
import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.event.Event;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.vector.OsmTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

public final class MapAdapter
        extends de.calvania.specialpro.mapsim.core.MapAdapter<MapView, Icon, Path>
        implements Map.UpdateListener {

    /**
     * Passed to each IconUpdater as its layer's default marker.
     */
    private final MarkerSymbol defaultSymbol;
    private final Map map;
    private final PathFactory pathFactory;
    private final PositionWrapper mapPosition;
    private final SymbolFactory symbolFactory;
    private final MapControls controls;

    /**
     * Static, so it is shared by every adapter in the process. Only the first successful load
     * moves the map to the default position; later loads keep the existing view.
     */
    private static boolean firstLoad = true;

    public MapAdapter(MapView mapView, LoadCallback callback) {
        super(mapView, callback);

        this.map = mapView.map();

        defaultSymbol = GraphicTools.createSymbol(mapView.getContext(), R.drawable.autoroute_cross, 1.0d);
        // Wraps the map's current position and viewport; onMapEvent swaps in fresh values later.
        this.mapPosition = new PositionWrapper(mapView.map().getMapPosition(), mapView.map().viewport());
        this.symbolFactory = new SymbolFactory(getContext());
        this.pathFactory = new PathFactory();
        this.controls = new MapControlsImpl(this.map);
    }

    @Override
    public MapControls getControls() {
        return controls;
    }

    @Override
    protected boolean onLoad(MapView view) {
        Settings settings = Settings.getInstance();

        // Map file source
        MapFileTileSource tileSource;
        // This source serves zoom levels 1 to 20.
        tileSource = new MapFileTileSource(1, 20);

        String mapPath = Settings.getInstance().getMapPath();

        Log.i("Test", "Map to load: " + mapPath);

        boolean setMapResult = tileSource.setMapFile(mapPath);
        Log.i("Test", "Map Loaded: " + setMapResult );
        // When the file cannot be opened, no layers are added and false is returned, so the caller
        // sees a failed load.
        if(setMapResult) {
            VectorTileLayer baseLayer = new OsmTileLayer(map);

            // Add the base layer
            baseLayer.setTileSource(tileSource);

            map.setBaseMap(baseLayer);

            // Adjust the render theme according to the map type
            map.setTheme(new AssetsRenderTheme(getContext().getAssets(), "", settings.getRenderThemePath()));


            // Add the label layer
            LabelLayer labelLayer = new LabelLayer(map, baseLayer);
            map.layers().add(labelLayer);

            ViewController mapViewport = map.viewport();

            // Minimum zoom level
            mapViewport.setMinZoomLevel(settings.getMinMapZoomLevel());

            // Maximum zoom level
            mapViewport.setMaxZoomLevel(settings.getMaxMapZoomLevel());

            // Rotation is always switched off on load; tilt follows the setting.
            map.getEventLayer().enableRotation(false);
            map.getEventLayer().enableTilt(settings.getTiltModeEnabled());

            // Only on first load we use predefined coordinates and zoom level
            if (firstLoad) {

                double defaultLatitude = 54.5548411;
                double defaultLongitude = 9.7798262;
                int defaultZoomLevel = 17;

                // The current position is modified rather than built from scratch, so its other
                // fields, such as tilt and bearing, are kept.
                MapPosition position = map.getMapPosition();
                position.setPosition(defaultLatitude, defaultLongitude);
                position.setZoomLevel(defaultZoomLevel);
                map.setMapPosition(position);

                firstLoad = false;
            }

            MapInfo mapFileInfo = tileSource.getMapInfo();
            Log.i("Test", "Map Info: " + mapFileInfo);
            if (mapFileInfo != null) {
                // These limits clamp panning to the map file's bounding box in Mercator
                // coordinates. The ternaries put the smaller value of each pair into the min
                // limit, so the limits stay ordered whichever way the projection turns latitude
                // into Y.
                double minY = MercatorProjection.latitudeToY(mapFileInfo.boundingBox.getMinLatitude());
                double maxY = MercatorProjection.latitudeToY(mapFileInfo.boundingBox.getMaxLatitude());
                double minX = MercatorProjection.longitudeToX(mapFileInfo.boundingBox.getMinLongitude());
                double maxX = MercatorProjection.longitudeToX(mapFileInfo.boundingBox.getMaxLongitude());
                mapViewport.setMinX(minX < maxX ? minX : maxX);
                mapViewport.setMaxX(minX > maxX ? minX : maxX);
                mapViewport.setMinY(minY < maxY ? minY : maxY);
                mapViewport.setMaxY(minY > maxY ? minY : maxY);
            }

            // Requests a redraw with the new layers and limits.
            map.updateMap(true);
        }


        Log.i("Test", "Map Load done: " + setMapResult);
        return setMapResult;
    }

    @Override
    protected void onStart(MapView view) {
        // From here until onStop, onMapEvent receives every map event.
        view.map().events.bind(this);
    }

    @Override
    protected final void onStop(MapView view) {
        view.map().events.unbind(this);
    }

    @Override
    protected LayerUpdater<Icon> createSymbolUpdater(boolean clickable) {
        // Each call creates an updater that adds its own marker layer to the map.
        return new IconUpdater(view().map(), defaultSymbol, clickable);
    }

    @Override
    protected LayerUpdater<Path> createPathUpdater() {
        return new PathUpdater(view().map());
    }

    @Override
    protected de.calvania.specialpro.mapsim.map.MapInfo getPosition() {
        return mapPosition;
    }

    @Override
    protected de.calvania.specialpro.mapsim.factory.SymbolFactory<Icon> getSymbolFactory() {
        return symbolFactory;
    }

    @Override
    public PathFactory getPathFactory() {
        return pathFactory;
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        if (e == Map.POSITION_EVENT) {
            // Only position events are handled. The wrapper is refreshed first, so anything
            // reached through reportPositionChanged reads the new zoom and bounds.
            this.mapPosition.setMapPosition(mapPosition, view().map().viewport());

            reportPositionChanged();
        }
    }
}
