/*
 * Checks the POI module screen. It lists only shareable POIs, refuses an empty name when editing,
 * saves a rename to both the list and the database, and deletes a POI after a confirmation.
 * store() writes POIs straight into VTMLocalDataSource before the screen opens, so the list is
 * built from the database. One shareable and one private POI are stored, so the list shows one
 * item while the database holds two.
 */
package de.calvania.specialpro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.ModuleActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.utils.Module;

/** The POI module screen lists the shareable POIs, edits and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class PoiModuleFragmentTest {

    @Before
    public void setUp() {
        // Starts each test with fresh singletons, so the database contains only the POIs this test
        // stores.
        TestSupport.resetSingletons();
    }

    @Test
    public void listsEditsAndDeletesTheShareablePois() {
        store("Anleger Altstadt", true);
        store("Privater Steg", false);
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class, new Intent()
                .putExtra("module", Module.ModuleInstances.POI.ordinal())).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.poiListView);
        // Only the shareable POI is listed; the private one stays in the database.
        assertEquals(1, list.getCount());

        // getView builds a row for item 0, and the row's edit and delete buttons act on that item.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btnEdit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.editName);
        name.setText("");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty name is refused with a toast, and the dialog stays usable for the next try.
        assertEquals(activity.getString(R.string.lbl_cannot_update_poi), ShadowToast.getTextOfLatestToast());
        name.setText("Anleger Koblenz");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.lbl_poi_modified), ShadowToast.getTextOfLatestToast());
        assertEquals("Anleger Koblenz", ((GPXWayPoint) list.getItemAtPosition(0)).getName());
        // The rename reaches the stored POI, and it comes first in loadAllPois here.
        assertEquals("Anleger Koblenz", VTMLocalDataSource.getInstance().loadAllPois().get(0).getName());

        row.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.lbl_poi_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
        // The list is empty and one POI is left in the database, so only the shareable one was
        // deleted.
        assertEquals(1, VTMLocalDataSource.getInstance().loadAllPois().size());
    }

    /** A POI as the map's POI dialog stores it. */
    private static void store(String name, boolean shareable) {
        // Both POIs share one position and differ only in name and shareable flag.
        GPXWayPoint poi = new GPXWayPoint(50.36, 7.60);
        poi.setName(name);
        poi.setDescription("Steg");
        poi.setType("Mooring");
        poi.setShareable(shareable);
        // A result above zero counts as a successful store.
        assertTrue(VTMLocalDataSource.getInstance().storePoist(poi) > 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
