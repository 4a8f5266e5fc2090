/*
 * Robolectric tests drive CheckFilesActivity through its dialogs, with StubServer serving the map
 * and data files, then check the files, database rows, preferences and download records it leaves
 * behind. Each test starts with singletons reset, external storage mounted and the server running.
 * start() builds the screen, alert() runs the looper until a dialog with a given title shows,
 * click() and pick() answer it, and waitForMap() checks the hand-off to the map screen. The order
 * matters: a dialog must be found by alert() before it is clicked, and screen always refers to the
 * latest start, which waitForMap() and the teardowns read.
 */
package de.calvania.specialpro.activities.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.calvania.specialpro.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.CompanySplashActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.utils.AdsService;

/** The check screen as the splash starts it: map file, country data, routes, sponsor ads. */
@RunWith(RobolectricTestRunner.class)
public class CheckFilesActivityTest {

    /**
     * These are the files StubServer serves. The tests compare downloaded lengths and the stored
     * version mark against them.
     */
    private static final File SERVED_MAP = new File(StubServer.DATA, "www.mapfiles.example/promaps/germany.map");
    private static final File SERVED_DAT = new File(StubServer.DATA, "www.mapfiles.example/promaps/v2/germany.dat");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller of the most recent start() only; every call replaces it, so later
     * helpers and teardowns act on the newest screen.
     */
    private ActivityController<CheckFilesActivity> screen;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Mounted storage is needed because the search test places a map under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Download URLs such as the one asserted in the retry test map onto folders under
        // StubServer.DATA named by host.
        StubServer.start();
    }

    /**
     * Stores one ad whose image name comes from its id, so id 1 gives "1.png". Most tests store
     * one ad so that the screen has a sponsor ad to show.
     */
    private static void storeAd(int id, int version, String url) {
        Ad ad = new Ad();
        ad.setId(id);
        ad.setVersion(version);
        ad.setUrl(url);
        ad.setImgName(id + ".png");
        VTMLocalDataSource.getInstance().storeAd(ad);
    }

    /** Starts the screen as CompanySplashActivity.continueNextActivity does. */
    private CheckFilesActivity start() {
        // setup() runs create, start, resume and visible, so the check has already begun when this
        // returns.
        screen = Robolectric.buildActivity(CheckFilesActivity.class, new Intent(app, CheckFilesActivity.class)).setup();
        return screen.get();
    }

    /** Runs the main looper until the screen shows an alert with this title. */
    private AlertDialog alert(int title) {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the matched dialog back out.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is examined, so an alert covered by a newer dialog is never
            // matched.
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
                if (t != null && app.getString(title).contentEquals(t.getText())) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling the main looper lets the work the click posts run before the next step looks for
        // the following dialog.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(AlertDialog list, Object item) {
        ListView view = list.getListView();
        for (int i = 0; i < view.getCount(); i++) {
            // The match is by identity, so the item must be the same object the adapter holds,
            // such as a Country constant. The click passes a null view and uses i as both position
            // and id.
            if (view.getItemAtPosition(i) == item) view.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen has started the map screen and finished. */
    private void waitForMap() {
        // Only once isFinishing is true is the started intent read. getNextStartedActivity removes
        // it from the queue, so each start gets one check.
        waitUntil(() -> screen.get().isFinishing());
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(VTMMapActivity.class.getName(), next.getComponent().getClassName());
    }

    private static int versionMark(File dat) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(dat, "r")) {
            // Reads the four bytes at offsets 10 to 13 as a big-endian int. The screen stores this
            // value under "germany.dat" plus CountryCheck.CRC32.
            in.seek(10);
            return in.readInt();
        }
    }

    private static int count(String sql) {
        try (Cursor c = VTMLocalDataSource.getInstance().getDb().rawQuery(sql, null)) {
            // Reads the first column of the first row, which suits the single-row COUNT queries
            // passed in here.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private Cursor downloads(int status) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns the DownloadManager records with one status, such as failed or paused. The tests
        // read their count, URI and reason.
        return dm.query(new DownloadManager.Query().setFilterByStatus(status));
    }

    /** The map, data and routes files as the app ships them (data and routes: its default copies). */
    private void placeFiles(File map) throws Exception {
        // The served map goes to the given path and the splash's default data and routes are
        // copied, so the screen finds all three present without downloading.
        FileUtils.copyFile(SERVED_MAP, map);
        CompanySplashActivity.copyDefaultData(app);
    }

    @Test
    public void firstRunDownloadsMapDataAndRoutesThenSecondRunGoesStraightOn() throws Exception {
        storeAd(1, 1, "http://www.company-site.example");
        start();
        // The neutral button of the not-found alert starts the map download; no other dialog is
        // answered before the map screen.
        click(alert(R.string.map_not_found), DialogInterface.BUTTON_NEUTRAL); // "download map"
        waitForMap();

        CountryConfig config = CountryConfig.loadSelectedCountry();
        // After the download, the selected country's map is valid, has exactly the served length,
        // and the routes file exists.
        assertTrue(CountryCheck.getInstance().isMapValid(config));
        assertEquals(SERVED_MAP.length(), config.getMapFile().length());
        assertTrue(config.getRoutesFile().isFile());
        // the data: 13 objects with their tags; line points only under the three waterways
        assertEquals(13, VTMLocalDataSource.getInstance().getCountryDataCount("de"));
        assertEquals(3, count("SELECT COUNT(*) FROM object WHERE type = 'W'"));
        assertEquals(2, count("SELECT COUNT(*) FROM object WHERE type = 'B'"));
        assertTrue(count("SELECT COUNT(*) FROM object_index") > 13);
        assertEquals(3, count("SELECT COUNT(DISTINCT waterway_id) FROM waterway_point"));
        assertEquals(0, count("SELECT COUNT(*) FROM waterway_point p JOIN object o ON o.id = p.waterway_id WHERE o.type != 'W'"));
        // versions: map and routes from pro-files2.json, the data's mark from its bytes 10-13
        SharedPreferences files = app.getSharedPreferences("Calvania-Files", Context.MODE_PRIVATE);
        // The defaults of 1 mean a key that was never written fails against the expected version
        // 2.
        assertEquals(2, files.getInt("germany.map", 1));
        assertEquals(2, files.getInt("routes.db", 1));
        assertEquals(versionMark(SERVED_DAT), files.getInt("germany.dat" + CountryCheck.CRC32, 0));

        // The second start answers no dialog. Reaching the map screen therefore shows that the
        // check passed with the files already present.
        start();
        waitForMap();
    }

    @Test
    public void newerDataOnDiskFoundByTheRangeProbeIsLoadedAgain() throws Exception {
        storeAd(1, 1, "http://www.company-site.example");
        // The files are placed rather than downloaded, so this first run loads the country data
        // from the file on disk.
        placeFiles(CountryConfig.loadSelectedCountry().getMapFile());
        start();
        waitForMap();
        assertEquals(13, VTMLocalDataSource.getInstance().getCountryDataCount("de"));

        // the loaded data is older than the file (its mark differs); the served file's first bytes
        // show the file on disk is the latest: the objects are deleted and loaded again
        CountryCheck.getInstance().forceVersion("germany.dat", 1);
        start();
        waitForMap();
        // The count is still 13 after the reload, not 26, so the old objects were removed before
        // the new ones were inserted.
        assertEquals(13, VTMLocalDataSource.getInstance().getCountryDataCount("de"));
        // The stored mark is reset from the forced 1 back to the file's own mark.
        assertEquals(versionMark(SERVED_DAT), app.getSharedPreferences("Calvania-Files", Context.MODE_PRIVATE)
                .getInt("germany.dat" + CountryCheck.CRC32, 0));
    }

    @Test
    public void mapInAnotherFolderIsFoundBySearchAfterChangingCountry() throws Exception {
        storeAd(1, 1, "http://www.company-site.example");
        // The map is placed outside the country's usual map path, so only the search can find it.
        placeFiles(new File(Environment.getExternalStorageDirectory(), "charts/promaps/germany.map"));
        start();

        click(alert(R.string.map_not_found), DialogInterface.BUTTON_NEGATIVE); // "pick country"
        pick(alert(R.string.pick_country), Country.NETHERLANDS);
        AlertDialog notFound = alert(R.string.map_not_found);
        // With the Netherlands selected, the neutral download button is hidden.
        assertFalse(notFound.getButton(DialogInterface.BUTTON_NEUTRAL).isShown()); // no download for NL
        click(notFound, DialogInterface.BUTTON_NEGATIVE);
        pick(alert(R.string.pick_country), Country.GERMANY);
        // Picking Germany again runs the search, which finds the map in the other folder; the
        // positive button accepts it.
        click(alert(R.string.map_found), DialogInterface.BUTTON_POSITIVE);
        waitForMap();

        // The accepted path is saved as the selected country's map file.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "charts/promaps/germany.map").getAbsolutePath(),
                CountryConfig.loadSelectedCountry().getMapFile().getAbsolutePath());
    }

    @Test
    public void corruptMapIsDownloadedAgainIntoTheStorage() throws Exception {
        storeAd(1, 1, "http://www.company-site.example");
        File map = CountryConfig.loadSelectedCountry().getMapFile();
        placeFiles(map);
        try (RandomAccessFile cut = new RandomAccessFile(map, "rw")) {
            // Cutting the file to 500 bytes keeps it present but shorter than the served map, so
            // the check reports it corrupt instead of missing.
            cut.setLength(500);
        }
        start();
        click(alert(R.string.map_is_corrupt), DialogInterface.BUTTON_POSITIVE); // "download map"
        // one storage: taken without asking; the map there is overwritten
        click(alert(R.string.check_storage), DialogInterface.BUTTON_POSITIVE);
        waitForMap();
        // The same path now holds a file of the full served length.
        assertEquals(SERVED_MAP.length(), map.length());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        storeAd(1, 1, "http://www.company-site.example");
        // The country is changed first, so placeFiles writes to the Netherlands map path. The data
        // request then gets a 404.
        CountryConfig.changeCountry(Country.NETHERLANDS);
        placeFiles(CountryConfig.loadSelectedCountry().getMapFile()); // no data file is served for NL
        start();

        // The retry queues the data download again; it fails the same way and brings the error
        // alert back.
        click(alert(R.string.error_download), DialogInterface.BUTTON_POSITIVE); // "retry"
        alert(R.string.error_download);
        try (Cursor failed = downloads(DownloadManager.STATUS_FAILED)) {
            // Two failed records, from the first attempt and the retry. COLUMN_REASON holds the
            // HTTP status for such failures.
            assertEquals(2, failed.getCount());
            failed.moveToFirst();
            assertEquals("http://www.mapfiles.example/promaps/v2/netherlands.dat",
                    failed.getString(failed.getColumnIndex(DownloadManager.COLUMN_URI)));
            assertEquals(404, failed.getInt(failed.getColumnIndex(DownloadManager.COLUMN_REASON)));
        }
    }

    @Test
    public void withoutNetworkTheDownloadWaitsAndALaterStartWaitsForIt() throws Exception {
        storeAd(1, 1, "http://www.company-site.example");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored later. Removing it leaves the download
        // paused rather than failed.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        click(alert(R.string.map_not_found), DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> downloads(DownloadManager.STATUS_PAUSED).getCount() == 1);
        // The first screen is torn down while its paused download stays queued with the
        // DownloadManager.
        screen.pause().stop().destroy();

        // the app starts again: the map download in progress is waited for, no dialog is offered
        start();
        // This start shows a progress dialog with the downloading message instead of the not-found
        // alert.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && app.getString(R.string.downloading_system_files)
                .contentEquals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With the network back, the paused download completes and the waiting screen goes on to
        // the map.
        shadowOf(cm).setActiveNetworkInfo(network);
        waitForMap();
        assertTrue(CountryCheck.getInstance().isMapValid(CountryConfig.loadSelectedCountry()));
    }

    @Test
    public void withoutAdsTheCheckGoesOnAndATapOpensNothing() {
        CheckFilesActivity activity = start();
        // Waiting for the not-found alert shows that the check carries on without any stored ad.
        alert(R.string.map_not_found);
        activity.findViewById(R.id.imageView).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sponsorAdsRefreshedFromTheServerRotateAndOpenTheirUrl() {
        // the refresh service of the map screen: the company's ads replace the stored ones
        SharedPreferences charter = app.getSharedPreferences("CalvaniaCharter", Context.MODE_PRIVATE);
        // This preference selects the company file that AdsService reads.
        charter.edit().putString("company_json_name", "proversion.json").commit();
        // Ad 99 is not in the refreshed list, so it must be removed by the refresh.
        storeAd(99, 1, "http://www.company-site.example/#old");
        // the services update on their own thread
        Robolectric.buildService(AdsService.class).create().startCommand(0, 1);
        // The service writes adsUpdated when it is done, which is the only signal this test can
        // wait on.
        waitUntil(() -> charter.contains("adsUpdated"));
        Ad[] ads = VTMLocalDataSource.getInstance().loadAds();
        assertEquals("[7, 8]", Arrays.toString(Arrays.stream(ads).mapToInt(Ad::getId).toArray()));
        // The refresh also saves each ad's image under files/ads/portrait, named after its id.
        assertTrue(new File(app.getFilesDir(), "ads/portrait/7.png").isFile());

        // the other build's service updates an ad whose version changed
        Ad old = VTMLocalDataSource.getInstance().loadAd(8);
        // Setting version 0 makes the stored ad differ from the server's. Version 1 coming back
        // proves that the other service fetched it again.
        old.setVersion(0);
        VTMLocalDataSource.getInstance().updateAd(old);
        Robolectric.buildService(de.calvania.specialprostd.utils.AdsService.class).create().startCommand(0, 1);
        waitUntil(() -> VTMLocalDataSource.getInstance().loadAd(8).getVersion() == 1);

        // each start of the check screen shows the next ad; a tap opens its URL
        for (String url : new String[] {"http://www.company-site.example/#fuel",
                "http://www.company-site.example/#moorings", "http://www.company-site.example/#fuel"}) {
            CheckFilesActivity activity = start();
            alert(R.string.map_not_found);
            activity.findViewById(R.id.imageView).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
            // Each screen is destroyed so that the next start() builds a fresh one, which moves to
            // the next ad.
            screen.pause().stop().destroy();
        }
    }
}
