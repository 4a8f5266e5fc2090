/*
 * Drives the map screen's settings popup under Robolectric and checks what each item opens, that
 * the licence re-check runs and stops with the activity, and which settings changes restart the
 * screen. Every test starts from MapScreen.reset and MapScreen.placeFiles, then MapScreen.start.
 * The private helpers are shared across tests: choose taps the settings icon and an item,
 * openConfiguration unlocks the configuration screen with the stored company password, and
 * assertRestarted checks that the screen launched itself again and is finishing. The main looper
 * is idled after each tap so the popup, dialogs and started activities exist before they are
 * asserted.
 */
package de.calvania.specialpro.activities;

import static de.calvania.specialpro.activities.MapScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.CheckForUpdatesDialog;
import de.calvania.specialpro.dialogs.LicenseDialog;
import de.calvania.specialpro.dialogs.QuitDialog;
import de.calvania.specialpro.handlers.LicenseHandler;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.preferences.Language;
import de.calvania.specialpro.preferences.Settings;

/** The map screen's settings menu, the licence re-check, restarts for settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VTMMapActivityMenuTest {

    @Before
    public void setUp() throws Exception {
        MapScreen.reset();
        MapScreen.placeFiles();
    }

    @Test
    public void settingsMenuOpensItsDialogs() throws Exception {
        VTMMapActivity activity = MapScreen.start().get();

        // Items are picked by popup position: 1 is the licence dialog, 2 the update check and 4
        // quit. Each dialog is dismissed so that getLatestDialog afterwards returns the next one
        // opened.
        choose(activity, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LicenseDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // updates and quit end the process (System.exit) once confirmed: they are only shown
        choose(activity, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CheckForUpdatesDialog);
        assertTrue(MapScreen.shows(activity.getString(R.string.restart_to_check_updates)));
        ShadowDialog.getLatestDialog().dismiss();
        choose(activity, 4);
        assertTrue(ShadowDialog.getLatestDialog() instanceof QuitDialog);
        assertTrue(MapScreen.shows(activity.getString(R.string.text_confirm_quit)));
    }

    @Test
    public void licenceIsCheckedAgainWhileTheMapShows() throws Exception {
        StubServer.start();
        Settings.getInstance().setLicenseValidity(true);
        Settings.getInstance().save();
        ActivityController<VTMMapActivity> controller = MapScreen.start();

        // the re-check runs at once and the licence server refuses
        waitUntil(() -> !Settings.getInstance().getLicenseValidity());

        // paused, the re-check stops with its timer
        Field instance = LicenseHandler.class.getDeclaredField("instance");
        // The private static instance and its timer are read by reflection before pause, so the
        // timer checked is the one that was running.
        instance.setAccessible(true);
        Field timerField = LicenseHandler.class.getDeclaredField("timer");
        timerField.setAccessible(true);
        Timer timer = (Timer) timerField.get(instance.get(null));
        controller.pause();
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer. A successful
            // schedule of this empty task therefore means pause left the timer running, and it
            // reaches the AssertionError, which the catch below does not swallow.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("the timer still runs");
        } catch (IllegalStateException cancelled) {
            // Timer already cancelled
        }
    }

    @Test
    public void languageIsAppliedAndScaleRestarts() throws Exception {
        ActivityController<VTMMapActivity> controller = MapScreen.start();
        VTMMapActivity activity = controller.get();
        // openConfiguration leaves the configuration screen's start consumed, so the assertNull
        // below sees only starts caused by the result.
        Intent configuration = openConfiguration(activity);

        Settings.getInstance().setLanguage(Language.DUTCH).save();
        // A language change returned with RESULT_OK is applied in place: the default locale
        // becomes Dutch, the activity keeps running and nothing new is started.
        shadowOf(activity).receiveResult(configuration, Activity.RESULT_OK, null);
        assertEquals(new Locale("nl"), Locale.getDefault());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        configuration = openConfiguration(activity);
        // A new map scale, in contrast, restarts the screen on the same kind of result.
        Settings.getInstance().setMapUserScale(1.5f);
        Settings.getInstance().save();
        shadowOf(activity).receiveResult(configuration, Activity.RESULT_OK, null);
        assertRestarted(activity);
        Settings.getInstance().setLanguage(Language.ENGLISH).save(); // as found (see nightModeRestarts)
    }

    @Test
    public void nightModeRestarts() throws Exception {
        ActivityController<VTMMapActivity> controller = MapScreen.start();
        // The night mode change is saved while paused, so it is the resume that notices it and
        // restarts.
        controller.pause();
        Configuration configuration = Configuration.getInstance();
        configuration.setNightModeState(true);
        configuration.save();
        controller.resume();
        assertRestarted(controller.get());
        // day again: the next test's Application still reads this test's settings and would
        // recreate this activity for the change
        configuration.setNightModeState(false);
        configuration.save();
    }

    private static void assertRestarted(VTMMapActivity activity) {
        // Requires that a start happened: with none, started is null and the next line throws
        // instead of failing the assertion.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VTMMapActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Taps the settings icon and the menu's item at position. */
    private static void choose(VTMMapActivity activity, int position) {
        activity.findViewById(R.id.imageSettings).performClick();
        // Idling lets the popup appear before getLatestPopupWindow reads it; the second idle below
        // lets the chosen item's dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView();
        // getChildAt needs the list laid out and the position among its visible children; the id
        // passed equals the position.
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The configuration screen behind the company's password, as registration stored it. */
    private static Intent openConfiguration(VTMMapActivity activity) throws Exception {
        // The password comes from the same stub data file used at registration and is stored as
        // the company's config pass, so the password dialog accepts it.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/www.proversion-charts.example/promaps/proversion.json")), StandardCharsets.UTF_8));
        Company company = new Company();
        company.setConfigPass(json.getJSONObject("company").getString("config-pass"));
        VTMLocalDataSource.getInstance().storeCompany(company);

        // Item 0 asks for the password; the first EditText in the dialog's view tree receives it
        // before the positive button is pressed.
        choose(activity, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(company.getConfigPass());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The start must carry CONFIG_ACTIVITY_REQUEST so that the caller's receiveResult is
        // routed to the configuration handling.
        assertEquals(VTMMapActivity.CONFIG_ACTIVITY_REQUEST, started.requestCode);
        shadowOf(activity).getNextStartedActivity(); // the same start, in the list of all starts
        return started.intent;
    }

    private static EditText editText(View view) {
        // Depth-first search of the view tree that returns the first EditText found, or null when
        // there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
