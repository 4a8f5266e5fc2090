/*
 * Robolectric tests of the map display settings, shown in ModuleActivity opened on the MAP module.
 * The first test runs the settings screen against a live map screen: switches and the line-width
 * spinner are saved into Settings. After RESULT_OK on the configuration request, the resumed map
 * takes the new head-up mode. A changed map scale instead makes the map start a fresh copy of
 * itself and finish. The second test swaps in MapSettingsFragment, saves layer ranges into
 * Configuration, and checks that the unlimited distance-marks range warns when chosen but not when
 * it is shown from stored values.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.fragments.MapSettingsFragment;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The map display settings (VTM screen; the mapsforge variant below API 23). */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    private ModuleActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the map screen's state left by earlier tests before the settings activity is
        // built.
        MapScreen.reset();
        activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.MAP.ordinal())).setup().get();
        // Runs the work the settings fragment posted during setup, so its views hold their loaded
        // values.
        idle();
    }

    @Test
    public void storesTheDisplaySettingsAndTheMapScreenFollowsThem() throws Exception {
        MapScreen.placeFiles();
        ActivityController<VTMMapActivity> controller = MapScreen.start();
        VTMMapActivity map = controller.get();
        // Head-up is on at the start, so the false asserted later is a real change.
        assertTrue(MapScreen.mapHandler(map).getBoat().isHeadUpMode());
        // What the settings menu does after the password.
        map.startActivityForResult(new Intent(map, ConfigurationActivity.class), VTMMapActivity.CONFIG_ACTIVITY_REQUEST);
        // Only the intent is kept, so that its result can be delivered later; the settings screen
        // used below is the separately built activity.
        Intent configuration = shadowOf(map).getNextStartedActivity();
        // Paused as if the user had left the map for configuration, so the later resume picks up
        // the saved settings.
        controller.pause();

        ((SwitchCompat) activity.findViewById(R.id.headUpMode)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.bridgesLayerState)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.spinnerLineWidth)).setSelection(2);
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();
        // Saving shows a dialog instead of leaving the screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Settings settings = Settings.getInstance();
        assertFalse(settings.getHeadModeEnabled());
        assertTrue(settings.getBridgesLayerEnabled());
        // The spinner's position is stored as the width index, 2 here.
        assertEquals(2, settings.getAutoRouteLineWidthIndex());

        // The result is delivered before resume, in the order Android uses; the boat then leaves
        // head-up mode.
        shadowOf(map).receiveResult(configuration, Activity.RESULT_OK, null);
        controller.resume();
        assertFalse(MapScreen.mapHandler(map).getBoat().isHeadUpMode());

        // A new scale: the map screen starts again with it.
        map.startActivityForResult(new Intent(map, ConfigurationActivity.class), VTMMapActivity.CONFIG_ACTIVITY_REQUEST);
        configuration = shadowOf(map).getNextStartedActivity();
        ((SeekBar) activity.findViewById(R.id.mapScale)).setProgress(20);
        // Progress 20 is shown as "1.50x" and stored as the scale 1.5, as asserted below.
        assertEquals("1.50x", ((TextView) activity.findViewById(R.id.mapScaleValue)).getText().toString());
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();
        // A changed scale toasts that the map will be re-initialised.
        assertEquals(activity.getString(R.string.reinitialize_map), ShadowToast.getTextOfLatestToast());
        assertEquals(1.5f, settings.getMapUserScale(), 0.001f);
        shadowOf(map).receiveResult(configuration, Activity.RESULT_OK, null);
        // On the result, the map starts a new VTMMapActivity and finishes itself.
        assertEquals(VTMMapActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertTrue(map.isFinishing());
    }

    @Test
    public void theMapsforgeVariantStoresLayersAndRanges() {
        // commitNow attaches the fragment synchronously, so its views can be found immediately.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new MapSettingsFragment()).commitNow();
        idle();
        ((Spinner) activity.findViewById(R.id.spinnerBridgesLayerRange)).setSelection(1);
        ((SwitchCompat) activity.findViewById(R.id.distanceMarksLayerState)).setChecked(true);
        // The last range is unlimited: the screen warns that it slows the map.
        Spinner marks = activity.findViewById(R.id.spinnerDistanceMarksLayerRange);
        // The last entry is the unlimited range, the one that triggers the slow-down warning.
        marks.setSelection(marks.getCount() - 1);
        // The warning comes from the spinner's selection listener, which runs on the looper.
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.this_function_can_cause_app_slow_down),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Dismissed before saving, so the dialog shown by the save becomes the latest one.
        warning.dismiss();
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();

        // load re-reads the stored configuration, so the asserts check what was persisted.
        Configuration.getInstance().load();
        assertEquals(1, Configuration.getInstance().getBridgesLayerRange());
        assertTrue(Configuration.getInstance().isDistanceMarksLayerEnabled());
        assertEquals(marks.getCount() - 1, Configuration.getInstance().getDistanceMarksLayerRange());

        // Opened again with the unlimited range stored, the screen shows it without a new warning.
        Dialog saved = ShadowDialog.getLatestDialog();
        // The fragment is rebuilt with the unlimited range already stored; a fresh warning would
        // replace the saved dialog as the latest one.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new MapSettingsFragment()).commitNow();
        idle();
        assertEquals(marks.getCount() - 1, ((Spinner) activity.findViewById(R.id.spinnerDistanceMarksLayerRange)).getSelectedItemPosition());
        // The same dialog object as before means restoring the stored selection opened no new
        // warning.
        assertSame(saved, ShadowDialog.getLatestDialog());
    }

    private static void idle() {
        // Runs only the tasks due now; the virtual clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
