/*
 * Checks the AIS vessel layer of the VTM map screen against the stub server: which vessels appear
 * around the view, what their dialog loads, how they move and expire, and how a bad answer is
 * handled. The server's answer comes from a data file. answer() overlays a replacement from a
 * temporary folder until tearDown clears it. show() positions the map and returns the marker
 * layer. pollUntil advances main-looper time in 0.2 s steps so the layer's timed requests and
 * movements run, and it fails the test if its condition never holds.
 */
package de.calvania.specialpro.modules;

import static de.calvania.specialpro.activities.MapScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapScreens;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.dialogs.AISDialog;
import de.calvania.specialpro.dialogs.AISDialogTest;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.layers_vtm.IconLayer;
import de.calvania.specialpro.models.ais.AISMarker;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The vessels the AIS server has around the map's view, on the map screen and in their dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AISLayerTest {

    /**
     * The stub server's regular answer, read as the base for the changed one.
     */
    private static final File VESSELS = new File(StubServer.DATA, "vessel-data.example/ais.json");

    @Rule
    public TemporaryFolder overlay = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Resets the map screens' state before each test; the server starts after it.
        MapScreens.reset();
        StubServer.start();
    }

    @After
    public void tearDown() {
        // Clears the overlay so the next test gets the regular answer.
        StubServer.overlay(null);
    }

    @Test
    public void vesselsAroundTheViewShowMoveAndExpire() throws Exception {
        MapScreens.placeFiles();
        ActivityController<VTMMapActivity> map = MapScreens.start();
        MapHandler handler = MapScreens.mapHandler(map.get());
        map.pause(); // the configuration opens over the map

        // AIS on, every minute
        ModuleActivity module = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.AIS.ordinal())).setup().get();
        ((SwitchCompat) module.findViewById(R.id.layerSwitch)).setChecked(true);
        ((Spinner) module.findViewById(R.id.aisInterval)).setSelection(0);
        // Spinner position 0 must save an interval of 60000 ms.
        module.findViewById(R.id.buttonSaveAndContinue).performClick();
        assertEquals(60000, Settings.getInstance().getAISInterval());

        // The map resumes only after the settings are saved, with AIS on.
        map.resume();
        IconLayer vessels = show(handler);
        pollUntil(() -> vessels.size() == 3); // the fourth is at Cologne, outside the box

        // a tap on the vessel at the Moselle lock: its details come from the server
        MapScreens.tap(map.get(), new GeoPoint(50.3625, 7.5860));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AISDialog);
        // The MMSI is shown at once, while the name comes from the server, hence the wait before
        // the destination is read.
        assertEquals("211000202", AISDialogTest.field(dialog, R.string.lbl_mmsi));
        waitUntil(() -> "MOSELSTERN".equals(AISDialogTest.field(dialog, R.string.lbl_name)));
        assertEquals("COCHEM", AISDialogTest.field(dialog, R.string.lbl_destination));
        dialog.dismiss();

        // a minute on: RHEINFELS has gone north, MOSELSTERN is reported no more
        JSONArray next = new JSONArray(new String(Files.readAllBytes(VESSELS.toPath()), StandardCharsets.UTF_8));
        // Moves the first vessel and drops the second entry, so one vessel should move and one
        // expire.
        next.getJSONObject(0).put("latitude", 50.3500).put("longitude", 7.6060);
        next.remove(1);
        answer(next.toString());
        pollUntil(() -> vessels.size() == 2);
        MarkerInterface rheinfels = vessel(vessels, 211000101);
        // Just after the update the marker is still short of the reported point; 3 s of looper
        // time must bring it exactly there.
        assertNotEquals(50.3500, rheinfels.getPoint().getLatitude(), 1e-6); // on its way
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(new GeoPoint(50.3500, 7.6060), rheinfels.getPoint());
    }

    @Test
    public void aMalformedAnswerLeavesTheLayerEmptyUntilTheNextGoodOne() throws Exception {
        Settings settings = Settings.getInstance();
        settings.setAISLayerEnabled(true);
        settings.setAISInterval(60000);
        settings.save();
        // The overlay is set before the map starts, so the very first poll gets the HTML answer.
        answer("<html>maintenance</html>");
        MapScreens.placeFiles();
        MapHandler handler = MapScreens.mapHandler(MapScreens.start().get());
        IconLayer vessels = show(handler);

        // the poll and its three retries fail (the layer logs each)
        pollUntil(() -> ShadowLog.getLogsForTag("AISLayer").stream().filter(l -> "failed to load".equals(l.msg)).count() >= 4);
        assertEquals(0, vessels.size());
        // Clearing the overlay restores the regular answer, and the next poll must show the three
        // vessels.
        StubServer.overlay(null);
        pollUntil(() -> vessels.size() == 3);
    }

    /** The map at Koblenz, zoomed out to 12; the vessels' layer. */
    private static IconLayer show(MapHandler handler) throws Exception {
        // A frame is drawn before and after the move; 1 << 12 is the scale 4096, zoom 12, and the
        // vessels' layer is the one use(16) returns.
        Map map = handler.getMap();
        MapScreens.frame(map); // a frame that clears the map moves nothing
        map.setMapPosition(50.35, 7.60, 1 << 12);
        MapScreens.frame(map);
        return handler.getMarkLayerHandler().use(16);
    }

    /** The map's time runs on, in steps of 0.2 s (the loads run meanwhile), until done (at most 2 minutes of it). */
    private static void pollUntil(BooleanSupplier done) throws InterruptedException {
        // 600 steps of 200 ms give at most 120 s of looper time, and the 5 ms sleeps give
        // background loads wall time; unlike a plain wait, it asserts the condition at the end.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The server's answer from now on. */
    private void answer(String vessels) throws Exception {
        // Written under the same relative path as the stub data, so the overlay replaces just that
        // file.
        File file = new File(overlay.getRoot(), "vessel-data.example/ais.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), vessels.getBytes(StandardCharsets.UTF_8));
        StubServer.overlay(overlay.getRoot());
    }

    /**
     * Finds the marker whose AISMarker uid has this MMSI and throws an AssertionError carrying the
     * MMSI when none does; every item must be a MarkerItem with an AISMarker uid, or the casts
     * fail.
     */
    private static MarkerInterface vessel(IconLayer vessels, long mmsi) {
        for (MarkerInterface item : vessels.getItemList()) {
            if (((AISMarker) ((org.oscim.layers.marker.MarkerItem) item).getUid()).getMMSI() == mmsi) return item;
        }
        throw new AssertionError(mmsi);
    }
}
