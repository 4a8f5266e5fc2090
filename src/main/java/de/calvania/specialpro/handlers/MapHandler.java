/*
 * Binds a VTM map view to its host activity and runs the map side of the screen: it sets up the
 * tile source, layer groups, boat marker and overlays, and reacts to buttons, list clicks, marker
 * taps and boat location changes. The activity creates it through create(), calls load() once the
 * view exists, then forwards onResume, onPause and onDestroy to it. Location updates flow from
 * Boat into onLocationChanged, which redraws the marker, follows the boat in drive mode and
 * notifies the activity through MapListener. Feature modules and layers are started or stopped on
 * every resume from Settings, and tracks are painted off the UI thread by AsyncPainter.
 */
package de.calvania.specialpro.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.adapters.NearObjectsAdapter;
import de.calvania.specialpro.adapters.RoutesAdapter;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.application.BaseActivity;
import de.calvania.specialpro.application.ResultActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.AISDialog;
import de.calvania.specialpro.dialogs.ActionDialogHelper;
import de.calvania.specialpro.dialogs.DynamicDialog;
import de.calvania.specialpro.dialogs.ElwisDialog;
import de.calvania.specialpro.dialogs.FinishRecordingDialog;
import de.calvania.specialpro.dialogs.GPSLostWhileRecordingDialog;
import de.calvania.specialpro.dialogs.PoiInfoDialog;
import de.calvania.specialpro.dialogs.RouteInfoDialog;
import de.calvania.specialpro.dialogs.SendRouteDialog;
import de.calvania.specialpro.dialogs.SimpleAlertDialog;
import de.calvania.specialpro.dialogs.StartRecordingDialog;
import de.calvania.specialpro.layers_vtm.AccuracyBoatLayer;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.layers_vtm.BridgesLayer;
import de.calvania.specialpro.layers_vtm.DistanceMarksVTM;
import de.calvania.specialpro.layers_vtm.GasStationLayer;
import de.calvania.specialpro.layers_vtm.IconLayer;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.ais.AISMarker;
import de.calvania.specialpro.models.elwis.ElwisPoint;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.Reference;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.pegel.PegelEvent;
import de.calvania.specialpro.models.pegel.PegelPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.AISLayer;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.AutoRouteUtils.Graph;
import de.calvania.specialpro.modules.ElwisModule;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.modules.PoiModule;
import de.calvania.specialpro.modules.RouteModule;
import de.calvania.specialpro.modules.TracCarModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;
import de.calvania.specialpro.tools.ImportRoutesHelper;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.Validator;

import java.util.HashMap;

import javax.annotation.Nullable;

import org.oscim.android.MapPreferences;
import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.OsmTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.map.Layers;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.bitmap.BitmapTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

/**
 * Acts as the single listener for map, boat, route-list, marker-gesture and GPS-loss callbacks,
 * and hands itself out as MapInterface and Controls so that modules, layers and dialogs reach the
 * map, boat and adapters through it.
 */
