/*
 * Exercises the VTM map's POI flow end to end. AutoRoutePlanningTest.action long-presses PLACE and
 * picks the POI button, save fills and confirms the PoiDialog, and each step is checked three
 * ways: the toast, the POIs stored in VTMLocalDataSource, and the markers on the IconLayer. A
 * second long press at the same place edits the existing POI instead of adding one, and the edit
 * dialog's neutral button leads to the DeletePoiDialog. A name of only a space is refused and
 * nothing is stored.
 */
package de.calvania.specialpro.activities;

import static de.calvania.specialpro.activities.AutoRoutePlanningTest.action;
import static de.calvania.specialpro.activities.MapScreen.mapHandler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.DeletePoiDialog;
import de.calvania.specialpro.dialogs.PoiDialog;
import de.calvania.specialpro.dialogs.PoiInfoDialog;
import de.calvania.specialpro.layers_vtm.IconLayer;

/** A POI added by long press on the map, shown, viewed, edited and deleted there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoiOnTheMapTest {

    /**
     * One fixed point serves adding, tapping, editing and deleting, so every later press or tap
     * lands on the POI placed here.
     */
    private static final GeoPoint PLACE = new GeoPoint(50.3600, 7.6000);

    @Before
    public void setUp() throws Exception {
        // The map screen needs its files, so placeFiles follows the reset that clears the previous
        // test's state.
        MapScreen.reset();
        MapScreen.placeFiles();
    }

    @Test
    public void poiRoundTripsThroughTheMap() throws Exception {
        VTMMapActivity activity = MapScreen.start().get();
        // The layer held by the mark layer handler whose size counts the POI markers shown on the
        // map.
        IconLayer pois = mapHandler(activity).getMarkLayerHandler().use(8);

        action(activity, PLACE, R.id.btnSetAPoi);
        save("Anleger Altstadt", "Steg fuer Gaeste");
        assertEquals(activity.getString(R.string.lbl_poi_stored), ShadowToast.getTextOfLatestToast());
        assertEquals("Anleger Altstadt", stored().get(0).getName());
        // Only one POI exists, so get(0) above is it and exactly one marker shows it.
        assertEquals(1, pois.size());

        // a tap on its marker shows it
        MapScreen.tap(activity, PLACE);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof PoiInfoDialog);
        assertEquals("Anleger Altstadt", ((TextView) info.findViewById(R.id.title)).getText().toString());
        info.dismiss();

        // a long press on it offers to edit it
        action(activity, PLACE, R.id.btnSetAPoi);
        // A null description leaves the field as the dialog filled it, so only the name changes.
        save("Anleger Koblenz", null);
        assertEquals(activity.getString(R.string.lbl_poi_modified), ShadowToast.getTextOfLatestToast());
        assertEquals("Anleger Koblenz", stored().get(0).getName());

        action(activity, PLACE, R.id.btnSetAPoi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        DeletePoiDialog delete = (DeletePoiDialog) ShadowDialog.getLatestDialog();
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.lbl_poi_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
        assertEquals(0, pois.size());
    }

    @Test
    public void poiWithoutNameIsRefused() throws Exception {
        VTMMapActivity activity = MapScreen.start().get();

        action(activity, PLACE, R.id.btnSetAPoi);
        // A name of a single space is refused like an empty one: a toast and nothing stored.
        save(" ", "Steg fuer Gaeste");
        assertEquals(activity.getString(R.string.lbl_cannot_save_poi), ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());
    }

    /** Fills the open POI dialog (a null description stays as it is) and saves it. */
    private static void save(String name, String description) {
        // The latest dialog must be the POI dialog; any other dialog makes the cast throw and
        // fails the test.
        PoiDialog dialog = (PoiDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        if (description != null) {
            ((EditText) dialog.findViewById(R.id.editDescription)).setText(description);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the save posted, so the toast and storage are in place for the
        // caller's assertions.
        idle();
    }

    private static List<GPXWayPoint> stored() {
        return VTMLocalDataSource.getInstance().loadAllPois();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
