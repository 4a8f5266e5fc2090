/*
 * Shared steps for Robolectric tests of the VTM map screen. reset() puts the process into a fresh
 * state, placeFiles() lays out the data the screen needs, start() launches the screen and waits
 * for its loading overlay to go, and fix(), tap() and frame() drive it. Exceptions on background
 * threads are caught by the handler reset() installs and rethrown by waitUntil(), so a crash fails
 * the waiting test instead of going unnoticed. Tests call reset() first and placeFiles() before
 * start(). Private statics of app classes are read and written by reflection.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileLoader;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.mapsim.gps.GPSHandler;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.zip4j.ZipUtils;

/**
 * The map screen as the check screen starts it: the country's map file where Settings.getMapPath()
 * points, its data loaded into calvania.db, routes.db in place; location fixes as a moving boat.
 */
final class MapScreen {

    /**
     * The sample map file in the stubs tree, copied wherever a test needs a country's map.
     */
    static final File MAP = new File("stubs/data/www.mapfiles.example/promaps/germany.map");

    private MapScreen() {
    }

    /** The first exception of a background thread; the app's handler would end the process. */
    private static volatile Throwable crash;

    /** A fresh process: the app's singletons and statics cleared, storage mounted, GPS on. */
    static void reset() throws Exception {
        TestSupport.resetSingletons();
        // no activity of a test before is alive in a fresh process (night mode would recreate it)
        ((Collection<?>) getStatic(AppCompatDelegate.class, "sActivityDelegates")).clear();
        // Robolectric made the Application before the singletons were cleared: make it again, on
        // the device's language (a test before may have set another)
        Locale.setDefault(Locale.US);
        // Calling onCreate again runs the application's setup against the cleared singletons.
        RuntimeEnvironment.getApplication().onCreate();
        crash = null;
        // Installed as the default for every thread without a handler of its own. Once the first
        // exception is stored, later ones are dropped.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (crash == null) crash = e;
        });
        // These statics keep their values across tests in one JVM, so they are set back by
        // reflection: firstLoad to true, the boat's location to null, the dialog flag to false.
        setStatic(MapHandler.class, "firstLoad", true);
        setStatic(Boat.class, "location", null);
        setStatic(GPSHandler.class, "showingDialog", false);
        // Storage is mounted and the GPS provider enabled. Tests that need otherwise change these
        // afterwards, as gpsLostWhileRecordingOffersToSave does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** What the check screen leaves: the map file saved as the country's, its data loaded, routes.db. */
    static void placeFiles() throws Exception {
        // The selected country's config gives the target paths. The map is copied there and the
        // config saved, so the screen finds the map.
        CountryConfig config = CountryConfig.loadSelectedCountry();
        FileUtils.copyFile(MAP, config.getMapFile());
        CountryConfig.saveConfig(config);
        CompanySplashActivity.copyDefaultData(RuntimeEnvironment.getApplication());
        File dat = config.getDatFile();
        // The country's dat file is read through ZipUtils and handed to FileLoader. A false result
        // fails here, before any screen starts.
        assertTrue(FileLoader.loadData(config.getCountry().getCountryCode(), ZipUtils.read(dat), dat.getName()));
    }

    static ActivityController<VTMMapActivity> start() {
        // Uses the same map intent the app builds itself.
        return start(Module.makeMapIntent(RuntimeEnvironment.getApplication()));
    }

    /** Starts the screen and waits until its LoadingDialog has finished (the overlay goes). */
    static ActivityController<VTMMapActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume before the overlay is looked
        // up.
        ActivityController<VTMMapActivity> controller = Robolectric.buildActivity(VTMMapActivity.class, intent).setup();
        View overlay = controller.get().findViewById(R.id.overlay);
        // The overlay view is looked up once; the wait then runs the looper until its visibility
        // turns GONE.
        waitUntil(() -> overlay.getVisibility() == View.GONE);
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog, which shows. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserts the latest dialog is still showing, so the text of a dismissed dialog is never
        // returned.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Whether a dialog with this message shows. */
    static boolean shows(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            // Only dialogs still showing count, and a dialog without a message view is skipped.
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) return true;
        }
        return false;
    }

    static MapHandler mapHandler(VTMMapActivity activity) {
        // The screen's map interface is cast to MapHandler, the type these tests inspect.
        return (MapHandler) activity.mapInterface();
    }

    /** Runs the main looper (posted work, the AsynchronousTasks' results) until done, at most 60 s. */
    static void waitUntil(BooleanSupplier done) {
        TestSupport.waitUntil(() -> {
            // Checked on every poll before the condition, so a background crash ends the wait at
            // once as an AssertionError that carries it.
            if (crash != null) throw new AssertionError(crash);
            return done.getAsBoolean();
        });
    }

    /** A GPS fix as the receiver reports it, 10 s after the last one; speed in m/s. */
    static void fix(double latitude, double longitude, float speed) {
        // Ten seconds of main-looper time pass first, so timed work due in between runs and each
        // fix comes well after the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(8);
        // The time is a fixed base plus elapsed realtime, so fix times rise with the looper's
        // clock; the nanosecond stamp comes from the same clock.
        location.setTime(1700000000000L + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow location manager hands the location to the registered listeners, and idling
        // then runs what they post.
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the renderer does each frame before drawing: runs the map's animation to its end. */
    static void frame(Map map) throws Exception {
        // Sets frametime far ahead, to half of Long.MAX_VALUE, so prepareFrame treats any running
        // animation as at its end.
        MapRenderer.frametime = Long.MAX_VALUE / 2;
        // prepareFrame is not public in Map, so it is looked up and called by reflection.
        Method prepareFrame = Map.class.getDeclaredMethod("prepareFrame");
        prepareFrame.setAccessible(true);
        prepareFrame.invoke(map);
    }

    /** A finger's tap on the map view at the point's place on the screen. */
    static void tap(VTMMapActivity activity, GeoPoint point) {
        MapHandler handler = mapHandler(activity);
        Point screen = new Point();
        // Converts the geographic point to screen pixels through the map's viewport, where a
        // finger would touch it.
        handler.getMap().viewport().toScreenPoint(point, false, screen);
        View mapView = activity.findViewById(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same place, 50 ms apart, make a tap. The second of idling afterwards
        // lets the map's tap handling run.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) screen.x, (float) screen.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) screen.x, (float) screen.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
