/*
 * Checks the rate-app prompt the VTM map screen opens after loading. The test seeds the "apprater"
 * preferences with five earlier launches of the current version code and a first launch of now, so
 * this start is the sixth. It finds the prompt among all shown dialogs by its message, presses
 * rate, and expects a store ACTION_VIEW intent and the "dontshowagain" flag set.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rate-app prompt, which the map screen opens once it has loaded. */
@RunWith(RobolectricTestRunner.class)
public class RateAppPromptTest {

    @Before
    public void setUp() throws Exception {
        MapScreen.reset();
        MapScreen.placeFiles();
    }

    @Test
    public void theSixthMapStartAsksForARatingAndRateOpensTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Five earlier starts of this version, today.
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        rater.edit().putInt("app_version_code", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)
                .putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis()).commit();

        VTMMapActivity map = MapScreen.start().get();
        AlertDialog prompt = null;
        // Other dialogs may be shown too, so each is checked for the rate message; the last
        // showing match is kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().equals(app.getString(de.calvania.specialpro.R.string.rate_message))) {
                prompt = (AlertDialog) dialog;
            }
        }
        assertTrue("no rate prompt", prompt != null);

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing rate starts a view of the market URI for this package and stores
        // "dontshowagain" as true.
        Intent store = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));
    }
}
