/*
 * Exercises the map screen's routes panel and track recording on the Koblenz stub data. It covers
 * showing, reversing, inspecting, sending and hiding a stored track; recording a track from fixes;
 * losing GPS while recording; driving or recording from the route ModuleActivity; and importing
 * routes from a file or by id. Tracks are stored and dialogs filled through
 * VTMRouteModuleFragmentTest's helpers, and fixes are fed with MapScreen.fix, whose third argument
 * is in m/s. Whether a track is drawn is read from the map's auto-route marker group through
 * shownTrack. startRecording and importOption press through their dialogs and idle the main
 * looper, so module state can be asserted right after.
 */
package de.calvania.specialpro.activities;

import static de.calvania.specialpro.activities.MapScreen.fix;
import static de.calvania.specialpro.activities.MapScreen.mapHandler;
import static de.calvania.specialpro.activities.MapScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.dialogs.FinishRecordingDialog;
import de.calvania.specialpro.dialogs.GPSLostWhileRecordingDialog;
import de.calvania.specialpro.dialogs.RouteInfoDialog;
import de.calvania.specialpro.dialogs.SendRouteDialog;
import de.calvania.specialpro.dialogs.StartRecordingDialog;
import de.calvania.specialpro.fragments.VTMRouteModuleFragmentTest;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.RouteModule;
import de.calvania.specialpro.utils.Module;

