/*
 * Robolectric tests, with native graphics, of TestActivity, a map screen over VTM. The first test
 * puts the map files in place, copies a KML route into route.kml, turns on AIS polling every 60 s
 * and then checks three things: the route drawn in the vector layer, the vessels in the third
 * marker layer after zooming in, and a vessel's move after the stub server's AIS file is overlaid
 * with a changed latitude. The second test checks that, without map files, neither layer type is
 * added. setUp resets MapScreen and starts StubServer before each test, and tearDown drops the
 * overlay so that the next test sees the base data. The private helpers filter layers by type,
 * poll with waitUntil and read the vector layer's private index by reflection.
 */
package de.calvania.specialpro.activities;

import static de.calvania.specialpro.activities.MapScreen.frame;
import static de.calvania.specialpro.activities.MapScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.vividsolutions.jts.geom.Coordinate;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.map.Map;
import org.oscim.utils.SpatialIndex;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.calvania.specialpro.R;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.preferences.Settings;

/** The test screen (mapsim over VTM): the route of route.kml, the AIS vessels of the view's box, a vessel's move. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestActivityTest {

    /**
     * Matches the position the stub's ais.json gives this vessel; its latitude text is what the
     * move step replaces with 50.3500.
     */
    private static final GeoPoint RHEINFELS = new GeoPoint(50.3450, 7.6050);

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so an overlay never
     * outlives its test.
     */
    @Rule
    public TemporaryFolder overlay = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        MapScreen.reset();
        StubServer.start();
    }

    @After
    public void tearDown() {
        StubServer.overlay(null);
    }

    @Test
    public void showsTheRouteAndTheVesselsOfTheViewAndMovesAVessel() throws Exception {
        // Must run before the activity is built; the second test leaves it out and so gets no map
        // file.
        MapScreen.placeFiles();
        // Copied before the activity starts, so the screen finds route.kml when it loads.
        FileUtils.copyFile(new File("src/test/resources/routes/mosel.kml"), FileBuilder.getFile("route.kml"));
        Settings settings = Settings.getInstance();
        settings.setAISLayerEnabled(true);
        // Milliseconds: idling the main looper by 60 s further down reaches the next poll.
        settings.setAISInterval(60000);
        settings.save();

        TestActivity activity = Robolectric.buildActivity(TestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)).setup().get();
        Map map = ((MapView) activity.findViewById(R.id.mapView)).map();
        // The layer can appear before its route is indexed, so this also waits for the drawable.
        VectorLayer route = waitFor(map, VectorLayer.class);
        waitUntil(() -> drawable(route) != null);
        // JTS coordinates are (x, y) = (longitude, latitude), so the first point (7.59, 50.36) is
        // the GeoPoint (50.36, 7.59) the map is centred on.
        Coordinate[] line = drawable(route).getGeometry().getCoordinates();
        assertEquals(3, line.length);
        assertEquals(new Coordinate(7.59, 50.36), line[0]);
        assertEquals(new Coordinate(7.57, 50.34), line[2]);
        assertEquals(new GeoPoint(50.36, 7.59), map.getMapPosition().getGeoPoint()); // centred on its start

        // zoomed in to 12: the three vessels at Koblenz, not the one at Cologne
        ItemizedLayer<?> vessels = (ItemizedLayer<?>) layers(map, ItemizedLayer.class).get(2); // marks, bridges, AIS, boat
        // frame runs each zoom animation to its end, so the level read afterwards is the final
        // one.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.buttonZoomIn).performClick();
            frame(map);
        }
        assertEquals(12, map.getMapPosition().getZoomLevel());
        waitUntil(() -> vessels.size() == 3 && vessel(vessels, RHEINFELS) != null);

        // a minute on RHEINFELS has gone north: shown where it was, then moved to where it is
        File file = new File(overlay.getRoot(), "vessel-data.example/ais.json");
        file.getParentFile().mkdirs();
        // Relies on the exact text "latitude":50.3450 in the stub file; if it were written
        // differently, nothing would change and the final position check would fail.
        String moved = new String(Files.readAllBytes(new File(StubServer.DATA, "vessel-data.example/ais.json").toPath()),
                StandardCharsets.UTF_8).replace("\"latitude\":50.3450", "\"latitude\":50.3500");
        Files.write(file.toPath(), moved.getBytes(StandardCharsets.UTF_8));
        StubServer.overlay(overlay.getRoot());
        // A copy of the old items: a new first item that is not in it shows that the poll rebuilt
        // the list.
        List<Object> before = new ArrayList<>(vessels.getItemList());
        // Advancing 60 s brings the next AIS poll, which reads the overlaid file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil(() -> vessels.size() == 3 && !before.contains(vessels.getItemList().get(0)));
        MarkerInterface rheinfels = vessel(vessels, RHEINFELS); // at the pair's old marker
        assertNotNull(rheinfels);
        // Three more seconds let the marker finish its move from the old point to the new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(new GeoPoint(50.3500, 7.6050), rheinfels.getPoint());
    }

    @Test
    public void withoutAMapFileTheScreenAddsNoLayers() throws Exception {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)).setup().get();
        Map map = ((MapView) activity.findViewById(R.id.mapView)).map();
        // Polls the captured log until the load reports failure, which happens off the main
        // thread.
        waitUntil(() -> ShadowLog.getLogsForTag("Test").stream().anyMatch(l -> "Map Load done: false".equals(l.msg)));
        waitUntil(() -> true); // the load's result on the main thread
        assertTrue(layers(map, ItemizedLayer.class).isEmpty());
        assertTrue(layers(map, VectorLayer.class).isEmpty());
    }

    /**
     * Uses isInstance, so subclasses count; results keep the map's layer order.
     */
    private static List<Layer> layers(Map map, Class<?> type) {
        List<Layer> found = new ArrayList<>();
        for (Layer layer : map.layers()) {
            if (type.isInstance(layer)) found.add(layer);
        }
        return found;
    }

    /**
     * Blocks via waitUntil until a layer of the type exists, then returns the first one.
     */
    private static <T> T waitFor(Map map, Class<T> type) {
        waitUntil(() -> !layers(map, type).isEmpty());
        return type.cast(layers(map, type).get(0));
    }

    /** The first route drawn in the layer, or null. */
    @SuppressWarnings("unchecked")
    private static LineDrawable drawable(VectorLayer layer) {
        try {
            // Reads the private field mDrawables; renaming it in VTM would make every call throw.
            Field field = VectorLayer.class.getDeclaredField("mDrawables");
            field.setAccessible(true);
            // Searches the index over the box -180e6..180e6 by -90e6..90e6; the first hit is cast
            // to LineDrawable.
            List<Drawable> drawn = ((SpatialIndex<Drawable>) field.get(layer)).search(new Box(-180e6, -90e6, 180e6, 90e6), new ArrayList<>());
            return drawn.isEmpty() ? null : (LineDrawable) drawn.get(0);
        } catch (ReflectiveOperationException e) {
            // Unchecked, so the method can be called inside waitUntil lambdas.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares GeoPoints with equals, so a marker matches only at that exact point; returns the
     * first match or null.
     */
    private static MarkerInterface vessel(ItemizedLayer<?> vessels, GeoPoint at) {
        for (Object item : vessels.getItemList()) {
            if (((MarkerInterface) item).getPoint().equals(at)) return (MarkerInterface) item;
        }
        return null;
    }
}
