/*
 * Checks the boat data module. Saving after the confirmation stores the boat in Boat.BoatInfo and
 * the locks switch in Settings, and reopening shows the stored values. A height too large to parse
 * is refused. Saving the boat screen keeps flags that the map screen stored. The terms link opens
 * TermsActivity. Each open() builds a new ModuleActivity for the boat module and idles the looper,
 * so a second open reads only what was actually stored.
 */
package de.calvania.specialpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.activities.TermsActivity;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The boat data module; the terms open from it. */
@RunWith(RobolectricTestRunner.class)
public class InfoBoatFragmentTest {

    @Before
    public void setUp() {
        // Resets the singletons, so the stored boat and Settings start empty in each test.
        TestSupport.resetSingletons();
    }

    @Test
    public void storesTheBoatAndShowsItAgain() {
        Activity activity = open();
        ((EditText) activity.findViewById(R.id.editBoatName)).setText("Nixe");
        ((EditText) activity.findViewById(R.id.editHeight)).setText("410");
        ((EditText) activity.findViewById(R.id.editLength)).setText("1200");
        ((Spinner) activity.findViewById(R.id.spinnerBoatDraft)).setSelection(3);
        ((SwitchCompat) activity.findViewById(R.id.switchShowLocks)).setChecked(false);
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // What the map screen reads for bridge heights and water depths.
        Boat.BoatInfo boat = Boat.BoatInfo.get();
        assertEquals(410, boat.getBoatHeight());
        assertEquals(1200, boat.getBoatLength());
        // The width field was left empty, which is stored as -1.
        assertEquals(-1, boat.getBoatWidth());
        // Spinner position 3 is stored as a draft of 40.
        assertEquals(40, boat.getBoatDraft());
        assertFalse(Settings.getInstance().getShowNearLocksEnabled());

        Activity again = open();
        assertEquals("Nixe", ((EditText) again.findViewById(R.id.editBoatName)).getText().toString());
        assertEquals("410", ((EditText) again.findViewById(R.id.editHeight)).getText().toString());
        // A width of -1 comes back as an empty field rather than as the number.
        assertEquals("", ((EditText) again.findViewById(R.id.editWidth)).getText().toString());
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinnerBoatDraft)).getSelectedItemPosition());
    }

    @Test
    public void aHeightBeyondTheNumberRangeIsNotSaved() {
        Activity activity = open();
        ((EditText) activity.findViewById(R.id.editBoatName)).setText("Nixe");
        EditText height = activity.findViewById(R.id.editHeight);
        // Eleven digits exceed the int range, whose largest value is 2147483647, so the height
        // cannot be parsed.
        height.setText("99999999999");
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();
        // Refusing the save moves the focus to the height field and keeps the screen open.
        assertTrue(height.hasFocus());
        assertFalse(activity.isFinishing());
        // A freshly opened screen shows no name, which proves nothing was stored.
        assertEquals("", ((EditText) open().findViewById(R.id.editBoatName)).getText().toString());
    }

    @Test
    public void savingTheBoatKeepsWhatOtherScreensStored() {
        Configuration.getInstance(); // made and loaded by the app's start
        // The MAP module's screen stores the bridge and distance mark layer switches.
        Activity display = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.MAP.ordinal())).setup().get();
        idle();
        ((SwitchCompat) display.findViewById(R.id.bridgesLayerState)).setChecked(true);
        ((SwitchCompat) display.findViewById(R.id.distanceMarksLayerState)).setChecked(true);
        display.findViewById(R.id.buttonSaveAndContinue).performClick();

        // Saving the unchanged boat screen must not reset the two layer flags stored just before.
        open().findViewById(R.id.buttonSaveAndContinue).performClick();
        assertTrue(Settings.getInstance().getBridgesLayerEnabled());
        assertTrue(Settings.getInstance().getDistanceMarksEnabled());
    }

    @Test
    public void theTermsOpenFromTheBoatScreen() {
        Activity activity = open();
        activity.findViewById(R.id.textShowTerms).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // Builds the terms screen from the recorded intent, so it starts with exactly what the
        // boat screen sent.
        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        assertEquals(screen.getString(R.string.title_activity_terms), screen.getTitle().toString());
        TextView text = screen.findViewById(R.id.textTerms);
        // isShown requires the view and all of its parents to be visible.
        assertTrue(text.isShown());
        assertEquals(screen.getString(R.string.text_terms), text.getText().toString());
    }

    private static Activity open() {
        Activity activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.BOAT_INFO.ordinal())).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
