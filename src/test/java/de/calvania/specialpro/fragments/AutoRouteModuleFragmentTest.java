/*
 * Checks that both auto-route screens write what the user picks into the Settings singleton. The
 * first test uses the screen that ModuleActivity opens for the AUTOROUTE module. The second test
 * swaps in AutoRouteModuleFragment, the variant used below API 23, and uses its other switches.
 * Both tests set spinners and switches, press save-and-continue, and then read the values back
 * from Settings. Singletons are reset before each test, so values stored by an earlier test cannot
 * make a later one pass.
 */
package de.calvania.specialpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The auto-route settings (VTM screen; the variant below API 23). */
@RunWith(RobolectricTestRunner.class)
public class AutoRouteModuleFragmentTest {

    /**
     * Rebuilt in setUp for every test; both the check helper and the assertions look their views
     * up through it.
     */
    private ModuleActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // The module extra is the enum ordinal, which selects the screen ModuleActivity shows.
        activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.AUTOROUTE.ordinal())).setup().get();
        // Runs the work that setup posted to the main looper, so the views are settled before the
        // test changes them.
        idle();
    }

    @Test
    public void storesTheAutoRouteSettings() {
        ((Spinner) activity.findViewById(R.id.spinnerMaxDriveDaily)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinnerStandardSpeed)).setSelection(3);
        check(R.id.useElwisMessages, true);
        check(R.id.waterLevel, true);
        check(R.id.bridgeHeightWarning, true);
        // One switch is off while the rest are on, which shows each switch writes its own setting
        // rather than one shared flag.
        check(R.id.alternateRoutes, false);
        check(R.id.useAlternatives, true);
        check(R.id.useBoat, true);
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();

        Settings settings = Settings.getInstance();
        // Spinners are stored as positions, so selection 2 comes back as index 2 and selection 3
        // as index 3.
        assertEquals(2, settings.getAutoRouteAvgTimeIndex());
        assertEquals(3, settings.getAutoRouteAvgSpeedIndex());
        assertTrue(settings.getAutoRouteUseElwisEnabled());
        assertTrue(settings.getAutoRouteUseWaterLevelEnabled());
        assertTrue(settings.getAutoRouteUseBridgeWarningEnabled());
        assertFalse(settings.getAutoRouteAlternativesEnabled());
        assertTrue(settings.useAutoRouteAlternatives());
        assertTrue(settings.useBoatForAutoRoute());
    }

    @Test
    public void theVariantBelowApi23StoresThemToo() {
        // commitNow swaps the fragment synchronously, so its views can be found in the following
        // lines once the looper has idled.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new AutoRouteModuleFragment()).commitNow();
        idle();
        ((Spinner) activity.findViewById(R.id.spinnerMaxDriveDaily)).setSelection(1);
        check(R.id.saveTour, true);
        check(R.id.reverseFinder, true);
        check(R.id.useBoat, true);
        check(R.id.useAlternatives, true);
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();

        Settings settings = Settings.getInstance();
        // Only the daily drive spinner is set here, at position 1.
        assertEquals(1, settings.getAutoRouteAvgTimeIndex());
        assertTrue(settings.getAutoRouteSaveTourEnabled());
        assertTrue(settings.getAutoRouteReverseEnabled());
        assertTrue(settings.useBoatForAutoRoute());
        assertTrue(settings.useAutoRouteAlternatives());
    }

    /**
     * Casts to SwitchCompat, so an id pointing at another view type fails with ClassCastException.
     */
    private void check(int id, boolean checked) {
        ((SwitchCompat) activity.findViewById(id)).setChecked(checked);
    }

    private static void idle() {
        // idle runs only the tasks that are already due and does not move the looper clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