/** The routes panel and track recording of the map screen, with Koblenz's data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VTMMapRoutesTest {

    @Before
    public void setUp() throws Exception {
        MapScreen.reset();
        MapScreen.placeFiles();
    }

    /** The track whose marks the map shows. */
    private static VTMTrack shownTrack(MapHandler handler) {
        // The first mark in the auto-route points group that RoutePainter ties to a track gives
        // the shown track. The result is null when no such mark exists, which the tests use to
        // mean hidden.
        for (MarkerInterface mark : handler.getMarkLayerHandler().use(MapHandler.GROUP_AUTO_ROUTE_POINTS).getItemList()) {
            if (RoutePainter.getTrack(mark) != null) return RoutePainter.getTrack(mark);
        }
        return null;
    }

    /** The value of an info dialog's row. */
    private static String field(Dialog dialog, int label) {
        // Views whose text contains the label are collected, and the first one's parent is taken
        // as the row. Its R.id.text value is returned, or null when the row is hidden; a label
        // with no match makes rows.get(0) throw.
        String name = dialog.getContext().getString(label);
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
        View row = (View) rows.get(0).getParent();
        return row.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.text)).getText().toString() : null;
    }

    @Test
    public void routesPanelShowsReversesAndHidesATrack() throws Exception {
        VTMTrack stored = VTMRouteModuleFragmentTest.storeTrack("rhein.gpx", false);
        VTMMapActivity activity = MapScreen.start().get();
        MapHandler handler = mapHandler(activity);
        ListView routes = activity.findViewById(R.id.listRoutes);
        assertEquals(2, routes.getCount()); // the track and the row that adds one
        View row = routes.getAdapter().getView(0, null, routes);

        // shown: painted with its start and end marks; the map goes to its start
        row.findViewById(R.id.switchBtn).performClick();
        // The track is painted after the switch, so the shown state is polled; frame then finishes
        // the map's move to the track's start.
        waitUntil(() -> shownTrack(handler) != null);
        VTMTrack shown = shownTrack(handler);
        assertEquals(stored.getId(), shown.getId());
        MapScreen.frame(handler.getMap());

        // reversed: the map's place, its start, is now the end
        row.findViewById(R.id.reverseBtn).performClick();
        assertTrue(shown.isReversed());
        assertEquals(new GeoPoint(50.3040, 7.6010), shown.getLastPoint());

        // the end point's info: distance and ETA from the boat going 10.8 km/h on the track
        fix(50.3350, 7.6025, 3f);
        fix(50.3345, 7.6024, 3f);
        // The two fixes, 0.0005° apart heading south at 3 m/s, give 3 × 3.6 = 10.8 km/h; the tap
        // on the end point opens its RouteInfoDialog.
        MapScreen.tap(activity, shown.getLastPoint());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof RouteInfoDialog);
        assertEquals("10.8 km/h", field(info, R.string.lbl_avg_speed));
        assertEquals("3.4 km", field(info, R.string.lbl_distance_from_location));
        // 3.4 km at 10.8 km/h is about 0.31 h, shown as 0:18 in hours and minutes.
        assertEquals("0:18 h", field(info, R.string.lbl_eta));
        info.dismiss();

        // sent: the e-mail dialog opens
        VTMRouteModuleFragmentTest.mailSetUp("skipper@boat.example");
        row.findViewById(R.id.btnSend).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SendRouteDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // hidden
        row.findViewById(R.id.switchBtn).performClick();
        waitUntil(() -> shownTrack(handler) == null);
    }

    /** The record button, and the name typed into the dialog it opens. */
    private static void startRecording(VTMMapActivity activity, String name) {
        activity.findViewById(R.id.buttonRecord).performClick();
        // The record button opens StartRecordingDialog; the name goes into its first EditText, and
        // the positive button starts recording once the looper is idled.
        AlertDialog start = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(start instanceof StartRecordingDialog);
        VTMRouteModuleFragmentTest.editText(start.getWindow().getDecorView()).setText(name);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RouteModule.isRecording());
    }

    @Test
    public void recordsATrackFromTheFixes() throws Exception {
        VTMMapActivity activity = MapScreen.start().get();
        startRecording(activity, "Evening run");
        fix(50.3300, 7.6010, 3f);
        fix(50.3305, 7.6012, 3f); // 57 m on: recorded
        fix(50.3305, 7.6013, 3f); // 7 m on: below the 10 m of the settings
        // From the last recorded point (50.3305, 7.6012) this fix is again about 57 m on, so it is
        // recorded, giving three points in all.
        fix(50.3310, 7.6014, 3f);

        activity.findViewById(R.id.buttonRecord).performClick();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(stop instanceof FinishRecordingDialog);
        // Pressing the record button while recording opens FinishRecordingDialog; its positive
        // button saves the track.
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RouteModule.isRecording());
        assertTrue(MapScreen.shows(activity.getString(R.string.You_can_load_track_anytime)));
        // The saved track is the first one stored; its points are loaded separately before they
        // can be counted.
        VTMTrack saved = VTMTrack.loadTracks().get(0);
        saved.loadPoints();
        assertEquals("Evening run", saved.getName());
        assertEquals(3, saved.getTrackPoints().size());
        ListView routes = activity.findViewById(R.id.listRoutes);
        // The panel's list shows the new track in its first row.
        assertEquals("Evening run", ((VTMTrack) routes.getItemAtPosition(0)).getName());
    }

    @Test
    public void gpsLostWhileRecordingOffersToSave() throws Exception {
        VTMMapActivity activity = MapScreen.start().get();
        startRecording(activity, "Short");
        fix(50.3300, 7.6010, 3f);
        Boat boat = mapHandler(activity).getBoat();
        Bundle satellites = new Bundle();
        satellites.putInt("satellites", 6);
        // The GPS status goes from AVAILABLE with six satellites to OUT_OF_SERVICE, which opens
        // GPSLostWhileRecordingDialog because recording is on.
        boat.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, satellites);
        boat.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, new Bundle());

        AlertDialog lost = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(lost instanceof GPSLostWhileRecordingDialog);
        // The positive button ends recording; with a single fix no track is saved, as the message
        // and the empty track store show.
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // one point is no track
        assertFalse(RouteModule.isRecording());
        assertTrue(MapScreen.shows(activity.getString(R.string.there_is_no_any_point_recoded)));
        assertTrue(VTMTrack.loadTracks().isEmpty());
    }

    @Test
    public void routeModuleDrivesATrackAndBeginsTrackingOnTheMap() throws Exception {
        VTMTrack stored = VTMRouteModuleFragmentTest.storeTrack("rhein.gpx", false);
        VTMMapActivity activity = MapScreen.start().get();
        MapHandler handler = mapHandler(activity);
        // ModuleActivity takes the module to show as the ordinal of Module.ModuleInstances in the
        // "module" extra.
        Intent intent = new Intent(activity, ModuleActivity.class).putExtra("module", Module.ModuleInstances.ROUTE.ordinal());
        ModuleActivity module = Robolectric.buildActivity(ModuleActivity.class, intent).setup().get();

        // drive: the module closes, the map shows the track
        ListView tracks = module.findViewById(R.id.routeList);
        // The first row's imgPoiType starts driving the track once the confirmation dialog's
        // positive button is pressed.
        tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.imgPoiType).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(module.isFinishing());
        // Each poll moves the main looper 50 ms ahead, so delayed main-thread tasks run between
        // the checks.
        waitUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); return shownTrack(handler) != null; });
        assertEquals(stored.getId(), shownTrack(handler).getId());

        // begin tracking: the map records under the name given
        module = Robolectric.buildActivity(ModuleActivity.class, intent).setup().get();
        ((EditText) module.findViewById(R.id.routeName)).setText("Lahn");
        // A fresh module is built because the first one finished; with the name typed, this button
        // and its confirmation start recording.
        module.findViewById(R.id.btnBeginTracking).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RouteModule.isRecording());
        assertEquals("Lahn/Di/Fe/Ren/Cia/", RouteModule.getTrack().getName());
        assertNull(shownTrack(handler)); // the driven track is hidden while recording
    }

    /** The panel's "add" (the text shown while the list is empty) and the import option. */
    private static void importOption(VTMMapActivity activity, int option) {
        // The choice dialog lists the import options by position. One is selected with
        // performItemClick at that position, with no view, before the positive button confirms it.
        activity.findViewById(R.id.textNoRoutes).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, option, option);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesPanelImportsFromAFileAndById() throws Exception {
        StubServer.start();
        VTMMapActivity activity = MapScreen.start().get();
        ListView routes = activity.findViewById(R.id.listRoutes);

        importOption(activity, 0); // file
        // File import starts a picker for a result. Answering RESULT_OK with a file URI to
        // rhein.gpx imports the track later, hence the wait.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(VTMRouteModuleFragmentTest.resource("rhein.gpx"))));
        waitUntil(() -> routes.getCount() == 2);

        importOption(activity, 2); // GPSies id
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input)).setText("4711");
        // The typed id is fetched from the stub server started at the top of the test.
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> routes.getCount() == 3);
        // The list holds Rhein, then Main, then the add row, while the store holds only the two
        // tracks.
        assertEquals("Rhein", ((VTMTrack) routes.getItemAtPosition(0)).getName());
        assertEquals("Main", ((VTMTrack) routes.getItemAtPosition(1)).getName());
        assertEquals(2, VTMTrack.loadTracks().size());
    }
}
