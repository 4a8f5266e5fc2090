/*
 * Robolectric tests of the map selector module against the stub download server; each test resets
 * the process through MapScreen and starts StubServer. A test opens the selector through
 * ModuleActivity, picks a country in the spinner, confirms the download dialog, and then waits on
 * the select button or a toast. Dialogs are confirmed through ok(). message() reads the latest
 * dialog's text only while it shows, so polling never fails on a closed dialog. After a successful
 * selection, the map screen's intent is started by hand to check that the screen loads.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The country map selector: check, download and load a country's data, select it, back to the map. */
@RunWith(RobolectricTestRunner.class)
public class MapSelectorTest {

    @Before
    public void setUp() throws Exception {
        MapScreen.reset();
        // The stub server answers the download requests. The first test stops it once the
        // downloads are done.
        StubServer.start();
    }

    @Test
    public void downloadsAndLoadsTheCountrysDataThenSelectsIt() throws Exception {
        // Germany's map is on the device, its data not yet; the Netherlands are applied, without a map.
        FileUtils.copyFile(MapScreen.MAP, CountryConfig.loadCountry(Country.GERMANY).getMapFile());
        Settings.getInstance().setCountryCodeSelected(Country.NETHERLANDS.getCountryCode());
        Settings.getInstance().save();

        ModuleActivity screen = open();
        // The applied country has no map file, so opening the selector first asks for one.
        assertEquals(screen.getString(R.string.map_not_found_buy_on), MapScreen.message());
        ok();

        ((Spinner) screen.findViewById(R.id.listAvailableMaps)).setSelection(Country.GERMANY.ordinal());
        MapScreen.waitUntil(() -> screen.getString(R.string.calvania_need_download).equals(message()));
        ok();
        // Waits on the select button rather than on a delay; the data check below confirms the
        // download was loaded.
        MapScreen.waitUntil(() -> screen.findViewById(R.id.btnSelectMap).isEnabled());
        assertTrue(CountryCheck.getInstance().isDataLoaded(Country.GERMANY));

        screen.findViewById(R.id.btnSelectMap).performClick();
        assertEquals(Country.GERMANY, Settings.getInstance().getCountrySelected());
        assertEquals(screen.getString(R.string.map_selector_reload_map), MapScreen.message());
        ok();
        // The started intent is only recorded. It is checked here and later started by hand.
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Module.makeMapIntent(screen).getComponent(), map.getComponent());
        // FLAG_ACTIVITY_CLEAR_TOP must be among the intent's flags, tested bit by bit.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        StubServer.stop(); // downloads done; the map screen then runs offline
        // Starting from the recorded intent shows that the map screen loads the newly selected
        // country with the server gone.
        assertTrue(MapScreen.mapHandler(MapScreen.start(map).get()).isLoaded());
    }

    @Test
    public void aFailedDownloadKeepsTheAppliedCountry() throws Exception {
        // Places Germany's files as the applied country before the Netherlands map is added.
        MapScreen.placeFiles();
        // A Netherlands map on the device, whose data the server does not have.
        FileUtils.copyFile(MapScreen.MAP, CountryConfig.loadCountry(Country.NETHERLANDS).getMapFile());

        ModuleActivity screen = open();
        Spinner countries = screen.findViewById(R.id.listAvailableMaps);
        countries.setSelection(Country.NETHERLANDS.ordinal());
        MapScreen.waitUntil(() -> screen.getString(R.string.calvania_need_download).equals(message()));
        ok();
        // The download failure shows as a toast, not a dialog, so the wait polls the latest
        // toast's text.
        MapScreen.waitUntil(() -> screen.getString(R.string.error_downloading_files).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the spinner is set back to the applied country, and Settings keeps it.
        assertEquals(Country.GERMANY.ordinal(), countries.getSelectedItemPosition());
        assertFalse(screen.findViewById(R.id.btnSelectMap).isEnabled());
        assertEquals(Country.GERMANY, Settings.getInstance().getCountrySelected());
    }

    private static ModuleActivity open() {
        ModuleActivity screen = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.MAP_SELECTOR.ordinal())).setup().get();
        // The spinner turns enabled once the selector has finished opening; tests act only after
        // that.
        MapScreen.waitUntil(() -> screen.findViewById(R.id.listAvailableMaps).isEnabled());
        return screen;
    }

    private static String message() {
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Returns the empty string when there is no dialog or it is closed, so waitUntil can poll
        // this without MapScreen.message's assertion failing.
        return dialog != null && dialog.isShowing() ? MapScreen.message() : "";
    }

    /**
     * Clicks the latest dialog's positive button, then passes through waitUntil with an
     * always-true condition, so any background crash recorded so far fails the test.
     */
    private static void ok() {
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapScreen.waitUntil(() -> true);
    }
}