public class MapHandler implements MapInterface,
        ActivityHandler,
        View.OnClickListener,
        Boat.BoatListener,
        RoutesAdapter.TrackChangeListener,
        ItemizedLayer.OnItemGestureListener<MarkerInterface>,
        Controls,
        Map.UpdateListener,
        GPSLostWhileRecordingDialog.GPSLostListener,
        AdapterView.OnItemClickListener {

    /**
     * Layer group ids passed to layers.add(); every id must be registered with addGroup() in
     * load() before any layer is added to it, and external layers and modules are expected to use
     * these same constants.
     */
    public static final int GROUP_AIS = 16;
    public static final int GROUP_AUTO_ROUTE_FLAGS = 12;
    public static final int GROUP_AUTO_ROUTE_POI = 10;
    public static final int GROUP_AUTO_ROUTE_POINTS = 11;
    public static final int GROUP_BOAT = 13;
    public static final int GROUP_BRIDGES = 3;
    public static final int GROUP_ELWIS = 6;
    public static final int GROUP_GAS_STATION = 15;
    public static final int GROUP_INFO_OBJECTS = 9;
    public static final int GROUP_LABELS = 1;
    public static final int GROUP_MAP = 0;
    public static final int GROUP_MARKERS = 2;
    public static final int GROUP_OVERLAY = 14;
    public static final int GROUP_PEGEL = 7;
    public static final int GROUP_POI = 8;
    public static final int GROUP_TRACKS = 5;
    public static final int GROUP_TRACKS_BACKGROUND = 4;
    /**
     * Static scratch position shared by every handler instance: each camera change reads the
     * current position into it, edits it and animates to it, so its values also carry over to the
     * next handler created in the same process.
     */
    private static final MapPosition mapPosition = new MapPosition();
    private static final Logger log = Logger.getLogger(MapHandler.class);
    /**
     * Static, so the fixed start position and forced drive mode apply only to the first handler
     * created in the process, not to ones built after an activity is recreated.
     */
    private static boolean firstLoad = true;
    private final Map map;
    private final MapView mapView;
    private final Activity activity;
    private final MapPreferences prefs;
    /**
     * Runs the lookup for a tap that hit no marker; it reads lastUnknownTap when it starts, so
     * that field must be set before start() is called.
     */
    private final AsynchronousTask searchInBackgroundTask;
    private final Boat boat;
    private final Settings settings;
    private final TileSource tileSource;
    private final MapListener listener;
    private final NearObjectsAdapter objectsAdapter;
    private final RoutesAdapter routesAdapter;
    private final RouteModule recorder = RouteModule.getInstance();
    private final ResultActivity resultActivity;
    /**
     * Last tap that matched no marker; written by onItemSingleTapUp just before the background
     * search starts.
     */
    private MarkerInterface lastUnknownTap;
    private RoutePainter routePainter;
    /**
     * Stays null until load() succeeds, which is why location callbacks check it before touching
     * the boat layers.
     */
    @Nullable
    private IconLayer boatLayer;
    private AccuracyBoatLayer accuracyBoatLayer;
    private MarkLayerHandler markLayerHandler;
    private VectorLayer overlayLayer;
    /**
     * True only after a map source loaded successfully; a failed load leaves it false so the next
     * load() call tries again.
     */
    private boolean loaded = false;
    /**
     * Kept apart from loaded so that a retry after a failed load does not register the layer
     * groups a second time.
     */
    private boolean groupsAdded = false;
    /**
     * Night mode value captured at load time; onResume and load compare it with Settings to detect
     * a change made elsewhere.
     */
    private boolean nightModeEnabled;
    /**
     * Disk tile cache opened in load() for whichever source is used; onDestroy disposes it if it
     * was created.
     */
    private TileCache cache = null;
    /**
     * Held while the auto-route module is active.
     */
    private Graph graphRef;

    /**
     * The intersection bound forces the caller to pass an activity that is also a MapListener and
     * a ResultActivity, so the casts to those types below always succeed; the layout must contain
     * the map view and the button and list ids wired at the end.
     */
    private <T extends Activity & MapListener & ResultActivity> MapHandler(MapView mapView, T activity) {
        this.mapView = mapView;
        this.map = mapView.map();
        this.activity = activity;
        this.resultActivity = (ResultActivity) activity;

        // The generic bound on the constructor guarantees this cast succeeds.
        listener = (MapListener) this.activity; //Activity should implement this interface

        // Map position preferences are keyed by the activity class name, so each activity type
        // keeps its own saved camera.
        prefs = new MapPreferences(this.activity.getClass().getName(), this.activity);
        settings = Settings.getInstance();
        // The callback's fields pass state between its phases: item is captured on the calling
        // thread, feature is filled in the background, and onPostExecute shows the result.
        searchInBackgroundTask = new AsynchronousTask(new AsynchronousTask.UICallBack() {

            private Feature feature;
            private Dialog dialog;
            private MarkerInterface item;

            @Override
            public void onPreExecute() {
                // Copies the shared field now so a later tap cannot change which item the running
                // search uses.
                this.item = lastUnknownTap;
                return;
            }

            @Override
            public void onPostExecute() {
                // Nothing is shown when the lookup found no feature or the dialog cannot display
                // it; an open dialog from an earlier tap is closed first so only one is visible.
                if (feature != null && DynamicDialog.canDisplayFeature(feature)) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    dialog = new DynamicDialog(getContext(), feature);
                    dialog.show();
                }
            }

            @Override
            public void doInBackground() {
                // For unknown taps the marker's uid is expected to hold the raw MotionEvent, which
                // the data source needs along with the point and current viewport.
                MotionEvent mE = MotionEvent.class.cast(MarkerItem.class.cast(item).getUid());
                GeoPoint p = item.getPoint();
                feature = VTMLocalDataSource.getInstance().loadTappedFeature(MapPointImpl.of(p), mE, map.viewport());
                return;
            }

            @Override
            public void onProgressUpdate() {}

        });

        // A map file source limited to the configured zoom range; the viewport limits below use
        // the same two values so the camera cannot zoom past the tiles the source serves.
        tileSource = new MapFileTileSource(settings.getMinMapZoomLevel(), settings.getMaxMapZoomLevel());
        map.viewport().setMinZoomLevel(settings.getMinMapZoomLevel());
        map.viewport().setMaxZoomLevel(settings.getMaxMapZoomLevel());
        // Rotation gestures are turned off, so bearing changes come only from head-up mode in
        // code; tilt follows the saved setting.
        map.getEventLayer().enableRotation(false);
        map.getEventLayer().enableTilt(settings.getTiltModeEnabled());
        // Only the first handler in the process forces drive mode on and moves to the fixed start
        // coordinates at zoom 17; later handlers keep whatever the static mapPosition holds.
        if (firstLoad) {
            firstLoad = false;
            settings.setDriveModeEnabled(true);
            mapPosition.setPosition(54.5548411, 9.7798262);
            mapPosition.setZoomLevel(17);
        }

        // Boat gets this handler as its listener, so location callbacks arrive here; the
        // near-objects adapter is built from the same boat.
        Drawable boatImage = ContextCompat.getDrawable(activity, R.mipmap.ic_boat_marker);
        this.boat = new Boat(this.activity, boatImage, this);
        this.routesAdapter = new RoutesAdapter(this.activity, this);
        // The near-object list reports its clicks to onItemClick below, which opens a feature
        // dialog.
        this.objectsAdapter = new NearObjectsAdapter(this.activity, this.boat);
        ((ListView) ListView.class.cast(this.activity.findViewById(R.id.listRoutes))).setAdapter(this.routesAdapter);
        ((ListView) ListView.class.cast(this.activity.findViewById(R.id.listNearObjects))).setAdapter(this.objectsAdapter);
        ((ListView) ListView.class.cast(this.activity.findViewById(R.id.listNearObjects))).setOnItemClickListener(this);

        // Every click below lands in onClick, which dispatches on the view id; a new button needs
        // a matching case there.
        this.activity.findViewById(R.id.buttonZoomIn).setOnClickListener(this);
        this.activity.findViewById(R.id.buttonZoomOut).setOnClickListener(this);
        this.activity.findViewById(R.id.navigationMode).setOnClickListener(this);
        this.activity.findViewById(R.id.buttonRecord).setOnClickListener(this);
        this.activity.findViewById(R.id.btnChangeRoute).setOnClickListener(this);
        this.activity.findViewById(R.id.textNorth).setOnClickListener(this);
        this.activity.findViewById(R.id.textEast).setOnClickListener(this);
    }

    /**
     * Looks up the map view by its layout id, so the activity must have set its content view
     * before calling this.
     */
    public static <T extends Activity & MapListener & ResultActivity> MapHandler create(T activity) {
        MapView mapView = MapView.class.cast(activity.findViewById(R.id.mapView));
        return new MapHandler(mapView, activity);
    }

    /**
     * Safe to call repeatedly: the full setup runs only while loaded is false, and a later call on
     * a loaded map only reapplies the render theme when night mode has changed. The auto-route
     * graph, the route painter and the local data source are refreshed on every call.
     */
    public void load() {

        if (!loaded) {
            nightModeEnabled = settings.getNightModeEnabled();
            Layers layers = map.layers();
            // Groups are registered in this fixed order before any layer is added.
            if (!groupsAdded) {
                groupsAdded = true;
                layers.addGroup(GROUP_MAP);
                layers.addGroup(GROUP_LABELS);
                layers.addGroup(GROUP_MARKERS);
                layers.addGroup(GROUP_BRIDGES);
                layers.addGroup(GROUP_GAS_STATION);
                layers.addGroup(GROUP_TRACKS_BACKGROUND);
                layers.addGroup(GROUP_TRACKS);
                layers.addGroup(GROUP_ELWIS);
                layers.addGroup(GROUP_PEGEL);
                layers.addGroup(GROUP_POI);
                layers.addGroup(GROUP_INFO_OBJECTS);
                layers.addGroup(GROUP_AUTO_ROUTE_POI);
                layers.addGroup(GROUP_AUTO_ROUTE_POINTS);
                layers.addGroup(GROUP_AUTO_ROUTE_FLAGS);
                layers.addGroup(GROUP_AIS);
                layers.addGroup(GROUP_BOAT);
                layers.addGroup(GROUP_OVERLAY);
            }
            // Set by whichever source branch succeeds; it decides below whether the boat and
            // overlay layers are added or the map path is cleared.
            boolean mapLoaded = false;

            // Each branch opens a tile cache and attaches the source; only the vector branches
            // also set a render theme and a label layer.
            if(tileSource instanceof BitmapTileSource) {

                layers.add(new BitmapTileLayer(map, tileSource), GROUP_LABELS);
                String cacheKey = ((BitmapTileSource)tileSource).getUrl().toString()
                        .replaceFirst("https?://","")
                        .replaceAll("/","-");

                cache = new TileCache(activity, null, cacheKey);
                // 512 * (1 << 10) is 512 * 1024 = 524288.
                cache.setCacheSize(512 * (1 << 10));
                tileSource.setCache(cache);
                mapLoaded = true;

            } else if(tileSource instanceof OSciMap4TileSource) {

                // Same cache naming as the bitmap case, but the tiles are vector data drawn
                // through a tile layer, a theme from the assets and a label layer on top.
                OSciMap4TileSource t = OSciMap4TileSource.class.cast(tileSource);
                String cacheKey = t.getUrl().toString()
                        .replaceFirst("https?://","")
                        .replaceAll("/","-");

                cache = new TileCache(activity, null, cacheKey);
                cache.setCacheSize(512 * (1 << 10));
                t.setCache(cache);
                VectorTileLayer tl = new OsmTileLayer(map);
                tl.setTileSource(t);
                layers.add(tl, GROUP_MAP);
                map.setTheme(new AssetsRenderTheme(activity.getAssets(), "", settings.getRenderThemePath()));
                layers.add(new LabelLayer(map, tl), GROUP_LABELS);
                mapLoaded = true;
            } else if(tileSource instanceof MapFileTileSource) {
                // This local shadows the field with the cast type for the rest of the branch.
                MapFileTileSource tileSource = (MapFileTileSource) this.tileSource;
                String path = settings.getMapPath();
                log.info("Loading map: %s", path);
                tileSource.setPreferredLanguage(settings.getLanguage().getCode());

                //TODO: !!WARNING!! This will not work with multiple maps, the cache name is fixed.
                cache = new TileCache(activity, null, "watertracktile.cache");
                cache.setCacheSize(512 * (1 << 10));//512kb cache.
                tileSource.setCache(cache);
                // Success here depends on the file at the configured path opening; on failure no
                // layers are added for this source.
                mapLoaded = tileSource.setMapFile(path);
                if (mapLoaded) {
                    log.info("Map Loaded successfully");
                    VectorTileLayer l = new OsmTileLayer(map);
                    l.setTileSource(tileSource);
                    layers.add(l, GROUP_MAP);

                    map.setTheme(new AssetsRenderTheme(activity.getAssets(), "", settings.getRenderThemePath()));
                    layers.add(new LabelLayer(map, l), GROUP_LABELS);
                }
            }
            // The boat, accuracy and overlay layers are added only after a map layer exists, so on
            // failure boatLayer and overlayLayer stay null.
            if (mapLoaded) {
                // Clamps the viewport to the map file's bounding box before moving the camera into
                // it.
                adjustBounds();
                markLayerHandler = new MarkLayerHandler(map, this.activity, this);
                accuracyBoatLayer = new AccuracyBoatLayer(map, boat);
                layers.add(accuracyBoatLayer, GROUP_BOAT);
                boatLayer = new IconLayer(map, GraphicTools.createSymbol(this.activity,R.mipmap.ic_boat_marker, 1));
                layers.add(boatLayer, GROUP_BOAT);
                overlayLayer = new VectorLayer(map);
                layers.add(overlayLayer, GROUP_OVERLAY);
                // Applies the static position (the first-load start point or the last camera) and
                // forces a redraw.
                map.setMapPosition(mapPosition);
                map.updateMap(true);
            } else {
                // A failed load clears the stored map path and saves it, so the same path is not
                // tried again on the next start.
                log.error("Map Load error: %s", settings.getMapPath());
                //Reset the mapPath
                settings.setMapPath("");
                settings.save();
            }

            // Only a successful load marks the handler as loaded; otherwise the next load() call
            // repeats the whole setup.
            loaded = mapLoaded;

        } else if (nightModeEnabled != settings.getNightModeEnabled()) {
            // Reloads the theme for an already loaded map; the theme path presumably follows the
            // night mode setting.
            map.setTheme(new AssetsRenderTheme(activity.getAssets(), "", settings.getRenderThemePath()));
        }

        // The graph reference is only taken when the auto-route module is active.
        if (AutoRouteModule.isActive())
            graphRef = Graph.getInstance();
        // Called after the layers exist so the painter can reach the map through this handler.
        this.routePainter = RoutePainter.from(this);
        // The returned instance is not kept; the call is made for its effect on the data source.
        VTMLocalDataSource.getInstance();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The near-objects list is assumed to hold Feature items; only features the dynamic dialog
        // can display open one.
        Feature feature = Feature.class.cast(parent.getItemAtPosition(position));
        if (DynamicDialog.canDisplayFeature(feature))
            new DynamicDialog(getContext(), feature).show();
    }

    /**
     * Limits panning to the loaded map file. Mercator Y grows toward the south, so the southern
     * latitude gives the larger Y; for latitudes 54 and 55, latitudeToY(55) is smaller, and the
     * comparisons below assign each coordinate to the right limit whatever its sign.
     */
    private void adjustBounds() {
        if (tileSource instanceof MapFileTileSource) {
            MapInfo info = ((MapFileTileSource) tileSource).getMapInfo();
            // Without map info the viewport keeps its previous limits.
            if (info == null) {
                //Handle no map file/no bounds
                return;
            }
            double minLatitude = info.boundingBox.getMinLatitude();
            double maxLatitude = info.boundingBox.getMaxLatitude();
            double minEast = info.boundingBox.getMinLongitude();
            double maxEast = info.boundingBox.getMaxLongitude();
            // Bounds are converted to the projected X/Y space the viewport limits use.
            double minY = MercatorProjection.latitudeToY(minLatitude);
            double maxY = MercatorProjection.latitudeToY(maxLatitude);
            double minX = MercatorProjection.longitudeToX(minEast);
            double maxX = MercatorProjection.longitudeToX(maxEast);
            ViewController c = map.viewport();
            // Each pair is ordered independently, so swapped or inverted coordinates still give
            // min not larger than max.
            if (minX < maxX) {
                c.setMinX(minX);
            } else {
                c.setMinX(maxX);
            }

            if (minX > maxX) {
                c.setMaxX(minX);
            } else {
                c.setMaxX(maxX);
            }

            if (minY < maxY) {
                c.setMinY(minY);
            } else {
                c.setMinY(maxY);
            }

            if (minY > maxY) {
                c.setMaxY(minY);
            } else {
                c.setMaxY(maxY);
            }
        }
    }

    /**
     * Does nothing until a map has loaded. When night mode changed since load, the activity is
     * told with the stored old value and the rest of the resume is skipped, so the map view is not
     * resumed on that path.
     */
    @Override
    public void onResume() {
        if (loaded) {
            if (nightModeEnabled != settings.getNightModeEnabled()) {
                listener.onNightModeChanged(nightModeEnabled);
                return;
            }
            // Restores the saved camera before resuming the view, then brings modules, the route
            // list and auto-route up to date with the current settings.
            prefs.load(map);
            mapView.onResume();
            updateAddOnModules();
            routesAdapter.refresh();
            AutoRouteModule.refresh(this);
        }
    }

    /**
     * Brings every optional module and layer in line with Settings; it runs on each resume, so the
     * start and stop calls must tolerate being repeated.
     */
    private void updateAddOnModules() {
        //Modify Head-Up, Tilt and Drive mode
        changeHeadUpMode(settings.getHeadModeEnabled());
        //SetDriving will be rejected if the current location is out of the
        //Map bounds. Therefore its best to act accordingly to the result of the function
        if (!changeDriveMode(settings.getDriveModeEnabled())) {
            // changeDriveMode returns false when it refused the change or nothing changed, so the
            // setting is overwritten with the boat's actual mode to keep the two in step.
            settings.setDriveModeEnabled(boat.isDrivingMode());
        }
        //Update TracCar
        if (TracCarModule.isActive()) {
            // The module is only toggled when its running state differs from the setting; an
            // inactive module that is still loaded is unloaded.
            if (TracCarModule.isRunning() != settings.getTracCarIsRunning()) {
                if (TracCarModule.isRunning()) {
                    TracCarModule.from(activity).stop();
                } else {
                    TracCarModule.from(activity).start(boat);
                }
            }
        } else if (TracCarModule.isLoaded()) {
            TracCarModule.unload();
        }
        // The POI module has no separate on/off setting: when active it is started if not already
        // running.
        if (PoiModule.isActive()) {
            if (!PoiModule.isRunning()) {
                PoiModule.from(this).start();
            }
        } else if (PoiModule.isLoaded()) {
            PoiModule.unload();
        }
        // Elwis and Pegel follow the same pattern as TracCar: active modules are started or
        // stopped to match their setting, inactive but loaded ones are unloaded.
        if (ElwisModule.isActive()) {
            ElwisModule module = ElwisModule.from(this);
            if (ElwisModule.isRunning() != settings.getElwisEnabled()) {
                if (ElwisModule.isRunning()) {
                    module.stop();
                } else {
                    module.start();
                }
            }
        } else if (ElwisModule.isLoaded()) {
            ElwisModule.unload();
        }
        if (PegelModule.isActive()) {
            PegelModule module = PegelModule.from(this);
            if (PegelModule.isRunning() != settings.getPegelEnabled()) {
                if (PegelModule.isRunning()) {
                    module.stop();
                } else {
                    module.start();
                }
            }
        } else if (PegelModule.isLoaded()) {
            PegelModule.unload();
        }
        // Distance marks are built with the night mode captured at load, then loaded and started;
        // switching the setting off drops the shared instance.
        if (settings.getDistanceMarksEnabled()) {
            DistanceMarksVTM marker = DistanceMarksVTM.from(this, nightModeEnabled);
            marker.load();
            marker.start();
        } else if (DistanceMarksVTM.isLoaded()) {
            DistanceMarksVTM.removeInstance();
        }
        if (settings.getBridgesLayerEnabled()) {
            BridgesLayer.from(this).load();
            BridgesLayer.from(this).start();
        } else if (BridgesLayer.isLoaded()) {
            BridgesLayer.removeInstance();
        }
        // The gas station layer is always requested, with no setting check.
        GasStationLayer.from(this);
        // Switching AIS off only stops the layer, it is not removed like the distance marks and
        // bridges.
        if (settings.isAISLayerEnabled()) {
            AISLayer.from(this).start();
        } else if (AISLayer.isLoaded()) {
            AISLayer.from(this).stop();
        }
    }

    /**
     * Acts only when the mode actually changes, then animates the bearing over 300 ms.
     */
    @Override
    public void changeHeadUpMode(boolean headUpModeEnabled) {
        if (boat.isHeadUpMode() != headUpModeEnabled) {
            boat.setHeadUpMode(headUpModeEnabled);
            // North-up unless both head-up and drive mode are on; then a boat rotation of 90 gives
            // a bearing of -90, turning the map so the heading points up.
            float rotation = 0f;
            if (headUpModeEnabled && boat.isDrivingMode()) {
                //We stay over the boat, rotation is inverted
                rotation = -boat.getRotation();
            }
            // Reads the live camera first so only the bearing changes, not position, zoom or tilt.
            map.getMapPosition(mapPosition);
            mapPosition.setBearing(rotation);
            map.animator().animateTo(300, mapPosition);
        }
    }

    /**
     * Returns true only when the drive mode actually changed. It returns false with a toast when
     * there is no GPS position or the boat lies outside the map bounds while turning drive mode
     * on, and also when the requested mode is already set.
     */
    @Override
    public boolean changeDriveMode(boolean newDriveModeEnabled) {
        // No position from the provider: the button is reset to plan mode only if the caller tried
        // to switch drive mode on.
        if (boat.getPosition() == null) {
            //We wasnt able to obtain the data from the provider, don't change anything
            //But raise a warning if we were trying to change it to TRUE
            if (newDriveModeEnabled && !boat.isDrivingMode()) {
                Toast.makeText(activity, R.string.error_gps_disabled, Toast.LENGTH_SHORT).show();
                updateNavMode(false);
            }
            return false;
        }
        //Now we check the map bounds (being able to get the boatpos doesn't insure it'll be inside
        if (tileSource instanceof MapFileTileSource) {
            // Any exception from reading the map info is caught and printed, and the method
            // carries on with the change.
            try {
                if (!((MapFileTileSource) tileSource).getMapInfo().boundingBox.contains(boat.getPosition())
                        && newDriveModeEnabled && !boat.isDrivingMode()) {
                    Toast.makeText(activity, R.string.boat_out_of_bounds, Toast.LENGTH_SHORT).show();
                    updateNavMode(false);
                    return false;
                }
            } catch (Exception e) {
                //TODO: Handle this
                e.printStackTrace();
            }
        }
        // A real change recentres on the boat; the bearing follows the boat only when turning
        // drive mode on with head-up enabled.
        if (newDriveModeEnabled != boat.isDrivingMode()) {
            float rotation = 0f;
            //To set rotation we must make sure head up mode is enabled and drivemode is too.
            if (newDriveModeEnabled && boat.isHeadUpMode()) {
                rotation = -boat.getRotation();
            }
            map.getMapPosition(mapPosition);
            mapPosition.setPosition(boat.getPosition());
            mapPosition.setBearing(rotation);
            // On the Raspberry build, head-up drive mode moves the screen centre by 0.75 while
            // other modes use 0.
            if(Module.getVersion() == Module.VERSION.RASPBERRY) {
                if (newDriveModeEnabled && boat.isHeadUpMode()) {
                    map.viewport().setMapScreenCenter(0.75f);
                } else {
                    map.viewport().setMapScreenCenter(0);
                }
            }
            map.animator().animateTo(300, mapPosition);
            // The button, fixed-centre and move-gesture state are updated after the animation
            // starts.
            updateNavMode(newDriveModeEnabled);
        } else {
            // Resyncs the button and gestures even when nothing changed, then reports no change.
            updateNavMode(newDriveModeEnabled);
            return false;
        }
        return true;
    }

    /**
     * Changing tilt either way animates the tilt back to 0 so the map never stays tilted after the
     * mode switch.
     */
    @Override
    public void changeTiltMode(boolean tiltEnabled) {
        if (map.getEventLayer().tiltEnabled() != tiltEnabled) {
            map.getEventLayer().enableTilt(tiltEnabled);
            map.getMapPosition(mapPosition);
            mapPosition.setTilt(0f);
            map.animator().animateTo(300, mapPosition);
        }
    }

    /**
     * Clears the boat layer before adding the current marker so only one boat marker is ever
     * shown; does nothing before a successful load.
     */
    private void updateBoatMark() {
        if (boatLayer != null) {
            boatLayer.removeAllItems(false);
            boatLayer.addItem(boat.getMarkerItem());
        }
    }

    /**
     * In drive mode the map stays fixed on the centre and manual moves are disabled; plan mode
     * reverses both, and the button label names the current mode.
     */
    private void updateNavMode(boolean enabled) {
        boat.setDrivingMode(enabled);
        ((Button) activity.findViewById(R.id.navigationMode)).setText(activity.getString(enabled ? R.string.drive_mode_text_button : R.string.plan_mode_text_button));
        map.getEventLayer().setFixOnCenter(enabled);
        map.getEventLayer().enableMove(!enabled);
    }

    /**
     * Saves the camera into the per-activity preferences that onResume loads again.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        prefs.save(map);
    }

    /**
     * Releases the shared modules, painter and dialog, closes the tile cache if one was opened and
     * stops location updates.
     */
    @Override
    public void onDestroy() {
        TracCarModule.unload();
        RoutePainter.unload();
        RouteInfoDialog.destroy();
        if (cache != null) {
            cache.dispose();
        }
        if (boat != null) {
            boat.disableLocation();
        }
    }

    /**
     * The layers exist only after a successful load, hence the null check; accuracyBoatLayer is
     * created together with boatLayer.
     */
    @Override
    public void onLocationEnabled() {
        log.debug("Location enabled");
        if (boatLayer != null) {
            boatLayer.setEnabled(true);
            boatLayer.addItem(boat.getMarkerItem());
            accuracyBoatLayer.setEnabled(true);
        }
    }

    @Override
    public void onLocationDisabled() {
        log.debug("location disabled");
        if (boatLayer != null) {
            boatLayer.setEnabled(false);
            boatLayer.removeAllItems();
            accuracyBoatLayer.setEnabled(false);
        }
    }

    /**
     * Closes the GPS-lost dialog once location returns.
     */
    @Override
    public void onLocationAvailable() {
        log.debug("Location is Available");
        GPSLostWhileRecordingDialog.hideDialogIfShowing();
    }

    /**
     * Losing location only raises a dialog while a route is being recorded; this handler is its
     * listener and receives onStopRecording.
     */
    @Override
    public void onLocationUnavailable() {
        log.debug("Location is Unavailable");
        if (RouteModule.isRecording()) {
            new GPSLostWhileRecordingDialog(activity, this).show();
        }
    }

    /**
     * Leaves drive mode so the camera can move to the track, optionally toasts the track name and
     * direction, animates to its first point, then paints it off the UI thread on the application
     * pool.
     */
    @Override
    public void onShowTrack(VTMTrack track, boolean showToast) {
        // True only if drive mode was on and was switched off here, which is when the extra toast
        // tells the user.
        if (changeDriveMode(false)) {
            //Drive mode was switched off to show the track
            Toast.makeText(this.activity, R.string.navigation_mode_changed, Toast.LENGTH_SHORT).show();
        }
        if (showToast) {
            String navMode = this.activity.getString(track.isReversed() ? R.string.reverse_track_mode : R.string.normal_track_mode);
            Toast.makeText(this.activity, this.activity.getString(R.string.message_track_loaded, track.getName(), navMode), Toast.LENGTH_SHORT).show();
        }
        //After toasting we animate to the first point of the track
        map.animator().animateTo(300, track.getFirstPoint(), 1, true);
        //Then we begin painting the track
        new AsyncPainter(this).executeOnExecutor(Application.getPool(), track);
    }

    /**
     * Removes the track's drawing from the shared painter; the toast is optional like in
     * onShowTrack.
     */
    @Override
    public void onHideTrack(VTMTrack track, boolean showToast) {
        RoutePainter.from(this).clear(track);
        if (showToast) {
            Toast.makeText(this.activity, this.activity.getString(R.string.message_track_unloaded, track.getName()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sending needs both a valid email in the settings and route sending enabled; otherwise only a
     * toast is shown.
     */
    @Override
    public void onSendTrack(VTMTrack track) {
        if (Validator.isValidEmail(settings.getEmail()) && settings.getSendRoutesEnabled()) {
            new SendRouteDialog<>(this.activity, resultActivity, track).show();
        } else {
            Toast.makeText(this.activity, R.string.you_are_not_allowed_to_send_route, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a missing auto-route module has a user message; any other module is just logged.
     */
    @Override
    public void onTrackMissingModule(VTMTrack track, Module module) {
        switch (module) {
            case AUTO_ROUTE: {
                Toast.makeText(this.activity, R.string.autoroute_needed, Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                log.error("Error displaying track with module %1$s", module);
                break;
        }
    }

    @Override
    public void onTrackErrorWithRoute() {
        Toast.makeText(this.activity, R.string.can_not_overlap_route, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTrackErrorWithAutoRoute() {
        Toast.makeText(this.activity, R.string.can_not_overlap_autoroute, Toast.LENGTH_SHORT).show();
    }

    /**
     * Repaints the whole track so the start and end markers swap places, then toasts the direction
     * now shown.
     */
    @Override
    public void onTrackReversed(VTMTrack track) {
        //We must re-paint the track, so we know who is first and who last.
        RoutePainter.from(this).paint(track);
        if (track.isReversed()) {
            Toast.makeText(this.activity, this.activity.getString(R.string.showing_track_reversed, this.activity.getString(R.string.reverse_track_mode)), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.activity, this.activity.getString(R.string.showing_track_reversed, this.activity.getString(R.string.normal_track_mode)), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Hands route import over to the import helper, which needs the activity as a BaseActivity.
     */
    @Override
    public void onAddTrack() {
        //Start importing routes
        ImportRoutesHelper.from((BaseActivity) activity);
    }

    /**
     * Dispatches every button wired in the constructor; ids without a case are only logged.
     */
    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.btnChangeRoute:
                AutoRouteModule.changeAlternative(this);
                break;
            case R.id.buttonZoomIn:
                // Zoom in doubles the scale and zoom out halves it, one zoom level each way.
                changeZoom(2.0);
                break;
            case R.id.buttonZoomOut:
                changeZoom(0.5);
                break;
            case R.id.navigationMode:
                changeDriveMode();
                break;
            case R.id.buttonRecord:
                if (RouteModule.isRecording()) {
                    new FinishRecordingDialog(activity, this).show();
                } else {
                    new StartRecordingDialog(activity, this).show();
                }
                break;
            case R.id.textNorth:
            case R.id.textEast:
                // Toggles the coordinate text between two modes (any mode other than 0 becomes 0)
                // and pushes the boat to the activity so the text redraws at once.
                int mode = boat.getLocationTextMode();
                boat.setLocationTextMode(mode == 0 ? 1 : 0);
                listener.onLocationChanged(boat);
                break;
            default:
                log.error("Clicked view id: %s not in switch-case", clickedView.getId());
                break;
        }
    }

    /**
     * Multiplies the current scale by the factor and animates there over 300 ms, keeping position
     * and bearing.
     */
    private void changeZoom(double zoomLevel) {
        map.getMapPosition(mapPosition);
        // A scale of 4 times 2.0 gives 8, and times 0.5 gives 2.
        mapPosition.setScale(mapPosition.getScale() * zoomLevel);
        map.animator().animateTo(300, mapPosition);
    }

    /**
     * Calls changeDriveMode and sets the value in settings
     * This method is fired when the user presses the navigation-mode button on the screen.
     */
    private boolean changeDriveMode() {
        //Saves the new driveMode only if the change succeeded
        boolean driveMode = !this.boat.isDrivingMode();
        // changeDriveMode returns false when the change was refused, so the setting keeps its old
        // value then.
        if (changeDriveMode(driveMode)) {
            settings.setDriveModeEnabled(driveMode);
            return true;
        }
        return false;
    }

    //########################################################
    // TODO: !! All items detected in these methods needs a UID otherwise they are discarded !!
    //########################################################


    @Override
    public boolean onItemLongPress(int index, MarkerInterface item) {
        // Long presses open the action dialog only while auto-route or POI is active; otherwise
        // false lets the gesture pass on.
        log.info("ItemLongPress: %s", item.getPoint());
        //If the routing module is loaded it means the action is related to it

        if (AutoRouteModule.isActive() || PoiModule.isActive()) {
            ActionDialogHelper.from(this.activity, item, this).show();
            return true;
        }
        return false;
    }

    @Override
    public Context getContext() {
        return this.activity;
    }

    /**
     * Handles taps on markers. index -1 means no marker was hit, which starts the local feature
     * search. Otherwise the marker uid decides the dialog: route points, waypoints, Elwis and
     * Pegel points, references and features, and AIS markers, checked in that order. Returns false
     * only when a route point has no track or the uid type is unknown.
     */
    @Override
    public boolean onItemSingleTapUp(int index, MarkerInterface item) {
        log.info("ItemSingleTapUp: %s", item.getPoint());
        if (index == -1) {
            //User tapped on a location that isnt associated to a point. Let's search the local data
            lastUnknownTap = item;
            // The background task reads lastUnknownTap when it starts, so it must be assigned
            // first.
            searchInBackgroundTask.start();
            return true;
        } else if (item instanceof MarkerItem) {
            Object markerObject = MarkerItem.class.cast(item).getUid();
            // Markers without a uid are consumed silently so no other handler reacts to them.
            if (markerObject == null) {
                return true;
            }
            log.info("ItemSingleTapUp Object: ", markerObject);
            // Only the route point types listed open the route info dialog; other line points fall
            // through to the checks below.
            if (markerObject instanceof VTMLinePoint) {
                switch (VTMLinePoint.class.cast(markerObject).getPointType()) {
                    case ROUTE_START_POINT:
                    case ROUTE_DAY_POINT:
                    case ROUTE_END_POINT:
                    case ROUTE_INFO_POINT:
                    case ROUTE_COMPAT_INFO_POINT: {
                        // Looks the track up from the tapped item; the dialog is told whether it
                        // is the current auto-route track.
                        VTMTrack track = RoutePainter.getTrack(item);
                        if (track == null) {
                            log.error("Route Item clicked, but no track found");
                            return false;
                        }
                        RouteInfoDialog.update(this, track, item, AutoRouteModule.getTrack() == track).show();
                        return true;
                    }
                    default: {
                        break;
                    }
                }
            }

            // GPX waypoints, Elwis points and Pegel points each have their own dialog.
            if (markerObject instanceof GPXWayPoint) {
                new PoiInfoDialog(activity, (GPXWayPoint)markerObject).show();
                return true;
            }
            if (markerObject instanceof ElwisPoint) {
                new ElwisDialog(activity, ((ElwisPoint) markerObject).getElwisEvent()).show();
                return true;
            }
            if (markerObject instanceof PegelPoint) {
                PegelEvent event = ((PegelPoint) markerObject).getPegelEvent();
                PegelEvent.Status status = event.getStatus();
                StringBuilder builder = new StringBuilder();
                HashMap<PegelEvent.PegelUnit, String> values = event.getValues(this.getContext());
                // Set when any water depth value contains "+NN"; the loop stops at the first such
                // value.
                boolean containsMNN = false;
                for (PegelEvent.PegelUnit unit : values.keySet()) {
                    if (unit == PegelEvent.PegelUnit.WATER_DEPTH) {
                        if (values.get(unit).contains("+NN")) {
                            containsMNN = true;
                            break;
                        }
                    }
                }
                // With a +NN value the text is the alert followed by all values; otherwise it is
                // the water status, the level tendency, then all values. Values come out in
                // HashMap iteration order.
                if (containsMNN) {
                    //Append warning
                    builder.append(activity.getString(R.string.mnn_alert));
                    builder.append("\n");
                    for (PegelEvent.PegelUnit unit : values.keySet()) {
                        builder.append(values.get(unit));
                        builder.append('\n');
                    }
                } else {
                    builder.append(activity.getString(status.getWaterStatus().getMessage())); //Description
                    builder.append('\n');
                    builder.append(activity.getString(status.getWaterLevelTendency().getMessage())); //Trend
                    builder.append('\n');
                    for (PegelEvent.PegelUnit unit : values.keySet()) {
                        builder.append(values.get(unit));
                        builder.append('\n');
                    }
                }

                // The dialog icon shows the water level tendency in both cases.
                SimpleAlertDialog dialog = new SimpleAlertDialog(activity, event.getTitle(), builder.toString());
                dialog.setIcon(status.getWaterLevelTendency().getIconResource());
                dialog.show();
                return true;
            }
            // A plain reference is first loaded into its feature so the feature check below can
            // display it.
            if (markerObject instanceof Reference && !(markerObject instanceof Feature)) {
                markerObject = FeatureUtils.loadReference((Reference) markerObject);
            }
            // Features the dynamic dialog cannot display are not consumed here and fall through to
            // the remaining checks.
            if ((markerObject instanceof Feature) && DynamicDialog.canDisplayFeature((Feature) markerObject)) {
                new DynamicDialog(this.activity, (Feature) markerObject).show();
                return true;
            }
            if (markerObject instanceof AISMarker) {
                new AISDialog(this.activity, (AISMarker)markerObject).show();
                return true;
            }

            // Any other uid type is logged and left to other handlers by returning false.
            log.info("Unknown ItemTap %s", markerObject.getClass().getName());
        }
        return false;
    }

    @Override
    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public Boat getBoat() {
        return this.boat;
    }

    @Override
    public Map getMap() {
        return this.map;
    }

    @Override
    public MarkLayerHandler getMarkLayerHandler() {
        return this.markLayerHandler;
    }

    @Override
    public RoutesAdapter getRoutesAdapter() {
        return this.routesAdapter;
    }

    @Override
    public NearObjectsAdapter getNearObjectsAdapter() {
        return this.objectsAdapter;
    }

    @Override
    public VectorLayer getOverlayLayer() {
        return overlayLayer;
    }

    /**
     * Runs on every boat update: redraws the boat marker and accuracy circle, moves the camera if
     * driving, refreshes the near-objects list and finally tells the activity.
     */
    @Override //Boat location change
    public void onLocationChanged(Boat boat) {
        updateBoatMark();
        if (accuracyBoatLayer != null) {
            accuracyBoatLayer.setPosition(boat.getPosition(), boat.getAccuracy());
        }
        // In drive mode the camera follows the boat over 300 ms; in plan mode only a redraw is
        // forced so the marker moves while the camera stays put.
        if (boat.isDrivingMode()) {
            //Animating to have a better effect and motion
            map.getMapPosition(mapPosition);
            mapPosition.setPosition(boat.getPosition());
            // Reads head-up from Settings rather than from the boat, and turns the map against the
            // heading, so a rotation of 45 gives a bearing of -45.
            if (settings.getHeadModeEnabled()) {
                //Map is rotated with the boat
                mapPosition.setBearing(-boat.getRotation());
            }
            map.animator().animateTo(300, mapPosition);
        } else {
            map.updateMap(true);
        }
        // The distances in the near-objects list depend on the boat position, so it is refreshed
        // on each update.
        objectsAdapter.update();
        //Then we notify the activity
        listener.onLocationChanged(boat);
    }

    /**
     * Map updates need no reaction here.
     */
    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
    }

    /**
     * True only after a map source loaded successfully.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Starts location updates, which lead to onLocationEnabled and onLocationChanged.
     */
    public void enable() {
        boat.enableLocation();
    }

    /**
     * Called when the user confirms in the GPS-lost dialog; finishes the current recording through
     * the route module.
     */
    @Override
    public void onStopRecording() {
        RouteModule.finishRecording(this);
    }

    @Override
    public Controls getControls() {
        return this;
    }

    /**
     * Must be implemented by the host activity: it receives every boat update and the stored night
     * mode value when onResume finds that the mode changed.
     */
    public interface MapListener {

        void onLocationChanged(Boat boat);

        void onNightModeChanged(boolean nightModeEnabled);
    }

    /**
     * Paints one track in the background behind a blocking spinner. It is static and holds the map
     * only through the interface reference, which is cleared when painting is done.
     */
    static class AsyncPainter extends AsyncTask<VTMTrack, Void, Void> {

        /**
         * Cleared in onPostExecute so the finished task does not keep the map alive.
         */
        private MapInterface mapInterface;
        private ProgressDialog dialog;

        AsyncPainter(MapInterface mapInterface) {
            this.mapInterface = mapInterface;
        }

        /**
         * Runs on the UI thread before painting and shows a spinner that cannot be cancelled, so
         * the user waits until the track is drawn.
         */
        @Override
        protected void onPreExecute() {
            Context context = this.mapInterface.getContext();
            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(context.getString(R.string.drawing_route));
            this.dialog.setMessage(context.getString(R.string.wait_track_loaded));
            this.dialog.setIndeterminate(true);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog.setCancelable(false);
            this.dialog.show();
        }

        /**
         * Only the first track passed is painted; extra arguments are ignored.
         */
        @Override
        protected Void doInBackground(VTMTrack... params) {
            RoutePainter.from(this.mapInterface).paint(params[0]);
            return null;
        }

        /**
         * Runs on the UI thread after painting, closes the spinner and drops both references.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            mapInterface = null;
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

}
