/*
 * Robolectric tests that start the map screen through MapsforgeScreen, feed it a location fix on
 * the Rhine and then read the screen's fields and views. Each test first clears the app's
 * singletons and places the map files, and closes the screen afterwards. Between steps the main
 * looper is advanced by fixed durations, so the screen's periodic work runs before flags and texts
 * are checked.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.utils.MathUtils;
import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.models.Configuration;

/** Objects ahead, waterway info, speed alert and the bridge warning of the mapsforge map screen. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityObjectsAheadTest {

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before the files are placed, so every test begins from the same
        // configuration and nothing carries over from a test before.
        TestSupport.resetSingletons();
        MapsforgeScreen.placeFiles();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed or not, so the screen a test started is closed before the
        // next test sets up.
        MapsforgeScreen.close();
    }

    @Test
    public void showsObjectsAheadWaterwayAndSpeedLimit() {
        MapActivity map = MapsforgeScreen.start();
        // On the Rhine below Koblenz, heading north (downstream).
        MapsforgeScreen.fix(map, 50.34, 7.604, 0, 3);
        // The objects search runs in the background. Waiting on its flag rather than on a fixed
        // delay keeps the assertions below from reading a list that is not yet filled.
        MapsforgeScreen.waitFor(() -> !map.mIsSearchingForNearObjects);
        // The three nearest bridges, locks and harbours ahead; the Pfaffendorf bridge first.
        assertEquals(3, map.listNearObjects.getAdapter().getCount());
        // getView with no convertView inflates a fresh row for position 0, so its text views can
        // be read directly.
        View row = map.listNearObjects.getAdapter().getView(0, null, map.listNearObjects);
        assertEquals("Pfaffendorfer Bruecke", ((TextView) row.findViewById(R.id.textName)).getText().toString());
        // distance and time to it at 3 m/s, in minutes
        Feature bridge = (Feature) map.listNearObjects.getAdapter().getItem(0);
        // Distance from the bridge to the boat's last reported position, so the expected text
        // follows whatever position the fix set.
        double km = MathUtils.distanceInKilometers(bridge.getPosition(), new MapPointImpl(map.mLastLocation));
        // Seconds at 3 m/s divided by 60, truncated. For 1.5 km: 1500 / 3 = 500 s and 500 / 60 =
        // 8, so the row must end in " 0:08 h".
        int minutes = (int) (km * 1000 / 3 / 60);
        assertTrue(((TextView) row.findViewById(R.id.textDistance)).getText().toString()
                .endsWith(String.format(" %d:%02d h", minutes / 60, minutes % 60)));
        assertEquals(View.GONE, map.textNoObjectsFound.getVisibility());

        // Advances the main looper two seconds, so work the screen schedules after the fix can run
        // before the waterway flag is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MapsforgeScreen.waitFor(() -> !map.mIsSearchingForWaterWayInfo);
        assertEquals("Rhein / KM 590", ((TextView) map.findViewById(R.id.textWaterWayInfo)).getText().toString());

        // The speed check runs every second: limit 20 km/h, 3 m/s is below it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls the alert text instead of asserting at once, so the result does not depend on
        // which tick of the one-second check lands first.
        MapsforgeScreen.waitFor(() -> "20".equals(map.textAlert.getText().toString()));
        assertFalse(map.mIsBlinking);
        // About 111 m further north at 8 m/s, which is 28.8 km/h and above the 20 km/h limit, so
        // the next check must start blinking.
        MapsforgeScreen.fix(map, 50.341, 7.604, 0, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MapsforgeScreen.waitFor(() -> map.mIsBlinking);
        // The blinking is carried by an animation set on the alert frame.
        assertNotNull(map.frameAlert.getAnimation());
    }

    @Test
    public void warnsOfABridgeLowerThanTheBoat() {
        Configuration config = Configuration.getInstance();
        // Height and the height alert are saved before start(), so the screen that starts sees
        // them. The height is chosen so the bridge ahead counts as lower than the boat.
        config.setHeight(1200);
        config.setHeightAlert(true);
        config.save();
        MapActivity map = MapsforgeScreen.start();
        MapsforgeScreen.fix(map, 50.34, 7.604, 0, 3);
        MapsforgeScreen.waitFor(() -> !map.mIsSearchingForNearObjects);
        // The warning comes from the same objects search, so the latest dialog once that search is
        // done is the bridge warning.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(map.getString(R.string.notification_wanrning_body_bridge),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Ten seconds on the main looper with no button pressed: the warning must close by itself
        // and clear the screen's alert flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(warning.isShowing());
        assertFalse(map.mIsShowingAlert);
    }
}
