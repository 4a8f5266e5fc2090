/*
 * Robolectric tests of track recording and route driving on the map screen, started through
 * MapsforgeScreen. Recording is driven as a user would: the record button opens a name dialog
 * whose positive button starts recording, and the same button later asks to stop. Fixes fed
 * through drive() become track points. Saving is checked through VTMLocalDataSource, whose
 * background writes are awaited by polling, and through the TrackLayer that then appears on the
 * map. Dialogs are found through Robolectric's ShadowDialog, either as the latest one or as the
 * shown one with a given message.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.layer.TrackLayer;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.GPXParse.xml.GpxParser;
import de.calvania.specialpro.utils.Module;

/** Recording a track on the mapsforge map screen, saving it, and driving a stored route. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTrackTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        MapsforgeScreen.placeFiles();
    }

    @After
    public void tearDown() throws Exception {
        MapsforgeScreen.close();
    }

    /**
     * The latest dialog Robolectric recorded, cast to the appcompat AlertDialog. If another dialog
     * type came last, the cast throws.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog shown with this message, or null. */
    private static AlertDialog shown(String message) {
        // Searches every dialog shown, not only the latest, since a later dialog may have replaced
        // the one wanted. A dialog without a message view is skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && message.equals(text.getText().toString())) return (AlertDialog) dialog;
        }
        return null;
    }

    /** The record button, a name in the dialog it shows, and "start recording". */
    private static void startRecording(MapActivity map, String name) {
        map.findViewById(R.id.buttonRecord).performClick();
        // Finds the EditText in the dialog's window and types the name into it.
        MapsforgeScreen.find(dialog().getWindow().getDecorView(), EditText.class, null).setText(name);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, so recording has started, or been
        // refused, by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix, then the 5 s the recorder waits between samples. */
    private static void drive(MapActivity map, double lat) {
        MapsforgeScreen.fix(map, lat, 7.601, 0, 3);
        // Five seconds of looper time after each fix, so the next fix falls into the next sample.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static TrackLayer trackLayer(MapActivity map) {
        // Returns the first TrackLayer, or null while none has been added; the tests poll on that
        // null.
        for (Layer layer : map.getMap().getLayerManager().getLayers()) {
            if (layer instanceof TrackLayer) return (TrackLayer) layer;
        }
        return null;
    }

    @Test
    public void recordsATrackAndSavesIt() {
        // Set and saved before the screen starts, since the GPX export checked at the end is
        // expected with it.
        Configuration.getInstance().setSaveOnSdCard(true);
        Configuration.getInstance().save();
        MapActivity map = MapsforgeScreen.start();
        startRecording(map, "Rheinfahrt");
        drive(map, 50.300);
        drive(map, 50.301);
        drive(map, 50.302);
        drive(map, 50.303);
        // Keeps the last Polyline layer, which is the line recorded so far.
        Polyline line = null;
        for (Layer layer : map.getMap().getLayerManager().getLayers()) {
            if (layer instanceof Polyline) line = (Polyline) layer;
        }
        // Each sample once: the first fix is the reference, each further one 111 m on.
        assertEquals(3, line.getLatLongs().size());

        // Pressed again while recording, the button asks whether to stop, and the dialog's
        // positive button saves.
        map.findViewById(R.id.buttonRecord).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(map.getString(R.string.You_can_load_track_anytime)));
        // A one-element array lets the lambda pass the loaded list out, because a lambda may only
        // capture effectively final locals.
        List<Track>[] saved = new List[1];
        // Saving runs in the background, so the wait polls the store until exactly one track is
        // there.
        MapsforgeScreen.waitFor(() -> (saved[0] = VTMLocalDataSource.getInstance().loadTracks()).size() == 1);
        // Loaded again by its id; its line must hold the same three points the polyline showed.
        Track track = VTMLocalDataSource.getInstance().loadTrack(saved[0].get(0).getId());
        assertEquals("Rheinfahrt", track.getName_());
        assertEquals(3, track.getTrackLine().getLinePointList().size());
        // The GPX export is expected under exactly this file name in FileBuilder's root.
        assertTrue(new File(FileBuilder.getRoot(), "Rheinfahrt_Di_Fe_Ren_Cia_.gpx").exists());
        // Saved, the track is listed and shown on the map.
        MapsforgeScreen.waitFor(() -> trackLayer(map) != null);
        assertEquals(track.getId(), trackLayer(map).getTrackId());
    }

    @Test
    public void drivesARouteChosenInTheRouteModule() throws Exception {
        // A route imported as the route module stores it.
        VTMTrack route = VTMTrack.parse(new GpxParser(getClass().getResourceAsStream("/routes/rhein.gpx"), null, null, false).parseSync(), false);
        route.save();
        MapActivity map = MapsforgeScreen.start();
        Intent module = new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class)
                .putExtra("module", Module.ModuleInstances.ROUTE.ordinal());
        // The route module opens as a second activity while the map screen stays alive behind it.
        ModuleActivity routes = Robolectric.buildActivity(ModuleActivity.class, module).setup().get();
        ListView list = routes.findViewById(R.id.routeList);
        MapsforgeScreen.waitFor(() -> list.getAdapter().getCount() == 1);
        // Clicks the icon in the first row, which opens a confirmation; its positive button sends
        // the route to the map.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgPoiType).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MapsforgeScreen.waitFor(() -> trackLayer(map) != null);
        assertEquals(route.getId(), trackLayer(map).getTrackId());
        // Driving a chosen route leaves the map in plan mode, as the mode button's label shows.
        assertEquals(map.getString(R.string.plan_mode_text_button), ((TextView) map.findViewById(R.id.navigationMode)).getText().toString());
    }

    @Test
    public void stoppingWithoutPointsSavesNothing() {
        MapActivity map = MapsforgeScreen.start();
        // A name made of one blank.
        startRecording(map, " ");
        // A blank name starts nothing: the button asks for a name again (recording, it would ask to stop).
        startRecording(map, "Leer");
        // The button now asks to stop, so recording is on. Stopping with no fix fed in finds no
        // point.
        map.findViewById(R.id.buttonRecord).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog says that no point was recorded, and the store stays empty.
        assertEquals(map.getString(R.string.there_is_no_any_point_recoded),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, VTMLocalDataSource.getInstance().loadTracks().size());
    }

    @Test
    public void gpsLostWhileRecordingOffersToSave() {
        MapActivity map = MapsforgeScreen.start();
        startRecording(map, "Kurz");
        drive(map, 50.300);
        drive(map, 50.301);
        // Switches the GPS provider off on the activity's location manager while recording; idling
        // then delivers the change.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog lost = shown(map.getString(R.string.text_gps_lost_while_recording));
        assertTrue(lost.isShowing());
        // The dialog's positive button saves the track from the two fixes under the name given at
        // the start.
        lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MapsforgeScreen.waitFor(() -> VTMLocalDataSource.getInstance().loadTracks().size() == 1);
        assertEquals("Kurz", VTMLocalDataSource.getInstance().loadTracks().get(0).getName_());
    }
}
