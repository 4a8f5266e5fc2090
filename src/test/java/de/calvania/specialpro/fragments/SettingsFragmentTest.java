/*
 * Drives the configuration module screen under Robolectric and checks that its controls reach the
 * Settings singleton, the local data source and the shared preferences. Each test starts from
 * reset singletons and a ModuleActivity opened on the CONFIGURATION module. It acts on views by
 * id, then idles the main looper so that posted work runs before the assertions. Changes are
 * committed only through buttonSaveAndContinue. Dialogs and toasts are read back through the
 * Robolectric shadows, so each check relies on the latest dialog or toast being the one the last
 * action produced.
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
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.preferences.Language;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The general settings module. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Rebuilt before each test; the height-alert test replaces it mid-test to see what a fresh
     * screen loads from the saved settings.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Singletons are cleared first so that settings, a stored company or a password from an
        // earlier test cannot leak into this screen's initial state.
        TestSupport.resetSingletons();
        // The module is passed as the enum ordinal, so reordering ModuleInstances changes which
        // screen opens here.
        activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.CONFIGURATION.ordinal())).setup().get();
        // Runs the work posted during setup so the views hold their loaded values before a test
        // touches them.
        idle();
    }

    @Test
    public void storesAndAppliesLanguageNightModeHeadUpAndEmail() {
        ((Spinner) activity.findViewById(R.id.spinnerMaxDriveDaily)).setSelection(4);
        // The idle lets the spinner's selection listener run; position 4 of spinnerMaxDriveDaily
        // is expected to switch both the default locale and the activity's base resources to
        // Spanish at once, before any save.
        idle();
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());

        EditText email = activity.findViewById(R.id.emailInput);
        email.setText("Skipper@Example.org");
        // A valid address locks the field after the edit click; the saved value is later expected
        // in lower case.
        activity.findViewById(R.id.btnEditEmail).performClick();
        assertFalse(email.isEnabled());

        ((SwitchCompat) activity.findViewById(R.id.switchNightMode)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.switchMapMode)).setChecked(true);
        // The assertions below read the singleton and AppCompatDelegate, not the views, so they
        // only pass if this click stored and applied every pending change.
        activity.findViewById(R.id.buttonSaveAndContinue).performClick();

        Settings settings = Settings.getInstance();
        assertEquals(Language.SPANISH, settings.getLanguage());
        assertTrue(settings.getNightModeEnabled());
        assertTrue(settings.getHeadModeEnabled());
        assertEquals("skipper@example.org", settings.getEmail());
        // The night switch must also be applied app-wide through AppCompatDelegate, not only
        // stored.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Saving confirms with a dialog whose text is read through the standard
        // android.R.id.message view.
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.configuration_saved),
                ((TextView) saved.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theHeightAlertAndEnergySaverStayAsSaved() {
        // The round trip runs twice, off with spinner position 2 and then on with position 3, so a
        // control that is simply left at its default cannot pass both passes.
        for (boolean on : new boolean[] { false, true }) {
            ((SwitchCompat) activity.findViewById(R.id.switchHeightAlert)).setChecked(on);
            ((Spinner) activity.findViewById(R.id.spinnerStandardSpeed)).setSelection(on ? 3 : 2);
            activity.findViewById(R.id.buttonSaveAndContinue).performClick();
            assertEquals(on, Settings.getInstance().getHeightAlertEnabled());
            // A new activity instance must set its controls from what was saved, not from the
            // previous instance's views.
            activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                    .putExtra("module", Module.ModuleInstances.CONFIGURATION.ordinal())).setup().get();
            idle();
            assertEquals(on, ((SwitchCompat) activity.findViewById(R.id.switchHeightAlert)).isChecked());
            assertEquals(on ? 3 : 2, ((Spinner) activity.findViewById(R.id.spinnerStandardSpeed)).getSelectedItemPosition());
        }
    }

    @Test
    public void anInvalidEmailIsRefused() {
        EditText email = activity.findViewById(R.id.emailInput);
        email.setText("skipper@");
        activity.findViewById(R.id.btnEditEmail).performClick();
        // An address with nothing after the @ must be rejected with this toast.
        assertEquals(activity.getString(R.string.please_verify_your_email), ShadowToast.getTextOfLatestToast());
        // The field stays editable so the user can correct the address.
        assertTrue(email.isEnabled());
        // The rejected address must not reach the settings.
        assertEquals("", Settings.getInstance().getEmail());
    }

    @Test
    public void changesTheCompanyPasswordOnlyWhenBothEntriesMatch() {
        // A company is stored first so that there is a config password to change.
        Company company = new Company();
        company.setName("Harbour Charter");
        company.setConfigPass("harbour-7");
        VTMLocalDataSource.getInstance().storeCompany(company);

        // Mismatched entries must leave the stored password unchanged.
        changePassword("new-pass", "new-past");
        assertEquals(activity.getString(R.string.password_dont_match), ShadowToast.getTextOfLatestToast());
        assertEquals("harbour-7", VTMLocalDataSource.getInstance().getConfigPassword());

        changePassword("new-pass", "new-pass");
        assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pass", VTMLocalDataSource.getInstance().getConfigPassword());
    }

    @Test
    public void releasingTheMapAsksForARestartFirst() {
        // Releasing the map must first ask for confirmation in a dialog.
        activity.findViewById(R.id.btnReleaseMap).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OK clears the map folder and ends the process (meant); cancel keeps it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // The fallback "unset" being returned shows that cancelling wrote no map_dir entry to the
        // Calvania preferences.
        assertEquals("unset", RuntimeEnvironment.getApplication().getSharedPreferences("Calvania", 0).getString("map_dir", "unset"));
    }

    /**
     * Opens the reset dialog, fills both fields and confirms; callers read the resulting toast
     * afterwards.
     */
    private void changePassword(String password, String confirmation) {
        activity.findViewById(R.id.btnResetPassword).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtNewPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.txtConfirmPassword)).setText(confirmation);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Runs every task already queued on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
