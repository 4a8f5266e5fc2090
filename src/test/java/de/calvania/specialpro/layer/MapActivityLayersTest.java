/*
 * Starts the mapsforge map screen with its data files and a stub server in place, then checks
 * which layers it adds and what each one loads. setUp places the files and starts the server
 * before any test calls MapsforgeScreen.start, and tearDown closes the screen so the next test
 * starts fresh. Test data goes through the same stores and download the app uses. The map is then
 * positioned, and the tests poll until the layers' retrieveData lists reach the expected sizes,
 * since loading runs in the background.
 */
package de.calvania.specialpro.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.activities.MapsforgeScreen;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.AISDialog;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.layer.autoroute.TrackHandler;
import de.calvania.specialpro.models.elwis.ElwisEvent;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.CustomMapView;

/** The layers of the mapsforge map screen, filled from the country data, the stored objects and the services. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityLayersTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        MapsforgeScreen.placeFiles();
        StubServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the screen after each test so no map or its loaders carry over.
        MapsforgeScreen.close();
    }

    /**
     * Returns the first layer that is an instance of the class, subclasses included, or null when
     * the map has none.
     */
    private static <T extends Layer> T layer(MapActivity map, Class<T> type) {
        for (Layer layer : map.getMap().getLayerManager().getLayers()) {
            if (type.isInstance(layer)) return type.cast(layer);
        }
        return null;
    }

    @Test
    public void fillsTheLayersFromTheData() {
        Settings settings = Settings.getInstance();
        settings.setGasLayerEnabled(true);
        settings.setDistanceMarksEnabled(true);
        settings.setBridgesLayerEnabled(true);
        settings.setElwisEnabled(true);
        settings.setPegelEnabled(true);
        // The enabled layers are saved before the map starts, so the screen sees them on creation.
        settings.save();
        // A POI as the POI dialog stores it, a notice as the ELWIS module stores it, the water levels downloaded.
        GPXWayPoint poi = new GPXWayPoint(50.36, 7.60);
        poi.setName("Anleger Deutsches Eck");
        VTMLocalDataSource.getInstance().storePoist(poi);
        ElwisEvent notice = new ElwisEvent();
        notice.setMessageTitle("lock");
        notice.setLatitude(50.3625);
        notice.setLongitude(7.5845);
        LocalDataSource.getInstance().storeElwisEvent(notice);
        // Downloads the water-level JSON from the stub server; waiting for its file means the
        // level layer finds data when the map starts.
        PegelModule.downloadPegelJson(null, null);
        MapsforgeScreen.waitFor(() -> PegelModule.getFile().exists());

        MapActivity map = MapsforgeScreen.start();
        MapsforgeScreen.fix(map, 50.34, 7.604, 0, 3);
        FuelStationLayer fuel = layer(map, FuelStationLayer.class);
        DistanceMarksLayer marks = layer(map, DistanceMarksLayer.class);
        BridgesLayer bridges = layer(map, BridgesLayer.class);
        TestPoisLayer pois = layer(map, TestPoisLayer.class);
        TestElwisLayer elwis = layer(map, TestElwisLayer.class);
        TestPegelLayer pegel = layer(map, TestPegelLayer.class);
        // The layers load in the background, so a single poll waits for every expected count at
        // once: two fuel stations, two marks, two bridges, the stored POI, the stored notice and
        // three gauges.
        MapsforgeScreen.waitFor(() -> fuel.retrieveData().size() == 2 && marks.retrieveData().size() == 2
                && bridges.retrieveData().size() == 2 && pois.retrieveData().size() == 1
                && elwis.retrieveData().size() == 1 && pegel.retrieveData().size() == 3);
        assertEquals("Bunkerstation Koblenz", fuel.retrieveData().get(0).getDisplayName());
        assertEquals("Anleger Deutsches Eck", pois.retrieveData().get(0).getName());

        // The auto-route layer plans on the graph of routes.db.
        assertTrue(map.getMap().getLayerManager().getLayers().contains(AutoRouteLayer.getInstance()));
        // The graph is built in the background, so null here only means not loaded yet, while in
        // the next test it means no graph.
        MapsforgeScreen.waitFor(() -> TrackHandler.getGraph() != null);
        assertEquals(6, TrackHandler.getGraph().checkPointCount());
    }

    @Test
    public void withoutRoutesDbTheMapRunsWithoutRouting() {
        // The assertion makes sure routes.db was placed and is really gone before the map starts.
        assertTrue(FileBuilder.getFile("routes.db").delete());
        MapActivity map = MapsforgeScreen.start();
        MapsforgeScreen.fix(map, 50.34, 7.604, 0, 3);
        // Waits until the AsyncTask pool is idle, so the null graph below means loading ended
        // without one rather than still running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        MapsforgeScreen.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        assertTrue(map.getMap().getLayerManager().getLayers().contains(AutoRouteLayer.getInstance()));
        assertNull(TrackHandler.getGraph());
    }

    @Test
    public void showsAisVesselsAroundTheBoat() {
        Settings.getInstance().setAISLayerEnabled(true);
        // 60 s between AIS requests; the looper is advanced past this below.
        Settings.getInstance().setAISInterval(60 * 1000);
        Settings.getInstance().save();
        MapActivity map = MapsforgeScreen.start();
        LatLong vessel = new LatLong(50.345, 7.605);
        MapsforgeScreen.fix(map, vessel.latitude, vessel.longitude, 0, 0);
        // The layer asks for the vessels around the map as drawn, once its interval has passed.
        MapsforgeScreen.waitFor(() -> {
            // Renders frames until the frame buffer shows the map centred on the vessel, since the
            // request covers the map as drawn.
            MapsforgeScreen.frame(map);
            MapPosition shown = map.getMap().getModel().frameBufferModel.getMapPosition();
            return shown != null && vessel.equals(shown.latLong);
        });
        // 61 s of looper time passes the 60 s interval so the layer sends its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        CustomMapView view = map.getMap();
        // The vessel's pixel in the current projection; tapping is repeated until the markers have
        // arrived and a tap opens the AIS dialog.
        Point at = view.getMapViewProjection().toPixels(vessel);
        MapsforgeScreen.waitFor(() -> {
            tap(view, at);
            return ShadowDialog.getLatestDialog() instanceof AISDialog;
        });
    }

    /** A finger's tap; the gesture detector confirms it after the double tap time. */
    private static void tap(CustomMapView view, Point at) {
        // Down and up at the same point 50 ms apart make one tap; idling for 1 s lets the
        // detector's delayed confirmation fire.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
