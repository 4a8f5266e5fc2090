/*
 * Robolectric tests that configure the position module, start the map screen, feed it a GPS fix
 * through the shadow location manager and read the lines that a local listener receives. Each line
 * is an NMEA-style sentence with an XOR checksum. A login sentence carrying the device ID comes
 * first, then positions, either as $GPRMC or, with the advanced format set, as $TRCCR in decimal
 * degrees. Further tests cover reconnecting when the server comes up late or drops the connection,
 * and an invalid port being stored as unset so that nothing connects. The main looper is advanced
 * by hand, in virtual seconds where intervals or reconnect delays must pass.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.host.TraccarListener;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.modules.TracCarModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

/** The position module's settings; the map screen sends login and positions to a Traccar listener. */
@RunWith(RobolectricTestRunner.class)
public class PositionSendingTest {

    /**
     * Created per test; null when a test has none, hence the check in tearDown.
     */
    private TraccarListener listener;

    @Before
    public void setUp() throws Exception {
        MapScreen.reset();
        MapScreen.placeFiles();
    }

    @After
    public void tearDown() throws Exception {
        // Unloads the module, which stays loaded in the tests that never destroy the map screen.
        TracCarModule.unload();
        if (listener != null) listener.close();
    }

    @Test
    public void theMapScreenSendsLoginThenAPositionEveryInterval() throws Exception {
        // Port 0 lets the listener take any free port, which is then read back with getPort.
        listener = new TraccarListener(0);
        Activity module = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.TRACCAR.ordinal())).setup().get();
        ((EditText) module.findViewById(R.id.editDeviceID)).setText("boat-7");
        ((EditText) module.findViewById(R.id.editServerAddress)).setText("127.0.0.1");
        ((EditText) module.findViewById(R.id.editServerPort)).setText(String.valueOf(listener.getPort()));
        ((EditText) module.findViewById(R.id.editFrequency)).setText("1");
        ((SwitchCompat) module.findViewById(R.id.elwisStatus)).setChecked(true);
        // Saving shows a dialog and stores the typed port in Settings.
        module.findViewById(R.id.buttonSaveAndContinue).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(listener.getPort(), Settings.getInstance().getTracCarServerPort());

        ActivityController<VTMMapActivity> map = MapScreen.start();
        // Starting the map screen starts the module from the saved configuration.
        assertTrue(TracCarModule.isRunning());
        fix(50.35, 7.6);
        List<String> lines = listener.lines();
        // waitUntil advances virtual time, so with the frequency set to 1 a second position
        // follows the first.
        waitUntil(() -> lines.size() >= 3);
        assertTrue(lines.get(0), lines.get(0).startsWith("$PGID,boat-7*"));
        // Degrees and minutes: 50.35 is 50 degrees plus 0.35 × 60 = 21 minutes, giving
        // 5021.0000,N; 7.6 becomes 7 degrees 36 minutes, giving 00736.0000,E with three-digit
        // degrees. "A" marks a valid fix.
        assertTrue(lines.get(1), lines.get(1).startsWith("$GPRMC,") && lines.get(1).contains(",A,5021.0000,N,00736.0000,E,"));
        assertTrue(lines.get(2), lines.get(2).startsWith("$GPRMC,"));
        for (String line : lines) assertChecksum(line);

        // Destroying the map screen must unload the module but leave the shared pool running for
        // the rest of the app.
        map.pause().stop().destroy();
        assertFalse(TracCarModule.isLoaded());
        assertFalse(Application.getPool().isShutdown());
    }

    @Test
    public void reconnectsWhenTheServerComesUpAndAfterADrop() throws Exception {
        int port;
        // Opening and then closing a socket yields a free port on which nothing listens yet, so
        // the first connection attempts fail.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Writes the configuration directly, with the advanced format switched on.
        configure(port);
        MapScreen.start();
        fix(50.35, 7.6);
        // Two real seconds of failing connection attempts before any server exists.
        waitFor(Duration.ofSeconds(2));

        // The listener now comes up on that port; waitUntil's virtual seconds let the reconnect
        // delay pass.
        listener = new TraccarListener(port);
        List<String> lines = listener.lines();
        waitUntil(() -> lines.size() >= 2);
        assertTrue(lines.get(0), lines.get(0).startsWith("$PGID,boat-7*"));
        // Advanced format: decimal degrees with six places, 50.350000 and 7.600000.
        assertTrue(lines.get(1), lines.get(1).startsWith("$TRCCR,") && lines.get(1).contains(",A,50.350000,7.600000,"));

        listener.dropConnections();
        int before = lines.size();
        // a line already on its way may still arrive from the dropped connection
        waitUntil(() -> listener.connections() == 2 && login(lines, before) >= 0 && login(lines, before) + 1 < lines.size());
        assertTrue(lines.get(login(lines, before) + 1), lines.get(login(lines, before) + 1).startsWith("$TRCCR,"));
    }

    /** The index of the first login at or after from, or -1. */
    private static int login(List<String> lines, int from) {
        // Linear scan from "from"; -1 also when "from" is already at or past the end.
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).startsWith("$PGID,boat-7*")) return i;
        }
        return -1;
    }

    @Test
    public void anOverlongOrEmptyPortIsStoredUnsetAndNothingIsSent() throws Exception {
        listener = new TraccarListener(0);
        // without the phone-state permission no device ID is offered
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Activity module = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.TRACCAR.ordinal())).setup().get();
        assertEquals("", ((EditText) module.findViewById(R.id.editDeviceID)).getText().toString());
        ((EditText) module.findViewById(R.id.editServerAddress)).setText("127.0.0.1");
        ((EditText) module.findViewById(R.id.editServerPort)).setText("65536000000");
        ((SwitchCompat) module.findViewById(R.id.elwisStatus)).setChecked(true);
        module.findViewById(R.id.buttonSaveAndContinue).performClick();
        assertEquals(-1, Settings.getInstance().getTracCarServerPort());
        ((EditText) module.findViewById(R.id.editServerPort)).setText("");
        // An empty port is also stored as -1.
        module.findViewById(R.id.buttonSaveAndContinue).performClick();
        assertEquals(-1, Settings.getInstance().getTracCarServerPort());

        MapScreen.start();
        fix(50.35, 7.6);
        waitFor(Duration.ofSeconds(2));
        // The module runs, but with no valid port it never connects.
        assertTrue(TracCarModule.isRunning());
        assertEquals(0, listener.connections());
    }

    /** As the module's screen saves them, with the extended format. */
    private static void configure(int port) {
        Configuration config = Configuration.getInstance();
        config.setDeviceID("boat-7");
        config.setServerAddress("127.0.0.1");
        config.setServerPort(port);
        config.setFrequency(1);
        config.setAdvancedFormat(true);
        config.setServiceIsRunning(true);
        config.save();
    }

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(3);
        location.setAccuracy(8);
        location.setTime(1700000000000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to the listeners registered on the map screen's location manager; idle
        // then delivers it on the main looper.
        shadowOf(MapScreen.locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertChecksum(String line) {
        int star = line.indexOf('*');
        int sum = 0;
        // NMEA checksum: the XOR of every character between the leading '$' and '*', compared with
        // the hex digits after '*'.
        for (char c : line.substring(1, star).toCharArray()) sum ^= c;
        assertEquals(line, sum, Integer.parseInt(line.substring(star + 1), 16));
    }

    /** Runs the main looper, one virtual second per turn (reconnects wait 10 s), until done. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Caps the loop at 60 real seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // idleFor moves the virtual clock by one second and runs the delayed tasks that fall
            // due; the sleep gives the network threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    private static void waitFor(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + time.toMillis();
        // Runs only tasks due now, without moving the virtual clock, while background threads get
        // real time.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
