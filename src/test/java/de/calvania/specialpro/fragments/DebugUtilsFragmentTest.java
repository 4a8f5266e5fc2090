/*
 * Drives the debug utilities screen through one Robolectric test. It clicks each action button by
 * its label and checks that a progress dialog is showing right after the click. It then polls for
 * what each action produces: an exported database file, a dialog saying the routes database is now
 * obsolete, a share chooser with the log file attached, and a switch to the VTM map activity.
 */
package de.calvania.specialpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static de.calvania.specialpro.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.utils.Logger;

/** The debug utilities (ModuleActivity module=11). */
@RunWith(RobolectricTestRunner.class)
public class DebugUtilsFragmentTest {

    /**
     * Built in setUp; click and the assertions look up views and started activities on it.
     */
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // setup() runs the activity through to resumed, so the fragment's buttons exist before any
        // click.
        activity = Robolectric.buildActivity(ModuleActivity.class, new Intent().putExtra("module", 11)).setup().get();
    }

    @Test
    public void eachActionRunsBehindItsProgressDialog() {
        // The data source is obtained first, so the export has a database to copy.
        VTMLocalDataSource.getInstance();
        click("Export DB");
        waitUntil(() -> FileBuilder.getInternalFile("calvania.db").length() > 0);

        click("Mark Routes.db as obsolete");
        // message returns "" when the latest dialog has no message view, so this check can run
        // while the progress dialog is still the latest one.
        waitUntil(() -> message(ShadowDialog.getLatestDialog()).equals("Routes.db is now obsolete"));

        click("Send Log.txt");
        // The expected string is on the left, so a toast text that is still null does not throw.
        waitUntil(() -> ("Log file: " + Logger.getLogFile().getPath()).equals(ShadowToast.getTextOfLatestToast()));
        // The app starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Logger.getLogFile().getName(), TestSupport.attachedName(activity, send));

        click("Start VTM Map");
        // Starting the map finishes this screen, so the wait ends on isFinishing before the
        // started activity is read.
        waitUntil(activity::isFinishing);
        assertEquals(VTMMapActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Casts every child of the list to Button, so the list must hold only buttons; fails the test
     * when no label matches exactly.
     */
    private void click(String text) {
        // The screen's fragment holder and the fragment's button list share the id.
        View screen = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        ViewGroup buttons = screen.findViewById(R.id.container);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (((Button) button).getText().toString().equals(text)) {
                button.performClick();
                // Each action must show its dialog synchronously, inside performClick.
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                return;
            }
        }
        fail("no button " + text);
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // An empty string rather than null keeps callers' equals checks from throwing.
        return message == null ? "" : message.getText().toString();
    }

}
