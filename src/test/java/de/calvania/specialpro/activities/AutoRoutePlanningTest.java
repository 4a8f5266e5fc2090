/*
 * Tests automatic route planning on the map screen against the routing data placed by
 * MapScreen.placeFiles, rendering with native graphics. The tests drive the UI as a user would:
 * longPress centres the map on a point and holds a touch there, action clicks a button in the
 * dialog that opens, and setPoint picks the kind of point and its place and then waits for the
 * calculation. Expected lengths are sums of straight legs between the fixed points from km,
 * compared with a 0.03 km tolerance. The tests read the live track of AutoRouteModule after each
 * step.
 */
package de.calvania.specialpro.activities;

import static de.calvania.specialpro.activities.MapScreen.mapHandler;
import static de.calvania.specialpro.activities.MapScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vividsolutions.jts.geom.Envelope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.utils.SpatialIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.preferences.Settings;

/**
 * Automatic route planning on the map screen over the graph of routes.db (tools/MakeData):
 * the Rhine from Koblenz past Niederwerth, where a side arm leaves the main channel at Niederwerth
 * Sued (50.3905, 7.6020) and joins it again at Niederwerth Nord (50.4115, 7.6060).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoRoutePlanningTest {

    /**
     * Each pair is {latitude, longitude}: at turns one into a GeoPoint, and km measures the line
     * through several of them.
     */
    private static final double[] HARBOUR = {50.3750, 7.6010}, SUED = {50.3905, 7.6020}, MAIN = {50.4000, 7.6000},
            NORD = {50.4115, 7.6060}, ARM1 = {50.3960, 7.6130}, ARM2 = {50.4060, 7.6170};

    @Before
    public void setUp() throws Exception {
        // The state of an earlier test is cleared before the data files are placed again.
        MapScreen.reset();
        MapScreen.placeFiles();
    }

    @Test
    public void plansTheShortestRouteAndSavesIt() throws Exception {
        Settings settings = Settings.getInstance();
        // The values are indexes into the settings' lists: index 1 is 8 km/h and index 0 is 4 h a
        // day, which gives the 32 km reach circle checked below.
        settings.setAutoRouteAvgSpeedIndex(1); // 8 km/h
        settings.setAutoRouteAvgTimeIndex(0); // 4 h a day
        // The settings are saved before the activity starts, so the screen reads these values.
        settings.save();
        VTMMapActivity activity = MapScreen.start().get();
        // This is the module's live track: its distance changes as points are set, so each check
        // reads it right after the step it tests.
        VTMTrack track = AutoRouteModule.getTrack();

        // start at the harbour found by name, a day point on the main channel at Niederwerth
        setPoint(activity, at(HARBOUR), R.id.btnSetRouteStart, "Rheinhafen");
        setPoint(activity, at(MAIN), R.id.btnSetRouteDayPoint, null);
        // The expected first leg runs from the harbour via Niederwerth Sued, where the arm
        // branches off, to the day point.
        double leg = km(HARBOUR, SUED, MAIN);
        assertEquals(leg, track.getDistance(), 0.03);
        // the reach circle: 8 km/h for 4 h
        assertEquals(32, reachKm(activity), 0.5);

        // end on the side arm: down past Niederwerth Nord and up the arm (2.3 km), not back up
        // to Niederwerth Sued and along the whole arm (3.2 km)
        setPoint(activity, at(ARM2), R.id.btnSetRouteEndPoint, null);
        assertEquals(leg + km(MAIN, NORD, ARM2), track.getDistance(), 0.03);
        // The route passes Niederwerth Nord and not ARM1, so it reaches ARM2 from the downstream
        // junction.
        assertTrue(track.getTrackPoints().contains(at(NORD)));
        assertFalse(track.getTrackPoints().contains(at(ARM1)));
        // btnChangeRoute switches to the other route and shows a dialog while it works; the first
        // click gives the longer way via Sued and the whole arm, and a second click brings the
        // shorter one back.
        activity.findViewById(R.id.btnChangeRoute).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(leg + km(MAIN, SUED, ARM1, ARM2), track.getDistance(), 0.03);
        activity.findViewById(R.id.btnChangeRoute).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(leg + km(MAIN, NORD, ARM2), track.getDistance(), 0.03);

        // undo takes the end point back, and it is set again
        action(activity, at(MAIN), R.id.btnUndoRoute);
        // Undo removed only the end point: the distance is back to the first leg.
        assertEquals(leg, track.getDistance(), 0.03);
        setPoint(activity, at(ARM2), R.id.btnSetRouteEndPoint, null);
        assertEquals(leg + km(MAIN, NORD, ARM2), track.getDistance(), 0.03);

        // The save dialog's name field has no id, so the test reaches it as the first child of the
        // dialog's custom view.
        action(activity, at(ARM2), R.id.btnSaveRoute);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) save.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Niederwerth");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView routes = activity.findViewById(R.id.listRoutes);
        // The route is saved away from the main thread, so the test waits until the list shows it
        // at the top before reading it from storage.
        waitUntil(() -> "Niederwerth".equals(((VTMTrack) routes.getItemAtPosition(0)).getName()));
        // loadTracks does not fill in points here; loadPoints is called before the points are
        // compared.
        VTMTrack saved = VTMTrack.loadTracks().get(0);
        saved.loadPoints();
        assertEquals("Niederwerth", saved.getName());
        assertEquals(track.getTrackPoints(), saved.getTrackPoints());
        // After saving, the module's track starts empty again.
        assertFalse(AutoRouteModule.getTrack().hasPoints());
    }

    @Test
    public void noGraphPointNearThePlace() throws Exception {
        VTMMapActivity activity = MapScreen.start().get();
        // This place is far from every point of the graph, so there is nothing to snap the start
        // to.
        setPoint(activity, new GeoPoint(50.4300, 7.5300), R.id.btnSetRouteStart, null);

        assertEquals(activity.getString(R.string.no_near_point), ShadowToast.getTextOfLatestToast());
        // The place dialog stays open after the toast, so the user can pick another place.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AutoRouteModule.getTrack().hasPoints());
    }

    @Test
    public void noRouteThroughTheLockForAWideBoat() throws Exception {
        Configuration configuration = Configuration.getInstance();
        // The width is in centimetres: 1300 is 13 m, wider than the lock allows.
        configuration.setWidth(1300); // 13 m; the Koblenz lock takes 12 m
        configuration.save();
        // Only with this switch does the routing take the boat's size into account.
        Settings.getInstance().useBoatForAutoRouteEnabled(true);
        Settings.getInstance().save();
        VTMMapActivity activity = MapScreen.start().get();

        // from Guels on the Moselle to the Deutsches Eck: only through the lock
        setPoint(activity, new GeoPoint(50.3556, 7.5580), R.id.btnSetRouteStart, null);
        setPoint(activity, new GeoPoint(50.3645, 7.6055), R.id.btnSetRouteEndPoint, null);
        // No path was found, so only the start point is on the track.
        assertEquals(1, AutoRouteModule.getTrack().getTrackPoints().size());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_path_found_to_point_for_boat),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer turns boat-based routing off, which the next line checks after the
        // idle pass.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Settings.getInstance().useBoatForAutoRoute());

        // clear takes the start point away
        action(activity, new GeoPoint(50.3556, 7.5580), R.id.btnClearRoute);
        assertFalse(AutoRouteModule.getTrack().hasPoints());
    }

    /** Long press, the point's kind, then its place: where pressed, or the first object found by name. */
    static void setPoint(VTMMapActivity activity, GeoPoint at, int kind, String name) {
        // Opens the dialog for the chosen kind of point; the place dialog it leads to is then the
        // latest dialog.
        action(activity, at, kind);
        Dialog place = ShadowDialog.getLatestDialog();
        if (name == null) {
            // A null name takes the pressed location itself.
            place.findViewById(R.id.btnSetActualPosition).performClick();
        } else {
            ((EditText) place.findViewById(R.id.searchBar)).setText(name);
            ListView found = place.findViewById(R.id.nearObjectsList);
            // Search results fill in asynchronously, so the list is empty until the first result
            // arrives.
            waitUntil(() -> found.getCount() > 0);
            // getView builds the first row with its click handler, so the button works although
            // the list was never laid out.
            found.getAdapter().getView(0, null, found).findViewById(R.id.btnUseThis).performClick();
        }
        // the calculation, then the drawing of the route
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Long press on the map at the point and a button of the dialog that opens. */
    static void action(VTMMapActivity activity, GeoPoint at, int button) {
        longPress(activity, at);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger held on the map view at the point's place, the map centred there first. */
    static void longPress(VTMMapActivity activity, GeoPoint point) {
        MapHandler handler = mapHandler(activity);
        // Centring the map on the point at scale 1 << 14 puts it inside the viewport, so the
        // screen conversion below gives a point on the view.
        handler.getMap().setMapPosition(new MapPosition(point.getLatitude(), point.getLongitude(), 1 << 14));
        Point screen = new Point();
        handler.getMap().viewport().toScreenPoint(point, false, screen);
        View mapView = activity.findViewById(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) screen.x, (float) screen.y, 0));
        // Advancing the looper clock by one second while the finger is down lets the long-press
        // timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event has the same position and an event time one second later, matching the held
        // press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, (float) screen.x, (float) screen.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GeoPoint at(double[] p) {
        return new GeoPoint(p[0], p[1]);
    }

    /** Length of the line through the points, in km. */
    private static double km(double[]... points) {
        float[] result = new float[1];
        double km = 0;
        for (int i = 1; i < points.length; i++) {
            // distanceBetween writes the distance in metres into result[0]; the loop sums the legs
            // between consecutive points, for example km(A, B, C) is |AB| + |BC|.
            Location.distanceBetween(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1], result);
            km += result[0] / 1000;
        }
        return km;
    }

    /** Radius in km of the circle on the map's overlay. */
    @SuppressWarnings("unchecked")
    private static double reachKm(VTMMapActivity activity) throws Exception {
        // The overlay's drawables are held in a private field, read by reflection because the
        // layer offers no way to list them.
        Field drawables = VectorLayer.class.getDeclaredField("mDrawables");
        drawables.setAccessible(true);
        VectorLayer overlay = mapHandler(activity).getOverlayLayer();
        // The search box covers every coordinate, so the search returns all drawables; exactly
        // one, the reach circle, may be there.
        List<Drawable> found = ((SpatialIndex<Drawable>) drawables.get(overlay)).search(new Box(-180e6, -90e6, 180e6, 90e6), new ArrayList<>());
        assertEquals(1, found.size());
        assertTrue(found.get(0) instanceof CircleDrawable);
        Envelope envelope = found.get(0).getGeometry().getEnvelopeInternal();
        // Half the envelope's north-south span is the radius in degrees of latitude; 111.195 km
        // per degree converts it, so a 32 km radius is about 0.288 degrees.
        return (envelope.getMaxY() - envelope.getMinY()) / 2 * 111.195;
    }
}
