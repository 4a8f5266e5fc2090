/*
 * Tests the ELWIS screen of ModuleActivity against a stub server: a manual update loads notices
 * into the elwis table, and results are checked through toasts, dialog messages and row counts.
 * setUp resets the map screens, starts the server and turns on device-like spinner selection.
 * tearDown clears that property and any feed overlay, then restarts the server, so a test that
 * stopped the server or replaced the feed leaves the next test the default one. The cases cover
 * the map layer and its dialog, the fragment used below API 23 together with water levels, lost
 * network, leaving mid-download, and empty versus malformed feeds.
 */
package de.calvania.specialpro.fragments;

import static de.calvania.specialpro.activities.MapScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapScreens;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.ElwisDialog;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.preferences.Language;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The ELWIS notices from the server into the elwis table, onto the map screen and into their dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElwisModuleFragmentTest {

    /**
     * Files written here by feed() replace the feed the stub server answers with, once the root is
     * passed to StubServer.overlay.
     */
    @Rule
    public TemporaryFolder overlay = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        MapScreens.reset();
        StubServer.start();
        // spinners select as on a device (on layout, not again for the same item): the screen's
        // listener selects again, which Robolectric's spinner would answer without end
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Drops any replaced feed and starts the server again, since a test may have stopped it.
        StubServer.overlay(null);
        StubServer.start();
    }

    @Test
    public void downloadedNoticesShowOnTheMap() throws Exception {
        // Saved before the map starts, so the map comes up with the layer enabled.
        Configuration.getInstance().setElwisStatus(true); // the notices' layer is on, still empty
        Configuration.getInstance().save();
        MapScreens.placeFiles();
        ActivityController<VTMMapActivity> map = MapScreens.start();
        MapHandler handler = MapScreens.mapHandler(map.get());
        map.pause(); // the configuration opens over the map

        ModuleActivity module = open();
        module.findViewById(R.id.btnUpdateHandly).performClick();
        waitUntil(() -> module.getString(R.string.elwis_upload).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, notices()); // the third message has no position
        ((Spinner) module.findViewById(R.id.spinnerLenguage)).setSelection(2); // messages in Polish
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the layout selects
        // Save writes the selected index 2 to the ELWIS language in Configuration.
        module.findViewById(R.id.buttonSave).performClick();
        // the app's language stays
        assertEquals(2, Configuration.getInstance().getElwisLanguage());
        assertEquals(Language.ENGLISH, Settings.getInstance().getLanguage());

        map.resume(); // the layer shows the new notices
        // Polls until the mark layer handler's use(6) holds one entry per stored notice.
        waitUntil(() -> handler.getMarkLayerHandler().use(6).size() == 2);
        // Degrees plus minutes over 60: 21.75/60 = 0.3625 and 35.07/60 = 0.5845, so the point is
        // about 50.3625 N, 7.5845 E.
        GeoPoint lock = new GeoPoint(50 + 21.75 / 60, 7 + 35.07 / 60);
        // Centres the map on the notice at scale 1 << 16 = 65536.
        handler.getMap().setMapPosition(lock.getLatitude(), lock.getLongitude(), 1 << 16);
        MapScreens.frame(handler.getMap());
        MapScreens.tap(map.get(), lock);
        // Tapping the notice must open an ElwisDialog that shows its number and details.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ElwisDialog);
        assertEquals("2024/05/0412", ((TextView) dialog.findViewById(R.id.numMessage)).getText().toString());
        assertEquals("Schleuse Koblenz: Kammer gesperrt wegen Instandsetzung.",
                ((TextView) dialog.findViewById(R.id.details)).getText().toString());
    }

    /** Below API 23 ModuleActivity hosts ElwisModuleFragment, which loads the notices with loopj. */
    @Test
    public void theVariantBelowApi23StoresTheNoticesToo() {
        ModuleActivity module = open();
        // Swapping in ElwisModuleFragment tests the older variant on whatever API level
        // Robolectric runs; commitNow makes its views exist before the click.
        module.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new ElwisModuleFragment()).commitNow();
        module.findViewById(R.id.btnUpdateHandly).performClick();
        waitUntil(() -> module.getString(R.string.elwis_upload).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, notices());

        // its water levels: the download makes the switch usable, the save turns the layer on
        module.findViewById(R.id.btnDownloadPegelData).performClick();
        waitUntil(() -> module.getString(R.string.pegel_information_downloaded).equals(ShadowToast.getTextOfLatestToast()));
        ((SwitchCompat) module.findViewById(R.id.switchPegelServiceStatus)).setChecked(true);
        module.findViewById(R.id.buttonSave).performClick();
        // The save turns water levels on in Settings and leaves a non-empty ELWIS update date
        // there.
        assertTrue(Settings.getInstance().getPegelEnabled());
        assertFalse(Settings.getInstance().getElwisLastUpdateDate().isEmpty());
    }

    @Test
    public void withoutNetworkTheStoredNoticesStay() {
        ModuleActivity module = open();
        module.findViewById(R.id.btnUpdateHandly).performClick();
        // The first update uses the default feed and succeeds; its single toast marks the end.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);

        // With the server stopped, the second update has nothing to download from.
        StubServer.stop();
        Configuration.getInstance().setLastUpdateDate("2024-05-13 09:30:00"); // more than 8 hours ago
        module.findViewById(R.id.btnUpdateHandly).performClick();
        // message is null unless a dialog is showing, so this waits for a visible dialog with the
        // no-upload text.
        waitUntil(() -> module.getString(R.string.elwis_no_upload).equals(message()));
        // The two notices from the first update remain.
        assertEquals(2, notices());
    }

    @Test
    public void leavingTheScreenDuringTheDownloadStillStoresTheNotices() {
        // Kept as a controller so the test can take the screen through destroy while the download
        // runs.
        ActivityController<ModuleActivity> screen = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.ELWIS.ordinal())).setup();
        screen.get().findViewById(R.id.btnUpdateHandly).performClick();
        // Destroyed right after the click, before the download can finish.
        screen.pause().stop().destroy();
        // The success toast still appears and the rows are still written after the screen is gone.
        waitUntil(() -> screen.get().getString(R.string.elwis_upload).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, notices());
    }

    @Test
    public void anEmptyFeedClearsTheNoticesAMalformedOneKeepsThem() throws Exception {
        ModuleActivity module = open();
        module.findViewById(R.id.btnUpdateHandly).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);

        // A body that is not JSON is the malformed case: a dialog instead of a toast, and no rows
        // removed.
        feed("<html>maintenance</html>");
        module.findViewById(R.id.btnUpdateHandly).performClick();
        waitUntil(() -> module.getString(R.string.elwis_no_upload).equals(message()));
        assertEquals(2, notices());
        // the failed update keeps the date of the last one, so it can be tried again at once
        assertEquals("2024-05-13 09:30:00", Configuration.getInstance().getLastUpdateDate());

        // Valid JSON with an empty result_message array is the empty case.
        feed("{\"result_message\":[]}");
        module.findViewById(R.id.btnUpdateHandly).performClick();
        // The second toast follows the first update's toast, since the failed update showed a
        // dialog; the empty feed leaves zero rows.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(0, notices());
    }

    /**
     * Builds ModuleActivity on the ELWIS module and runs it to resumed.
     */
    private static ModuleActivity open() {
        return Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.ELWIS.ordinal())).setup().get();
    }

    /** The server's next feed; the last download counts as more than 8 hours ago. */
    private void feed(String json) throws Exception {
        // The feed is written at data.example/maps/elwis.json under the temporary root.
        File file = new File(overlay.getRoot(), "data.example/maps/elwis.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        StubServer.overlay(overlay.getRoot());
        Configuration.getInstance().setLastUpdateDate("2024-05-13 09:30:00");
    }

    private static long notices() {
        // Row count of the elwis table in the app's local database.
        return DatabaseUtils.queryNumEntries(VTMLocalDataSource.getInstance().getDb(), "elwis");
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Null when there is no dialog, no message view, or the dialog is no longer showing, so a
        // dismissed progress dialog never matches.
        return text == null || !dialog.isShowing() ? null : text.getText().toString();
    }
}
