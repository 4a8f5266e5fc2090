/*
 * Drives the water-level gauges end to end against StubServer: the module screen downloads the
 * gauge data and switches the layer on, and the map's layer 7 then shows the gauges, their
 * statuses and their dialogs. Each test starts from MapScreens.reset with the server up. tearDown
 * leaves the server up with no overlay, so a test that stops it or swaps its data does not affect
 * the next one. The failure paths take the server down or serve a feed that is not JSON, and check
 * that no file is kept and the layer stays off. The private helpers open the module screen,
 * download without the UI, find a marker's status, tap a gauge and reach the periodic updater
 * through reflection.
 */
package de.calvania.specialpro.modules;

import static de.calvania.specialpro.activities.MapScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapScreens;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.layers_vtm.IconLayer;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.pegel.PegelEvent.WaterStatus;
import de.calvania.specialpro.models.pegel.PegelPoint;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The gauges from the water-level server into files/PegelData.json, onto the map screen and into their dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PegelModuleTest {

    /**
     * Files placed here under a host folder and a path are served by StubServer in place of its
     * own data once overlay() is given this root; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder overlay = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        MapScreens.reset();
        StubServer.start();
        // the module screen's spinners select as on a device (see ElwisModuleFragmentTest)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // The property is JVM-wide, so it is cleared to keep other test classes on the default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Drops any overlay and restarts, since withoutNetworkTheLayerCannotBeSwitchedOn stops the
        // server.
        StubServer.overlay(null);
        StubServer.start();
    }

    @Test
    public void gaugesShowTheirStatusAgainstTheDraught() throws Exception {
        Configuration boat = Configuration.getInstance();
        boat.setBoatDraft(19); // 2 m
        boat.save();
        MapScreens.placeFiles();
        ActivityController<VTMMapActivity> map = MapScreens.start();
        MapHandler handler = MapScreens.mapHandler(map.get());
        map.pause(); // the configuration opens over the map

        ModuleActivity module = open();
        module.findViewById(R.id.btnDownloadPegelData).performClick();
        waitUntil(() -> module.getString(R.string.pegel_information_downloaded).equals(ShadowToast.getTextOfLatestToast()));
        // Kept so the wait further down can tell when the periodic update has written the file
        // again.
        long downloaded = PegelModule.getLastFileUpdateDate();
        ((SwitchCompat) module.findViewById(R.id.switchPegelServiceStatus)).setChecked(true);
        module.findViewById(R.id.buttonSave).performClick();

        // The map comes back after the module screen has saved, so it sees the layer switched on
        // and loads the gauges.
        map.resume();
        // The test reads layer 7 as the gauge layer: status() casts its markers' points to
        // PegelPoint.
        IconLayer gauges = handler.getMarkLayerHandler().use(7);
        // Loading is asynchronous; waitUntil idles the main looper until all three stations have
        // markers.
        waitUntil(() -> gauges.size() == 3);
        assertEquals(WaterStatus.SAFE_WATER_LEVEL, status(gauges, "KOBLENZ")); // 215 cm
        assertEquals(WaterStatus.UNSAFE_LOW_WATER_LEVEL, status(gauges, "KOBLENZ UP")); // 180 cm, low
        assertEquals(WaterStatus.UNKNOWN_WATER_LEVEL, status(gauges, "LAHNSTEIN")); // no current value

        Dialog dialog = tap(map.get(), new GeoPoint(50.3615, 7.5780));
        assertEquals("Koblenz Up", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // One line each for the level, the tendency and the depth, and each line ends in a
        // newline, so the text ends with "\n".
        assertEquals(map.get().getString(R.string.waterlevel_low_danger) + "\n"
                        + map.get().getString(R.string.watertendency_low) + "\n"
                        + map.get().getString(R.string.pegel_water_depth) + ": 180.0 cm\n",
                MapScreens.message());

        // the periodic update downloads at once; the map reloads and the update goes on
        waitUntil(() -> PegelModule.getLastFileUpdateDate() != downloaded);
        // A fixed 500 ms wait, with the looper idled throughout, lets the reload that follows the
        // update finish before the markers are counted again.
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(3, gauges.size());
        // The updater keeps running after its first download instead of stopping.
        assertTrue(updater().isRunning());
    }

    @Test
    public void aStationWithoutCurrentValuesShowsNoData() throws Exception {
        // The file is downloaded before the map starts, so the layer has data as soon as it loads.
        download();
        Settings.getInstance().setPegelEnabled(true);
        MapScreens.placeFiles();
        VTMMapActivity activity = MapScreens.start().get();
        IconLayer gauges = MapScreens.mapHandler(activity).getMarkLayerHandler().use(7);
        waitUntil(() -> gauges.size() == 3);

        // its water level has no current value, its air pressure is no series the app knows
        Dialog dialog = tap(activity, new GeoPoint(50.3110, 7.6300));
        assertEquals("Lahnstein", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Only two lines: when there is no current value, the depth line is left out.
        assertEquals(activity.getString(R.string.waterlevel_nodata) + "\n"
                + activity.getString(R.string.watertendency_unknown) + "\n", MapScreens.message());
    }

    @Test
    public void withoutNetworkTheLayerCannotBeSwitchedOn() {
        StubServer.stop();
        ModuleActivity module = open();
        module.findViewById(R.id.btnDownloadPegelData).performClick();
        // Taken right after the click, this dialog is the download's progress dialog; once it is
        // closed, the failed download is over.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());

        assertFalse(PegelModule.getFile().exists());
        SwitchCompat layer = module.findViewById(R.id.switchPegelServiceStatus);
        // The switch refuses to turn on without a downloaded file, shows a toast and goes back to
        // unchecked.
        layer.setChecked(true);
        assertEquals(module.getString(R.string.pegel_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(layer.isChecked());
    }

    @Test
    public void aMalformedFeedLeavesTheMapWithoutGauges() throws Exception {
        // The path under the overlay root is the host folder followed by the stations feed's
        // request path, so this file answers that request.
        File feed = new File(overlay.getRoot(), "www.pegelonline.wsv.de/webservices/rest-api/v2/stations.json");
        feed.getParentFile().mkdirs();
        Files.write(feed.toPath(), "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8));
        StubServer.overlay(overlay.getRoot());
        download();
        Settings.getInstance().setPegelEnabled(true);
        MapScreens.placeFiles();
        VTMMapActivity activity = MapScreens.start().get();

        assertEquals(0, MapScreens.mapHandler(activity).getMarkLayerHandler().use(7).size());
        // The malformed feed gives no markers, and the layer setting ends up switched off.
        assertFalse(Settings.getInstance().getPegelEnabled());
    }

    private static ModuleActivity open() {
        // The ELWIS ordinal as the "module" extra opens the module screen holding the gauge
        // controls; setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.ELWIS.ordinal())).setup().get();
    }

    /** What the periodic update does: files/PegelData.json from the server. */
    private static void download() {
        // A one-element array lets the callback lambda set the flag, because a captured local must
        // be effectively final.
        boolean[] done = {false};
        PegelModule.downloadPegelJson(null, () -> done[0] = true);
        waitUntil(() -> done[0]);
    }

    private static WaterStatus status(IconLayer gauges, String name) {
        for (MarkerInterface item : gauges.getItemList()) {
            if (name.equals(((MarkerItem) item).getTitle())) {
                return ((PegelPoint) item.getPoint()).getPegelEvent().getStatus().getWaterStatus();
            }
        }
        // The error names the station when no marker has that title.
        throw new AssertionError(name);
    }

    /** A tap on the gauge, with the map moved there; its dialog. */
    private static Dialog tap(VTMMapActivity activity, GeoPoint gauge) throws Exception {
        MapHandler handler = MapScreens.mapHandler(activity);
        // VTM takes a scale here, and a scale of 1 << 15 = 32768 is zoom level 15.
        handler.getMap().setMapPosition(gauge.getLatitude(), gauge.getLongitude(), 1 << 15);
        // Runs the move to its end so that the tap hits the gauge at its new screen position.
        MapScreens.frame(handler.getMap());
        MapScreens.tap(activity, gauge);
        return ShadowDialog.getLatestDialog();
    }

    /** The periodic update's task. */
    private static AsynchronousTask updater() throws Exception {
        // The owner is null because the instance field is static; the next two reads go from the
        // module to its updater to the updater's task.
        Object module = field(PegelModule.class, null, "instance");
        Object updater = field(PegelModule.class, module, "pegelUpdater");
        return (AsynchronousTask) field(updater.getClass(), updater, "thread");
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed to read private fields; the owner argument is ignored for static fields.
        field.setAccessible(true);
        return field.get(owner);
    }
}
