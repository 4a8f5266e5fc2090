/*
 * Checks that the fuel module stores the tank size, the current level, both alerts and the
 * consumption table in Settings, and shows them again when the screen reopens. The text helper
 * types into a TextInputLayout's field. The alert helper first picks the alert type in a spinner,
 * lets the main looper run, and only then types the value. A save that is accepted shows a dialog.
 * A refused save shows an error on the field at fault, shows no dialog, and leaves Settings
 * unchanged.
 */
package de.calvania.specialpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.fuel.AlertType;

/** The fuel module: tank, alerts and the consumption table. */
@RunWith(RobolectricTestRunner.class)
public class FuelModuleFragmentTest {

    /**
     * Opened in setUp; a second activity is opened later to check that the stored values come
     * back.
     */
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        activity = open();
    }

    @Test
    public void storesTankAlertsAndTableAndShowsThemAgain() {
        ((SwitchCompat) activity.findViewById(R.id.enabledSwitch)).setChecked(true);
        text(activity, R.id.maxFuelLevelLayout, "200");
        text(activity, R.id.currentFuelLevelLayout, "150");
        alert(activity, R.id.lowFuelAlertSpinner, AlertType.PERCENT, R.id.lowFuelAlertLayout, "25");
        alert(activity, R.id.criticalFuelAlertSpinner, AlertType.VALUE, R.id.criticalFuelAlertLayout, "20");
        // The first child of fuelItemsLayout is the first consumption row, holding a minimum speed
        // and a consumption value.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.fuelItemsLayout)).getChildAt(0);
        ((TextInputLayout) row.findViewById(R.id.minFuelSpeedRangeLayout)).getEditText().setText("8");
        ((TextInputLayout) row.findViewById(R.id.fuelConsumptionLayout)).getEditText().setText("12.5");
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();
        // Success is seen as a showing dialog, and the refusal test checks for its absence
        // instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // What the map screen's fuel gauge and alerts read.
        Settings settings = Settings.getInstance();
        assertTrue(settings.getFuelEngineEnabled());
        assertEquals(200f, settings.getFuelCapacity(), 0);
        assertEquals(150f, settings.getFuelLevel(), 0);
        // The low alert is PERCENT, so 25 of a 200 tank gives 50.
        assertEquals(50f, settings.getLowFuelAlert().getValue(200f), 0);
        assertEquals(AlertType.VALUE, settings.getCriticalFuelAlert().getType());
        // A VALUE alert ignores the capacity, so 20 stays 20.
        assertEquals(20f, settings.getCriticalFuelAlert().getValue(200f), 0);
        // The table is stored as speed and consumption with two decimals each, 8 giving "8.00" and
        // 12.5 giving "12.50"; the assertion message prints the whole stored string.
        assertTrue(settings.getFuelSettings(), settings.getFuelSettings().contains("8.00:12.50"));

        Activity again = open();
        // The reopened screen shows the stored level with two decimals, so "150" comes back as
        // "150.00".
        assertEquals("150.00", ((TextInputLayout) again.findViewById(R.id.currentFuelLevelLayout)).getEditText().getText().toString());
        // The spinner's position is the AlertType ordinal, which is the same mapping the alert
        // helper uses when selecting.
        assertEquals(AlertType.PERCENT.ordinal(), ((Spinner) again.findViewById(R.id.lowFuelAlertSpinner)).getSelectedItemPosition());
        ViewGroup rowAgain = (ViewGroup) ((ViewGroup) again.findViewById(R.id.fuelItemsLayout)).getChildAt(0);
        assertEquals("12.50", ((TextInputLayout) rowAgain.findViewById(R.id.fuelConsumptionLayout)).getEditText().getText().toString());
    }

    @Test
    public void refusesALevelAboveTheTankAndACriticalAlertAboveTheLowOne() {
        text(activity, R.id.maxFuelLevelLayout, "100");
        text(activity, R.id.currentFuelLevelLayout, "120");
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();
        TextInputLayout level = activity.findViewById(R.id.currentFuelLevelLayout);
        // A level of 120 above the 100 tank is refused with fuel_level_error on the level field.
        assertEquals(activity.getString(R.string.fuel_level_error), level.getError());

        text(activity, R.id.currentFuelLevelLayout, "80");
        alert(activity, R.id.lowFuelAlertSpinner, AlertType.VALUE, R.id.lowFuelAlertLayout, "10");
        alert(activity, R.id.criticalFuelAlertSpinner, AlertType.VALUE, R.id.criticalFuelAlertLayout, "30");
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();
        // With the level now 80, which fits the tank, the earlier error is cleared.
        assertNull(level.getError());
        // Both alerts are absolute values, so a critical 30 above a low 10 is refused.
        assertEquals(activity.getString(R.string.critical_level_error),
                ((TextInputLayout) activity.findViewById(R.id.criticalFuelAlertLayout)).getError());

        // Neither refused save showed a dialog or stored the 100 capacity.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotEquals(100f, Settings.getInstance().getFuelCapacity(), 0);
    }

    private static void text(Activity activity, int layout, String value) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(value);
    }

    private static void alert(Activity activity, int spinner, AlertType type, int layout, String value) {
        ((Spinner) activity.findViewById(spinner)).setSelection(type.ordinal());
        // Lets the spinner's selection run before the value is typed, so the selection cannot act
        // on the field after the value is entered.
        shadowOf(Looper.getMainLooper()).idle();
        text(activity, layout, value);
    }

    private static Activity open() {
        Activity activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.FUEL_SETTINGS.ordinal())).setup().get();
        // Runs the screen's posted work, so the stored values are loaded into the fields before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
