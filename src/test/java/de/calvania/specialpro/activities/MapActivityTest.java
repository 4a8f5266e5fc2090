/*
 * Robolectric tests of the map screen's chart, its zoom limits, the boat's position from fixes,
 * and its exit on an unusable map file. Each test starts the screen through MapsforgeScreen after
 * clearing singletons and placing files. The tests reach into the screen's map view: its layer
 * manager for the tile layer, its model for the view position and zoom, and fields such as
 * mLastZoomLevel that the zoom buttons update.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.scalebar.NauticalUnitAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.CoordinatesConverter;

/** The mapsforge map screen: the chart and the own boat. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        MapsforgeScreen.placeFiles();
    }

    @After
    public void tearDown() throws Exception {
        MapsforgeScreen.close();
    }

    @Test
    public void opensTheChartOfTheCountryMapFile() throws Exception {
        MapActivity map = MapsforgeScreen.start();
        TileRendererLayer chart = null;
        // Scans the layer list for the tile renderer layer; if there are several, the last one
        // found is kept.
        for (Layer layer : map.getMap().getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) chart = (TileRendererLayer) layer;
        }
        // The country's map file, drawn with the render theme of the assets, scale in nautical units.
        BoundingBox country = new MapFile(new File("stubs/data/www.mapfiles.example/promaps/germany.map")).boundingBox();
        // The same map file, read on its own, gives the reference box. The chart's data store and
        // the static MapActivity.mapBoundingBox must both match it.
        assertEquals(country, chart.getMapDataStore().boundingBox());
        assertEquals(country, MapActivity.mapBoundingBox);
        // get() blocks until the render theme future completes, so a theme that fails to load
        // surfaces here as an exception.
        assertNotNull(chart.getRenderThemeFuture().get());
        assertSame(NauticalUnitAdapter.INSTANCE, map.getMap().getMapScaleBar().getDistanceUnitAdapter());

        // Zoom stays between 10 and 20; the zoom controls report each level.
        IMapViewPosition position = map.getMap().getModel().mapViewPosition;
        // Twelve clicks each way. Out must stop at 10 whatever the starting level, and twelve
        // steps in from 10 would pass 20, so the level must clamp there.
        for (int i = 0; i < 12; i++) map.findViewById(R.id.buttonZoomOut).performClick();
        assertEquals(10, position.getZoomLevel());
        assertEquals(10, map.mLastZoomLevel);
        for (int i = 0; i < 12; i++) map.findViewById(R.id.buttonZoomIn).performClick();
        assertEquals(20, position.getZoomLevel());
        assertEquals(20, map.mLastZoomLevel);
    }

    @Test
    public void showsTheBoatFromLocationFixes() {
        // Head mode is saved before the screen starts. With it on, the map turns against the
        // boat's course.
        Configuration.getInstance().setHeadMode(true);
        Configuration.getInstance().save();
        MapActivity map = MapsforgeScreen.start();
        // Speed is 3 m/s. With head mode on, the fourth argument 30 turns the map to 360 − 30 =
        // 330, as asserted below.
        MapsforgeScreen.fix(map, 50.34, 7.604, 30, 3);

        TextView north = map.findViewById(R.id.textNorth);
        // Decimal degrees with %f and the degree sign, formatted in the default locale so the
        // decimal separator matches the screen's.
        assertEquals(String.format(Locale.getDefault(), "%f%c %s", 50.34, (char) 176, map.getText(R.string.label_north)), north.getText().toString());
        // 3 m/s × 3.6 = 10.8 km/h, shown with two decimals.
        assertEquals(String.format(Locale.getDefault(), "%.2f KM/h", 10.8f), ((TextView) map.findViewById(R.id.textSpeed)).getText().toString());
        assertEquals(330f, map.getMap().getRotation(), 0.01);
        assertEquals(new LatLong(50.34, 7.604), map.getMap().getModel().mapViewPosition.getCenter());
        // A click on the latitude switches it from decimal degrees to degrees, minutes and
        // seconds.
        north.performClick();
        assertEquals(CoordinatesConverter.dec2Dms(50.34) + " " + map.getText(R.string.label_north), north.getText().toString());

        // Plan mode: the map no longer follows the boat.
        TextView mode = map.findViewById(R.id.navigationMode);
        mode.performClick();
        assertEquals(map.getString(R.string.plan_mode_text_button), mode.getText().toString());
        // A new fix elsewhere must leave the centre where the last followed fix put it.
        MapsforgeScreen.fix(map, 50.35, 7.605, 0, 3);
        assertEquals(new LatLong(50.34, 7.604), map.getMap().getModel().mapViewPosition.getCenter());
    }

    @Test
    public void closesWhenTheMapFileCannotBeUsed() throws Exception {
        File mapFile = new File(Settings.getInstance().getMapPath());
        // 64 zero bytes replace the map file where Settings points, so it is no longer a readable
        // map.
        Files.write(mapFile.toPath(), new byte[64]);
        // Only created, not started. The assertions expect the screen to be finishing already and
        // the stored map path to be cleared to the empty string.
        ActivityController<MapActivity> screen = MapsforgeScreen.create();
        assertTrue(screen.get().isFinishing());
        assertEquals("", Settings.getInstance().getMapPath());
        // Android destroys a screen finished in onCreate without starting it.
        screen.destroy();
    }
}
