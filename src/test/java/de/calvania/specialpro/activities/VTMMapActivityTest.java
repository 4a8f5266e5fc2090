package de.calvania.specialpro.activities;

import static de.calvania.specialpro.activities.MapScreen.fix;
import static de.calvania.specialpro.activities.MapScreen.frame;
import static de.calvania.specialpro.activities.MapScreen.mapHandler;
import static de.calvania.specialpro.activities.MapScreen.text;
import static de.calvania.specialpro.activities.MapScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.components.GaugeMeter;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.DynamicDialog;
import de.calvania.specialpro.dialogs.LoadingDialog;
import de.calvania.specialpro.dialogs.PoiInfoDialog;
import de.calvania.specialpro.handlers.MapHandler;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.AutoRouteUtils.Graph;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.fuel.LowFuelDialog;

/**
 * The map screen's jobs and the error paths it checks, started as the check screen starts it,
 * with the country data of stubs/data (Koblenz). Nothing is drawn: MapScreen.frame runs an
 * animation to its end as a frame would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VTMMapActivityTest {

    @Before
    public void setUp() throws Exception {
        MapScreen.reset();
    }

    /** Also the test of the libraries: the layout inflated, the map moved by MapHandler. */
    @Test
    public void opensTheCountryMap() throws Exception {
        MapScreen.placeFiles();
        VTMMapActivity activity = MapScreen.start().get();
        MapHandler handler = mapHandler(activity);

        assertTrue(handler.isLoaded());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof LoadingDialog && dialog.isShowing());
        }
        // the first start position (off this map) is held inside the map file's bounds, at zoom 17
        MapPosition position = handler.getMap().getMapPosition();
        assertEquals(50.45, position.getLatitude(), 1e-6);
        assertEquals(7.70, position.getLongitude(), 1e-6);
        assertEquals(17, position.getZoomLevel());
        // the routing graph of routes.db and the water levels are loaded with the map
        assertEquals(6, Graph.getInstance().getCheckPointCount());
        assertTrue(PegelModule.isLoaded());
    }

    @Test
    public void boatFollowsTheFixes() throws Exception {
        MapScreen.placeFiles();
        VTMMapActivity activity = MapScreen.start().get();
        MapHandler handler = mapHandler(activity);
        Map map = handler.getMap();
        Boat boat = handler.getBoat();

        fix(50.3300, 7.6010, 5.5f);
        fix(50.3305, 7.6012, 5.5f);
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(50.3300);
        first.setLongitude(7.6010);
        Location second = new Location(LocationManager.GPS_PROVIDER);
        second.setLatitude(50.3305);
        second.setLongitude(7.6012);
        float heading = first.bearingTo(second);

        assertEquals(new GeoPoint(50.3305, 7.6012), boat.getPosition());
        assertEquals(heading, boat.getRotation(), 1e-3);
        assertEquals(8f, boat.getAccuracy(), 0);
        assertEquals("19.8 km/h", text(activity, R.id.textSpeed));
        assertEquals(String.format("%.0f°", heading), text(activity, R.id.textBearing));
        assertEquals("50.330500°", text(activity, R.id.textNorth));
        assertEquals("7.601200°", text(activity, R.id.textEast));
        activity.findViewById(R.id.textNorth).performClick();
        assertEquals("50° 19' 49.800\" N", text(activity, R.id.textNorth));
        assertEquals("7° 36' 4.320\" E", text(activity, R.id.textEast));

        // drive mode, head-up: the map goes to the boat, turned by its heading
        frame(map);
        assertEquals(50.3305, map.getMapPosition().getLatitude(), 1e-6);
        assertEquals(7.6012, map.getMapPosition().getLongitude(), 1e-6);
        assertEquals(-heading, map.getMapPosition().getBearing(), 1e-3);

        // plan mode: the map stays where it is and can be moved
        activity.findViewById(R.id.navigationMode).performClick();
        assertEquals(activity.getString(R.string.plan_mode_text_button), text(activity, R.id.navigationMode));
        assertTrue(map.getEventLayer().moveEnabled());
        fix(50.3310, 7.6014, 5.5f);
        frame(map);
        assertEquals(50.3305, map.getMapPosition().getLatitude(), 1e-6);

        // south of the equator and west of Greenwich the labels say so
        fix(-0.5, -0.25, 5.5f);
        assertEquals("0° 30' 0.000\" S", text(activity, R.id.textNorth));
        assertEquals("0° 15' 0.000\" W", text(activity, R.id.textEast));
    }

    @Test
    public void showsTheWaterwayAndTheObjectsAhead() throws Exception {
        Configuration configuration = Configuration.getInstance();
        configuration.setHeight(1200); // 12 m: too high for the Pfaffendorfer Bruecke (11.2 m)
        configuration.save();
        MapScreen.placeFiles();
        VTMMapActivity activity = MapScreen.start().get();
        ListView objects = activity.findViewById(R.id.listNearObjects);

        fix(50.3400, 7.6040, 6f);
        fix(50.3410, 7.6043, 6f);
        waitUntil(() -> "Rhein / KM 590".equals(text(activity, R.id.textWaterWayInfo)) && objects.getCount() > 0);
        assertEquals("20", text(activity, R.id.textAlert));
        Feature bridge = (Feature) objects.getItemAtPosition(0);
        assertEquals("Pfaffendorfer Bruecke", bridge.getDisplayName());
        View row = objects.getAdapter().getView(0, null, objects); // the row the list shows
        ImageView thumb = row.findViewById(R.id.imageThumb);
        assertEquals(R.drawable.icon_thumb_down, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        // the height alert is on unless switched off: the boat is warned of the bridge, and the
        // warning stays while the list lays out the objects that follow it
        waitUntil(() -> objects.getChildCount() == objects.getCount());
        assertTrue(MapScreen.shows(activity.getString(R.string.notification_wanrning_body_bridge)));

        // 21.6 km/h on the Rhine (20 km/h) sets off the speed alert
        fix(50.3420, 7.6046, 6f);
        waitUntil(() -> activity.findViewById(R.id.frameAlert).getAnimation() != null);

        // a tap on the object in the list shows its information
        objects.performItemClick(row, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicDialog);
    }

    @Test
    public void tapOnTheMapShowsTheObject() throws Exception {
        Settings.getInstance().setBridgesLayerEnabled(true);
        Settings.getInstance().save();
        MapScreen.placeFiles();
        GPXWayPoint poi = new GPXWayPoint(50.3550, 7.6040); // a point of interest the skipper stored
        poi.setName("Anleger");
        VTMLocalDataSource.getInstance().storePoist(poi);
        VTMMapActivity activity = MapScreen.start().get();
        MapHandler handler = mapHandler(activity);
        waitUntil(() -> handler.getMarkLayerHandler().use(3).size() == 2 && handler.getMarkLayerHandler().use(8).size() == 1);
        fix(50.3540, 7.6055, 3);
        fix(50.3545, 7.6057, 3);
        frame(handler.getMap());

        // the bridge's marker
        MapScreen.tap(activity, new GeoPoint(50.3560, 7.6060));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // the point of interest's marker
        MapScreen.tap(activity, poi);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PoiInfoDialog);
        Dialog poiDialog = ShadowDialog.getLatestDialog();
        poiDialog.dismiss();
        // the harbour has no marker: the tap is looked up in the data
        MapScreen.tap(activity, new GeoPoint(50.3750, 7.6010));
        waitUntil(() -> ShadowDialog.getLatestDialog() != poiDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DynamicDialog);
    }

    @Test
    public void layersHoldTheObjectsInView() throws Exception {
        Settings settings = Settings.getInstance();
        settings.setBridgesLayerEnabled(true);
        settings.setDistanceMarksEnabled(true);
        settings.setGasLayerEnabled(true);
        settings.save();
        MapScreen.placeFiles();
        ActivityController<VTMMapActivity> controller = MapScreen.start();
        MapHandler handler = mapHandler(controller.get());
        waitUntil(() -> handler.getMarkLayerHandler().use(3).size() == 2 // bridges
                && handler.getMarkLayerHandler().use(2).size() == 2 // distance marks
                && handler.getMarkLayerHandler().use(15).size() == 2); // fuel stations

        // zoomed out to 11, only the fuel stations stay
        for (int zoom = 17; zoom > 11; zoom--) {
            controller.get().findViewById(R.id.buttonZoomOut).performClick();
            frame(handler.getMap());
        }
        assertEquals(11, handler.getMap().getMapPosition().getZoomLevel());
        assertEquals(0, handler.getMarkLayerHandler().use(3).size());
        assertEquals(0, handler.getMarkLayerHandler().use(2).size());
        assertEquals(2, handler.getMarkLayerHandler().use(15).size());

        // switched off in the settings
        settings.setGasLayerEnabled(false);
        settings.save();
        controller.pause().resume();
        waitUntil(() -> handler.getMarkLayerHandler().use(15).size() == 0);
    }

    @Test
    public void fuelGaugeFollowsTheConsumption() throws Exception {
        Settings settings = Settings.getInstance();
        settings.setFuelCapacity(100);
        settings.setFuelLevel(17.5f);
        settings.setFuelSettings("0.00:1000.00"); // 1000 l/h at any speed: 2.78 l each 10 s
        settings.setFuelEngineEnabled(true);
        settings.save();
        MapScreen.placeFiles();
        VTMMapActivity activity = MapScreen.start().get();
        GaugeMeter gauge = activity.findViewById(R.id.fuelMeter);
        assertEquals(17, gauge.getValue(), 0);

        // the consumption starts with the third fix; low alert below 16.67 l, critical below 8.33 l
        for (int i = 0; i < 7; i++) fix(50.3300 + i * 0.0005, 7.6010, 5f);
        assertEquals(3, gauge.getValue(), 0); // 17.5 - 5 * 2.78 = 3.6 l
        List<String> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LowFuelDialog) {
                alerts.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            }
        }
        assertEquals(Arrays.asList(activity.getString(R.string.low_fuel_message),
                activity.getString(R.string.critical_fuel_message)), alerts);

        // refilled in the gauge's dialog
        gauge.performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.findViewById(R.id.refillButton).performClick();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, gauge.getValue(), 0);
        assertEquals(100f, Settings.getInstance().getFuelLevel(), 0);
        assertEquals(3, Settings.getInstance().getFuelAlertAvailable()); // both alerts armed again
    }

    @Test
    public void importsARouteOpenedFromAnotherApp() throws Exception {
        StubServer.start();
        MapScreen.placeFiles();
        ActivityController<VTMMapActivity> controller = MapScreen.start();
        // the launcher forwards a VIEW intent to the map as it does
        Intent view = Module.makeMapIntent(RuntimeEnvironment.getApplication());
        view.setAction(Intent.ACTION_VIEW);
        view.setData(Uri.parse("http://vessel-data.example/routes/kml/mosel.kml"));
        view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        controller.newIntent(view);

        ListView routes = controller.get().findViewById(R.id.listRoutes);
        waitUntil(() -> routes.getCount() == 2); // and the row that adds a route
        assertEquals("Mosel", ((VTMTrack) routes.getItemAtPosition(0)).getName());
    }

    @Test
    public void noGpsAsksToSwitchItOn() throws Exception {
        shadowOf(MapScreen.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(MapScreen.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MapScreen.placeFiles();
        VTMMapActivity activity = MapScreen.start().get();

        assertTrue(MapScreen.shows(activity.getString(R.string.error_gps_disabled)));
        assertEquals(activity.getString(R.string.label_north), text(activity, R.id.textNorth));
    }

    @Test
    public void boatOutsideTheMapStaysInPlanMode() throws Exception {
        MapScreen.placeFiles();
        VTMMapActivity activity = MapScreen.start().get();
        fix(50.5000, 7.6000, 3); // north of the map

        activity.findViewById(R.id.navigationMode).performClick(); // plan
        activity.findViewById(R.id.navigationMode).performClick(); // back to drive is refused
        assertEquals(activity.getString(R.string.boat_out_of_bounds), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.plan_mode_text_button), text(activity, R.id.navigationMode));
    }

    @Test
    public void mapFileThatFailsToLoad() throws Exception {
        MapScreen.placeFiles();
        assertTrue(new File(Settings.getInstance().getMapPath()).delete()); // e.g. its card was taken out
        VTMMapActivity activity = MapScreen.start().get();

        assertFalse(mapHandler(activity).isLoaded());
        // its OK ends the process (System.exit), so it stays unclicked
        assertTrue(MapScreen.shows(activity.getString(R.string.error_loading_map_file)));
        assertEquals("", Settings.getInstance().getMapPath());
    }
}
