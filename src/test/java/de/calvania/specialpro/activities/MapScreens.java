/*
 * Public pass-throughs to the package-private MapScreen, so tests in other packages can reset the
 * process, place the map files, start the VTM map screen, wait, drive frames and taps, and read
 * dialog messages. Each method only delegates, and MapScreen's order applies unchanged: reset()
 * first, placeFiles() before start().
 */
package de.calvania.specialpro.activities;

import java.util.function.BooleanSupplier;

import org.oscim.core.GeoPoint;
import org.oscim.map.Map;
import org.robolectric.android.controller.ActivityController;

import de.calvania.specialpro.handlers.MapHandler;

/** MapScreen's steps for the tests of other packages that look at the map screen. */
public final class MapScreens {

    private MapScreens() {
    }

    public static void reset() throws Exception {
        MapScreen.reset();
    }

    public static void placeFiles() throws Exception {
        MapScreen.placeFiles();
    }

    public static ActivityController<VTMMapActivity> start() {
        return MapScreen.start();
    }

    public static MapHandler mapHandler(VTMMapActivity activity) {
        return MapScreen.mapHandler(activity);
    }

    public static void waitUntil(BooleanSupplier done) {
        MapScreen.waitUntil(done);
    }

    public static void frame(Map map) throws Exception {
        MapScreen.frame(map);
    }

    public static void tap(VTMMapActivity activity, GeoPoint point) {
        MapScreen.tap(activity, point);
    }

    public static String message() {
        return MapScreen.message();
    }
}
