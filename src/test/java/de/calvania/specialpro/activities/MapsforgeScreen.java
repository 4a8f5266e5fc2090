/*
 * Helpers for tests of the mapsforge MapActivity. placeFiles prepares the map file, default data
 * and country data, clears the routing graph and installs a handler that records background
 * crashes. intent, create and start open the screen the way the debug utilities module's button
 * does. fix and frame feed it GPS positions and drawing passes, and waitFor advances the main
 * looper while failing on any recorded crash. The open screen is kept in a static field, so
 * placeFiles comes before create or start, and close must follow each test.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.mapsforge.map.layer.LayerManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileLoader;
import de.calvania.specialpro.layer.autoroute.TrackHandler;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.zip4j.ZipUtils;

/**
 * The mapsforge map screen (MapActivity) on the country's files: started as the debug utilities
 * module starts it, fed with GPS fixes, closed after each test.
 */
public final class MapsforgeScreen {

    /**
     * Set by create and cleared by close; close does nothing while it is null.
     */
    private static ActivityController<MapActivity> screen;
    /** The first exception of a background thread; the app's handler would end the process. */
    private static volatile Throwable crash;

    private MapsforgeScreen() {
    }

    /** The map file where the settings point, the default data copied and the country's loaded. */
    public static void placeFiles() throws Exception {
        // Cleared per test, so a crash from an earlier test cannot fail this one.
        crash = null;
        // The handler keeps only the first exception; crash is volatile because background threads
        // write it and the test thread reads it in waitFor.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (crash == null) crash = e;
        });
        // As in a new process: the routing graph is loaded again (a static no singleton reset clears).
        Field graph = TrackHandler.class.getDeclaredField("graph");
        // The field is private and static, hence setAccessible and a null target object in set.
        graph.setAccessible(true);
        graph.set(null, null);
        CountryConfig config = CountryConfig.loadSelectedCountry();
        // The map file is copied to the path the selected country's config names, and the config
        // is saved so the screen finds it there.
        FileUtils.copyFile(new File("stubs/data/www.mapfiles.example/promaps/germany.map"), config.getMapFile());
        CountryConfig.saveConfig(config);
        // Default data is copied first, then the country's dat file is read through ZipUtils and
        // loaded, and the load must report success.
        CompanySplashActivity.copyDefaultData(RuntimeEnvironment.getApplication());
        File dat = config.getDatFile();
        assertTrue(FileLoader.loadData(config.getCountry().getCountryCode(), ZipUtils.read(dat), dat.getName()));
    }

    /** Clicks "Start MapsForge" on the debug utilities module; the intent it starts. */
    public static Intent intent() {
        Intent module = new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class)
                .putExtra("module", Module.ModuleInstances.DEBUG_UTILS.ordinal());
        ModuleActivity debug = Robolectric.buildActivity(ModuleActivity.class, module).setup().get();
        // The button is found by its visible text; find returns null if no Button carries it.
        find(debug.getWindow().getDecorView(), Button.class, "Start MapsForge").performClick();
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        // The click's start may come after posted work, so the looper keeps turning until an
        // intent appears.
        waitFor(() -> (started[0] = shadowOf(debug).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The screen created from that intent (closed by close()). */
    public static ActivityController<MapActivity> create() {
        // Only create() runs here; start() continues the lifecycle, and the controller is kept in
        // screen for close.
        screen = Robolectric.buildActivity(MapActivity.class, intent()).create();
        return screen;
    }

    public static MapActivity start() {
        // postCreate(null) is called as for a fresh start with no saved state.
        return create().start().postCreate(null).resume().visible().get();
    }

    /**
     * Stops the screen's map thread, so nothing of it runs into the next test. The screen is not
     * destroyed: mapsforge 0.13's MapView.destroy waits for a finished frame that only a drawing
     * view would take (its FrameBufferHA2), and Robolectric draws none.
     */
    public static void close() throws InterruptedException {
        if (screen == null) return;
        // Finishing the layer manager stops the map's drawing thread, and join waits up to 5 s for
        // it to end; screen is cleared even if it is still running.
        LayerManager layers = screen.get().getMap().getLayerManager();
        layers.finish();
        layers.join(5000);
        screen = null;
    }

    /** A GPS fix; speed in m/s. */
    public static void fix(MapActivity map, double lat, double lon, float bearing, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setAccuracy(5);
        // A fixed base plus elapsed realtime, so each position carries a later time than the last
        // as the virtual clock moves on.
        location.setTime(1700000000000L + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered through the shadow location manager; idling then runs the listeners' work
        // posted to the main looper.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the display does each frame: the map view shows the map thread's last frame, which
     * lets that thread draw the next one.
     */
    public static void frame(MapActivity map) {
        View view = map.getMap();
        // Drawing into an off-screen bitmap of the view's size plays the display's part, letting
        // the map thread render the next frame.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Runs the main looper until done (background tasks run for real), at most 60 s. */
    public static void waitFor(BooleanSupplier done) {
        TestSupport.waitUntil(() -> {
            // The recorded crash is checked on every turn before done, so a background failure
            // ends the wait as an AssertionError carrying it.
            if (crash != null) throw new AssertionError(crash);
            return done.getAsBoolean();
        });
    }

    /** The first view of the type (with the text, if given) in the tree. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first, the node itself first: a text match casts to TextView, so a non-null text
        // works only for types whose instances are TextViews.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
