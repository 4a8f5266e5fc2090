/*
 * Tests first-start registration: CompanyRegisterActivity, started through HostFlow, fetches the
 * company JSON and the images it names from StubServer. On success it stores the company, its ads
 * and images, marks the company configured and goes on to CompanySplashActivity. serveChangedJson
 * edits a copy of the served JSON in a temporary overlay directory to produce an empty ads list or
 * a missing image, and a stopped server produces no answer. Every failure must leave the company
 * unconfigured and offer to try again.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.check.CheckFilesActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.host.HostFlow;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.preferences.Settings;

/** CompanyRegisterActivity as the splash starts it on a first start, from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanyRegistrationTest {

    /**
     * The folder is created for each test and deleted afterwards, so a changed JSON from one test
     * never reaches another.
     */
    @Rule
    public TemporaryFolder overlay = new TemporaryFolder();
    private Application app;
    private HostFlow flow;

    @Before
    public void setUp() {
        app = TestSupport.newRun();
        flow = new HostFlow(null);
    }

    @After
    public void tearDown() {
        // The overlay is dropped and the server restarted, so a test that changed the JSON or
        // stopped the server leaves the next one the default data.
        StubServer.overlay(null);
        StubServer.start();
    }

    private void register() {
        flow.start(CompanyRegisterActivity.class, new Intent(app, CompanyRegisterActivity.class));
    }

    private interface Change {
        void apply(JSONObject json) throws Exception;
    }

    /** Serves the company JSON changed by change instead of the project's. */
    private void serveChangedJson(Change change) throws Exception {
        // Files under StubServer.DATA are laid out as host name followed by path, and the overlay
        // uses the same layout.
        String path = "www.proversion-charts.example/promaps/proversion.json";
        // The test starts from the project's JSON, so each test changes only the one thing it is
        // about.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(StubServer.DATA, path).toPath()), StandardCharsets.UTF_8));
        change.apply(json);
        File file = new File(overlay.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // The overlay is set only after the file is written, so requests from then on get the
        // changed JSON.
        StubServer.overlay(overlay.getRoot());
    }

    private void assertTryAgainOffered() {
        AlertDialog dialog = (AlertDialog) HostFlow.dialog();
        // flow.shown() is also the assertion message, so a failure prints what the screen actually
        // showed.
        assertTrue(flow.shown(), flow.shown().contains(app.getString(R.string.connectivity_error_try_again)));
        assertEquals(app.getString(R.string.try_again), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A failed registration must not mark the company configured, or the next start would skip
        // registration.
        assertFalse(Settings.getInstance().getCompanyIsConfigured());
    }

    @Test
    public void storesTheCompanyItsAdsAndImagesThenTheSplashShowsItsColour() {
        register();

        Company company = VTMLocalDataSource.getInstance().loadCompany();
        assertEquals("Rhine Charter Services", company.getName());
        assertEquals("4711", company.getConfigPass());
        assertEquals(3, company.getVersion());
        // Sorting the ids makes the check independent of the order in which the ads are stored and
        // loaded.
        int[] ids = Arrays.stream(VTMLocalDataSource.getInstance().loadAds()).mapToInt(Ad::getId).sorted().toArray();
        assertEquals("[7, 8]", Arrays.toString(ids));
        // Each image must exist in the app's files directory with some content; a zero-length file
        // fails, as would a missing one.
        for (String image : new String[] {"icon.png", "portrait.png", "landscape.png", "ads/portrait/7.png", "ads/landscape/8.png"}) {
            assertTrue(image, new File(app.getFilesDir(), image).length() > 0);
        }
        assertTrue(Settings.getInstance().getCompanyIsConfigured());
        assertEquals(0xff0b5394, Settings.getInstance().getBackgroundColor());

        // After registration the flow has gone on by itself to the splash, which paints the stored
        // background colour.
        CompanySplashActivity splash = (CompanySplashActivity) flow.current();
        assertEquals(0xff0b5394, ((ColorDrawable) splash.findViewById(R.id.imageLayout).getBackground()).getColor());
    }

    @Test
    public void anEmptyAdsListRegistersAndTheCheckScreenGoesPastTheAds() throws Exception {
        serveChangedJson(json -> json.put("ads", new JSONArray()));
        register();

        assertTrue(Settings.getInstance().getCompanyIsConfigured());
        assertEquals(0, VTMLocalDataSource.getInstance().loadAds().length);

        // as the splash goes on after a valid licence
        flow.start(CheckFilesActivity.class, new Intent(app, CheckFilesActivity.class));
        // With no ads, the check screen must not show the loading text for ads.
        assertFalse(flow.shown(), flow.shown().contains(app.getString(R.string.loading_content)));
    }

    @Test
    public void aMissingImageOffersToTryAgain() throws Exception {
        // The icon URL points to a file that StubServer does not have.
        serveChangedJson(json -> json.getJSONObject("company").put("icon", "https://www.proversion-charts.example/promaps/img/gone.png"));
        register();

        // The image failed to download, so the flow stays on the registration screen instead of
        // going on to the splash.
        assertEquals(CompanyRegisterActivity.class, flow.current().getClass());
        assertTryAgainOffered();
    }

    @Test
    public void noAnswerOffersToTryAgainAndTryingAgainRegisters() {
        // The server is stopped before the screen starts, so the first request gets no answer.
        StubServer.stop();
        register();
        assertTryAgainOffered();

        StubServer.start();
        ((AlertDialog) HostFlow.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // run lets the retry started by the click finish before the outcome is checked.
        flow.run();
        assertTrue(Settings.getInstance().getCompanyIsConfigured());
        assertEquals(CompanySplashActivity.class, flow.current().getClass());
    }
}
