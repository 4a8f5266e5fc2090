/*
 * Binds the mapsforge MapView to the generic map adapter. onPrepareLoad sets up the view model
 * from stored preferences and app settings and builds the tile cache. onLoad then adds a tile
 * renderer layer for the configured map file and render theme. onStart and onStop register and
 * remove this object as an observer of the view position. Each change copies the current
 * MapPosition into the shared PositionWrapper before reporting it. Icons are created by
 * SymbolFactory and shown through an IconUpdater, and both path hooks return null.
 */
package de.calvania.specialpro.map.mapsforge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import de.calvania.specialpro.mapsim.core.LayerUpdater;
import de.calvania.specialpro.mapsim.core.LoadCallback;
import de.calvania.specialpro.mapsim.factory.PathFactory;
import de.calvania.specialpro.mapsim.map.MapControls;
import de.calvania.specialpro.mapsim.map.MapInfo;
import de.calvania.specialpro.preferences.Settings;

import java.io.File;
import java.io.IOException;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.rotation.RotateView;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;

public final class MapAdapter
        extends de.calvania.specialpro.mapsim.core.MapAdapter<org.mapsforge.map.android.view.MapView, Icon, Path>
        implements Observer
{
    /**
     * This wrapper is handed out by getPosition and refreshed in onChange.
     */
    private PositionWrapper mapPosition;
    /**
     * position, cache, layers and preferencesFacade are set in onPrepareLoad, and onLoad reads
     * position, cache and layers, so onPrepareLoad must run first.
     */
    private IMapViewPosition position;
    private TileCache cache;
    private Layers layers;
    private PreferencesFacade preferencesFacade;
    private final SymbolFactory symbolFactory;
    private final MapControls controls;

    public MapAdapter(org.mapsforge.map.android.view.MapView mapView, RotateView rotateView, LoadCallback loadCallback)
    {
        super(mapView, loadCallback);
        this.mapPosition = new PositionWrapper(mapView);
        this.symbolFactory = new SymbolFactory(getContext());
        controls = new MapControlsImpl(mapView, rotateView);
    }

    @Override
    public MapControls getControls()
    {
        return controls;
    }

    @Override
    protected void onPrepareLoad(org.mapsforge.map.android.view.MapView mapView)
    {
        //load settings
        Settings settings = Settings.getInstance();

        //load settings for the map
        String backgroundPreferencesFileName = this.getClass().getSimpleName();
        // The preferences file name is the class's simple name, and the same string is reused
        // below as the tile cache id.
        SharedPreferences preferences = getContext().getSharedPreferences(backgroundPreferencesFileName, Context.MODE_PRIVATE);
        this.preferencesFacade = new AndroidPreferences(preferences);
        mapView.getModel().init(preferencesFacade);
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(false);
        mapView.setBuiltInZoomControls(false);

        //define zoom levels
        mapView.getMapZoomControls().setShowMapZoomControls(false);
        // The same limits are given to the zoom controls here and to the view position below. The
        // byte cast makes setting values above 127 wrap to negative numbers.
        mapView.getMapZoomControls().setZoomLevelMin((byte)settings.getMinMapZoomLevel());
        mapView.getMapZoomControls().setZoomLevelMax((byte)settings.getMaxMapZoomLevel());

        //position map
        this.position = mapView.getModel().mapViewPosition;
        position.setZoomLevelMin((byte)settings.getMinMapZoomLevel());
        position.setZoomLevelMax((byte)settings.getMaxMapZoomLevel());

        LatLong center = position.getCenter();
        // A centre of exactly (0, 0) is treated as having no stored position, and the map falls
        // back to a fixed centre at zoom level 17.
        if (center.getLatitude() == 0 && center.getLongitude() == 0)
        {
            MapPosition initialPosition = new MapPosition(new LatLong(54.5548411, 9.7798262), (byte)17);
            position.setMapPosition(initialPosition);
        }

        //load layers of mapView
        this.layers = mapView.getLayerManager().getLayers();

        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Passing the diagonal as both width and height sizes the cache for a square that contains
        // the screen in any orientation. For example, a 1080x1920 screen gives about 2202.
        int screenDiagonal = (int)Math.hypot(size.x, size.y);

        //initialize cache manager
        this.cache = AndroidUtil.createTileCache(getContext(), backgroundPreferencesFileName,
                mapView.getModel().displayModel.getTileSize(), screenDiagonal, screenDiagonal,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
    }

    @Override
    protected boolean onLoad(org.mapsforge.map.android.view.MapView mapView)
    {
        //load settings
        Settings settings = Settings.getInstance();

        //get map file
        File map = new File(settings.getMapPath());
        Log.i("Test", "Map to load: " + map.getAbsolutePath());

        //get rendertheme
        AssetsRenderTheme theme;
        try
        {
            // If the theme cannot be read, the load stops with false before any layer is added.
            theme = new AssetsRenderTheme(getContext(), "", settings.getRenderThemeV4Path(), null);
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        MapFile mapFile = new MapFile(map);

        //instantiate background layer
        TileRendererLayer tileRendererLayer =
                AndroidUtil.createTileRendererLayer(cache, position, mapFile, theme,
                        false, true, true);

        //add background render layer
        layers.add(tileRendererLayer);
        // Returning true tells the base class the background layer is in place.
        return true;
    }

    @Override
    protected void onStart(org.mapsforge.map.android.view.MapView mapView)
    {
        // This registration is paired with removal in onStop, so the adapter gets position changes
        // only while started.
        mapView.getModel().mapViewPosition.addObserver(this);
    }

    @Override
    protected void onStop(org.mapsforge.map.android.view.MapView mapView)
    {
        mapView.getModel().mapViewPosition.removeObserver(this);
    }

    @Override
    protected LayerUpdater<Icon> createSymbolUpdater(boolean listenForTaps)
    {
        return new IconUpdater(view(), listenForTaps);
    }

    @Override
    protected LayerUpdater<Path> createPathUpdater()
    {
        return null;
    }

    @Override
    protected MapInfo getPosition()
    {
        return mapPosition;
    }

    @Override
    protected de.calvania.specialpro.mapsim.factory.SymbolFactory<Icon> getSymbolFactory()
    {
        return symbolFactory;
    }

    @Override
    protected PathFactory<Path> getPathFactory()
    {
        return null;
    }

    @Override
    public void onChange()
    {
        // The wrapper is updated before reportPositionChanged, so anyone reading getPosition
        // during the report sees the new zoom.
        mapPosition.setMapPosition(view().getModel().mapViewPosition.getMapPosition());
        reportPositionChanged();
    }
}
