/*
 * Drives the map bar. It holds the speed, bearing, coordinate and compass views, and feeds each
 * boat update into them, into the fuel gauge handler and into a waterway info handler. It also
 * toggles the near-objects and routes panels. The activity must pass boat updates to
 * updateFromLocation, forward resume and pause so fuel tracking follows the lifecycle, and call
 * onLocaleUpdate after a language change so the static texts reload.
 */
package de.calvania.specialpro.handlers;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.components.GaugeMeter;
import de.calvania.specialpro.dialogs.PopupMenuDialog;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.modules.RouteModule;
import de.calvania.specialpro.utils.fuel.FuelHandler;

public class ViewHandler implements View.OnClickListener {

    private final TextView speedView;
    private final TextView bearingView;
    private final TextView latitudeView;
    private final TextView longitudeView;
    private final ImageView compassView;
    private final Activity activity;
    private WaterWayInfoHandler waterWayInfoHandler = null;
    private FuelHandler fuelHandler = null;
    private final GaugeMeter fuelGauge;

    /**
     * Every view is looked up once here, so the activity's layout must already be set and must
     * contain all these ids.
     */
    public ViewHandler(Activity activity) {
        this.activity = activity;
        this.speedView = (TextView) activity.findViewById(R.id.textSpeed);
        this.bearingView = (TextView) activity.findViewById(R.id.textBearing);
        this.latitudeView = (TextView) activity.findViewById(R.id.textNorth);
        this.longitudeView = (TextView) activity.findViewById(R.id.textEast);
        this.compassView = (ImageView) activity.findViewById(R.id.imageBearing);
        this.fuelGauge = (GaugeMeter) activity.findViewById(R.id.fuelMeter);

        // This handler is the click listener for the settings image and for all four show/hide
        // buttons, which onClick dispatches.
        activity.findViewById(R.id.imageSettings).setOnClickListener(this);
        activity.findViewById(R.id.buttonHideNearObjects).setOnClickListener(this);
        activity.findViewById(R.id.buttonShowNearObjects).setOnClickListener(this);
        activity.findViewById(R.id.buttonShowRoutes).setOnClickListener(this);
        activity.findViewById(R.id.buttonHideRoutes).setOnClickListener(this);

        fuelHandler = new FuelHandler(fuelGauge);

        RouteModule.correctRecordingAnimation(activity);
    }

    //----------------------------Map Bar----------------------------------------------------
    public void updateFromLocation(Boat boat) {
        //Set geography values
        speedView.setText(activity.getString(R.string.formatted_speed, boat.getSpeed()));
        // The bearing text and the compass rotation below both come from boat.getRotation().
        bearingView.setText(activity.getString(R.string.formatted_bearing, boat.getRotation()));

        //Set the compass rotation to the rotation of the heading
        compassView.setRotation(boat.getRotation());

        //Handle the fuel consumption
        fuelHandler.onLocationChanged(boat.getLocation());

        // The fuel handler has already received this location even if it is null. The coordinate
        // texts are only updated for a non-null location; otherwise they keep their last values.
        final Location loc = boat.getLocation();
        if (loc != null) {
            latitudeView.setText(boat.getLatitudeText(activity, loc));
            longitudeView.setText(boat.getLongitudeText(activity, loc));
        }

        // The waterway Info handler
        if (waterWayInfoHandler == null) {
            // Created lazily on the first update because it needs the boat, which only arrives
            // with this call. Later updates reuse it, and each one triggers its background lookup.
            waterWayInfoHandler = new WaterWayInfoHandler(activity, boat);
        }
        waterWayInfoHandler.update();
    }

    @Override
    public void onClick(View view) {
        // Each show/hide pair swaps which of its two buttons is visible. The hidden button becomes
        // GONE, while a hidden panel becomes INVISIBLE and so keeps its layout space.
        switch (view.getId()) {
            case R.id.buttonHideNearObjects:
                activity.findViewById(R.id.buttonHideNearObjects).setVisibility(View.GONE);
                activity.findViewById(R.id.buttonShowNearObjects).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.viewNearObjects).setVisibility(View.INVISIBLE);
                break;
            case R.id.buttonHideRoutes:
                activity.findViewById(R.id.buttonHideRoutes).setVisibility(View.GONE);
                activity.findViewById(R.id.buttonShowRoutes).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.viewRoutes).setVisibility(View.INVISIBLE);
                break;
            case R.id.buttonShowNearObjects:
                activity.findViewById(R.id.buttonShowNearObjects).setVisibility(View.GONE);
                activity.findViewById(R.id.buttonHideNearObjects).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.viewNearObjects).setVisibility(View.VISIBLE);
                break;
            case R.id.buttonShowRoutes:
                activity.findViewById(R.id.buttonShowRoutes).setVisibility(View.GONE);
                activity.findViewById(R.id.buttonHideRoutes).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.viewRoutes).setVisibility(View.VISIBLE);
                break;
            case R.id.imageSettings:
                // A new popup menu dialog is opened on each tap.
                new PopupMenuDialog(activity).show();
                break;
        }
    }

    /**
     * Resets texts to their resource strings so they follow a changed locale. The speed and
     * coordinate views show their label strings until the next updateFromLocation.
     */
    public void onLocaleUpdate() {
        speedView.setText(R.string.text_current_speed);
        ((TextView) activity.findViewById(R.id.labelSpeed)).setText(R.string.label_current_speed);
        latitudeView.setText(R.string.label_north);
        longitudeView.setText(R.string.label_east);
        ((TextView) activity.findViewById(R.id.contributors)).setText(R.string.openstreetmaps_contributors);
        ((TextView) activity.findViewById(R.id.textNoObjectsFound)).setText(R.string.text_no_objects_found);
        ((TextView) activity.findViewById(R.id.textNoRoutes)).setText(R.string.no_routes);
    }

    /**
     * Forwards to the fuel handler. The activity must call these itself, since ViewHandler is not
     * an ActivityHandler.
     */
    public void onResume() {
        fuelHandler.onResume();
    }

    public void onPause() {
        fuelHandler.onPause();
    }

}
