/*
 * Keeps the map bar's waterway info text and speed limit current. Each update() starts an
 * asynchronous task: its doInBackground finds the nearest waterway from cached way points and
 * computes the speed limit and info text, and its onPostExecute writes these to the views.
 * update() itself starts or stops a blinking alert by comparing the boat's speed with the last
 * known limit. The fields written in the background are read by onPostExecute and by getWaterWay
 * for WaterWayInfoClick.
 */
package de.calvania.specialpro.handlers;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.WayPoint;
import de.calvania.specialpro.utils.Animator;
import de.calvania.specialpro.utils.MathUtils;
import de.calvania.specialpro.utils.ObjectsManager;

import java.util.List;
import java.util.Locale;

public class WaterWayInfoHandler implements AsynchronousTask.UICallBack, WaterWayInfoClick.WaterWayInfoCallback {

    /**
     * Way points and distance marks are reloaded after the boat moves more than 10 km from the
     * last load point. Loading within a 15 km radius keeps at least 5 km of data around the boat
     * in between.
     */
    private final static double UPDATE_DISTANCE = 10000D;
    private final static double SEARCH_RADIUS = 15000D;

    private final TextView waterWayInfoView;
    private final TextView waterWayMaxSpeed;
    private final FrameLayout speedAlertFrame;
    private final Boat boat;
    private final AsynchronousTask updateTask;
    private float maxSpeed;
    /**
     * Stops the blinking animation from being restarted on every update while the limit stays
     * exceeded.
     */
    private boolean alertEnabled = false;
    private MapPoint lastUpdateLocation;
    private String oldWaterWayInfo;
    private String waterWayInfo;
    private Feature waterWay;
    private List<WayPoint> nearWayPoints;
    private List<DistanceMark> nearWayDistances;

    public WaterWayInfoHandler(Activity activity, Boat boat) {
        this.waterWayInfoView = (TextView) activity.findViewById(R.id.textWaterWayInfo);
        this.waterWayMaxSpeed = (TextView) activity.findViewById(R.id.textAlert);
        this.speedAlertFrame = (FrameLayout) activity.findViewById(R.id.frameAlert);
        this.boat = boat;
        this.updateTask = new AsynchronousTask(this);
    }

    public void update() {
        updateTask.start();

        // A limit of 0 means none is known. With a limit of 12, a speed of 13 starts the blinking,
        // and a later speed of 12 or less stops it.
        if (maxSpeed > 0 && boat.getSpeed() > maxSpeed && !alertEnabled) {
            // Turn on speed alert animation
            alertEnabled = true;
            speedAlertFrame.startAnimation(Animator.getBlinkingAnimation());

        } else if ((maxSpeed == 0 || boat.getSpeed() <= maxSpeed) && alertEnabled) {
            // Turn off speed alert animation
            alertEnabled = false;
            speedAlertFrame.clearAnimation();
        }

    }

    @Override
    public void onPostExecute() {
        if (oldWaterWayInfo != null || waterWayInfo != null) {
            // Text is only set when the info has changed, and a change to null clears the view.
            if (oldWaterWayInfo == null || !this.oldWaterWayInfo.equals(waterWayInfo)) {
                this.oldWaterWayInfo = waterWayInfo;
                waterWayInfoView.setText(waterWayInfo);
                Log.i("WaterWayInfo", "waterway Info changed to: " + waterWayInfo + ". " + waterWay);

            }
        }

        if (maxSpeed == 0) {
            waterWayMaxSpeed.setText("--");
        } else {
            // Locale.ROOT keeps the digits independent of the user's locale; 12.6 is shown as 13.
            waterWayMaxSpeed.setText(String.format(Locale.ROOT, "%.0f", maxSpeed));
        }

    }

    @Override
    public void doInBackground() {
        MapPoint geoPoint = MapPointImpl.of(boat.getPosition());
        if (lastUpdateLocation == null || MathUtils.distanceInMeters(lastUpdateLocation, geoPoint) > UPDATE_DISTANCE) {
            lastUpdateLocation = geoPoint;

            VTMLocalDataSource dataSource = VTMLocalDataSource.getInstance();
            nearWayPoints = dataSource.loadWayPoints(geoPoint, SEARCH_RADIUS);
            nearWayDistances = dataSource.loadDistanceMarks(geoPoint, SEARCH_RADIUS);
        }

        // The nearest-waterway lookup runs on every update against the cached way points.
        this.waterWay = ObjectsManager.getNearWaterWay(geoPoint, nearWayPoints);

        if (waterWay != null) {
            this.maxSpeed = FeatureUtils.getWaterWayMaxSpeed(waterWay);
            this.waterWayInfo = ObjectsManager.getWaterWayInfoName(geoPoint, waterWay, nearWayDistances);
        } else {
            // With no waterway nearby, the limit is cleared, but waterWayInfo keeps its previous
            // text.
            this.maxSpeed = 0;
        }
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate() {

    }

    @Override
    public Feature getWaterWay() {
        return this.waterWay;
    }

}
