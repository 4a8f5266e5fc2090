/*
 * Shows information about a tapped route point: details of the linked map feature and the
 * distance, speed and estimated arrival time, measured from the route start or from the boat. One
 * shared instance is created lazily and registers itself with the boat for location updates, so
 * the ETA fields refresh while the dialog is open. Callers fill it through the static update
 * method and then call show, which opens it only if some field was filled. destroy unregisters the
 * listener and drops the instance.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.routes.InfoLinePoint;
import de.calvania.specialpro.models.routes.StartPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.preferences.Settings;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;

public final class RouteInfoDialog extends InfoDialog implements Boat.BoatLocationListener {

    /**
     * Shared dialog reused for every tap until destroy clears it.
     */
    private static RouteInfoDialog instance;

    /**
     * Set when feature details were found for the tapped point. Together with hasETA it decides
     * whether show opens the dialog.
     */
    private boolean hasInfo = false;
    /**
     * Set once distances and ETA were computed. Location updates refresh the dialog only while it
     * is true.
     */
    private boolean hasETA = false;
    /**
     * When true, the ETA is always computed from the route start with the configured average
     * speed, even when the boat position is known.
     */
    private boolean isAutoRoute;
    /**
     * Cached index of the track point closest to the boat. It is recomputed on every tap and on
     * every location change.
     */
    private int index;

    private Boat boat;
    /**
     * Track point that the distances are measured to.
     */
    private GeoPoint tappedTrackPoint;
    private VTMTrack track;

    /**
     * Configured average speed as text, read once when the singleton is built, so a later settings
     * change applies only after destroy.
     */
    private final String avgSpeed;

    private RouteInfoDialog(Context context, int titleResId) {
        super(context, titleResId);

        this.avgSpeed = context.getResources().getStringArray(R.array.standard_speed_values)[Settings.getInstance().getAutoRouteAvgSpeedIndex()];
    }

    @Override
    protected void buildLabels(LinearLayout linearLayout) {
        //FEATURES
        addLabel(linearLayout, R.string.lbl_name);
        addLabel(linearLayout, R.string.lbl_type);
        addLabel(linearLayout, R.string.lbl_height);
        addLabel(linearLayout, R.string.lbl_bridge_opening);
        addLabel(linearLayout, R.string.label_maxwidth);
        addLabel(linearLayout, R.string.label_maxlength);
        addLabel(linearLayout, R.string.label_maxdraft);
        addLabel(linearLayout, R.string.lbl_vhf);
        addLabel(linearLayout, R.string.lbl_opening_hours);
        addLabel(linearLayout, R.string.lbl_passage_time);
        addLabel(linearLayout, R.string.lbl_phone);

        //TRACK
        addLabel(linearLayout, R.string.lbl_distance_from_start);
        addLabel(linearLayout, R.string.lbl_distance_from_location);
        addLabel(linearLayout, R.string.lbl_avg_speed);
        addLabel(linearLayout, R.string.lbl_eta);
        addLabel(linearLayout, R.string.lbl_eta_note);
    }

    @Override
    protected void onInitLabel(View view) {
        // Every label starts hidden.
        view.setVisibility(View.GONE);
    }

    @Override
    protected void onDisplayLabel(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onHideLabel(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the dialog on first use and registers it with the boat only then. Later calls reuse
     * it and ignore the new initializer.
     */
    private static RouteInfoDialog getInstance(MapInterface initializer) {
        if (instance == null) {
            instance = new RouteInfoDialog(initializer.getContext(), R.string.day_point_info_title);
            instance.boat = initializer.getBoat();
            instance.boat.addLocationListener(instance);
        }

        return instance;
    }

    public static AlertDialog update(MapInterface initializer, VTMTrack track, MarkerInterface marker, boolean isAuto) {
        RouteInfoDialog dialog = getInstance(initializer);
        // Clearing first resets every field and both flags, so nothing from a previous tap
        // survives.
        dialog.clearFields();

        GeoPoint point = marker.getPoint();
        VTMLinePoint trackPoint = null;
        InfoLinePoint infoPoint = null;

        // A marker may carry an info point that references its track point, or a plain track point
        // whose info point is looked up on the track. Any other point leaves both null.
        if (point instanceof InfoLinePoint) {
            infoPoint = (InfoLinePoint) point;
            trackPoint = infoPoint.getReference();
        } else if (point instanceof VTMLinePoint) {
            trackPoint = (VTMLinePoint) point;
            infoPoint = track.getInfoPointOf(trackPoint);
        }

        dialog.updatePoint(track, trackPoint, isAuto);

        if (infoPoint != null) {
            dialog.updateRef(infoPoint);
        }

        // The start point and markers without a track point get no distance or ETA, and hasETA
        // stays false, so location updates skip them.
        if (trackPoint != null && !(trackPoint instanceof StartPoint)) {
            dialog.update();
            dialog.hasETA = true;
        }

        return dialog;
    }

    private void updateRef(InfoLinePoint infoLinePoint) {
        // Feature fields are filled only when the info point has a node and the database finds a
        // feature for it. Otherwise hasInfo stays false.
        if (infoLinePoint.getNode() != null) {
            Feature feature = VTMLocalDataSource.getInstance().loadFeatureByNode(infoLinePoint.getNode());

            if (feature != null) {
                Log.i("Info", feature.toString());
                hasInfo = true;

                putField(R.string.lbl_name, feature.getDisplayName());
                putField(R.string.lbl_type, FeatureUtils.getDisplayType(getContext(), feature));
                putField(R.string.lbl_height, FeatureUtils.getBridgeHeightWithUnit(feature));
                putField(R.string.lbl_phone, FeatureUtils.getPhone(feature));
                // Movable bridges show the yes string and all others show no.
                putField(R.string.lbl_bridge_opening, FeatureUtils.isBridgeMovable(feature) ? R.string.yes : R.string.no);
                putField(R.string.label_maxwidth, FeatureUtils.getBridgeWidthWithUnit(feature));
                putField(R.string.label_maxlength, FeatureUtils.getLockLengthWithUnit(feature));
                putField(R.string.label_maxdraft, FeatureUtils.getDraftWithUnit(feature));
                putField(R.string.lbl_vhf, FeatureUtils.getLockVHF(feature));
                putField(R.string.lbl_opening_hours, FeatureUtils.getOpeningHours(feature));
                putField(R.string.lbl_passage_time, FeatureUtils.getLockPassageTime(feature));
            }
        }
    }

    private void update() {
        // With no boat the index is -1, which forces the estimate from the route start.
        index = boat != null ? track.closestPointIndex(boat.getPosition()) : -1;

        if (index == -1 || isAutoRoute) {
            changeAbsolute();
        } else {
            changeRelative(index);
        }
    }

    private void updatePoint(VTMTrack trackLayer, VTMLinePoint trackPoint, boolean isAuto) {
        this.track = trackLayer;
        this.tappedTrackPoint = trackPoint;
        this.isAutoRoute = isAuto;
    }

    private void changeAbsolute() {
        // Measured along the track from its start. For example, 25 at an average of 10 gives 150
        // minutes, shown as 2 h 30 min; the minutes are truncated, not rounded.
        double distance = track.distanceUntil(tappedTrackPoint);
        double avg = Double.valueOf(this.avgSpeed);

        putField(R.string.lbl_distance_from_start, getContext().getString(R.string.formatted_distance, distance));
        putField(R.string.lbl_avg_speed, getContext().getString(R.string.formatted_speed, avg));

        // A zero average would divide by zero, so in that case the time shows as empty and the
        // note is cleared.
        if (avg > 0) {
            int etaMinutes = (int) (distance * 60 / avg);
            int h = etaMinutes / 60;
            int m = (etaMinutes % 60);

            putField(R.string.lbl_eta, getContext().getString(R.string.formatted_time, h, m));
            // The not-navigating note marks this time as based on the configured average rather
            // than the boat's own speed.
            putField(R.string.lbl_eta_note, getContext().getString(R.string.not_navigating_message));
        } else {
            putField(R.string.lbl_eta, getContext().getString(R.string.formatted_empty_time));
            putField(R.string.lbl_eta_note, null);
        }
    }

    @Override
    public void clearFields() {
        // Also resets both flags, so show and location updates reflect only the next fill.
        super.clearFields();
        hasInfo = false;
        hasETA = false;
    }

    private void changeRelative(int index) {
        double distanceUntilTappedPoint = track.distanceUntil(tappedTrackPoint);
        // Remaining distance runs from the boat position along the track, starting at the closest
        // point index, to the tapped point. Zero or less means the boat has already passed it.
        double distanceToTappedPoint = track.remainingDistance(boat.getPosition(), index, distanceUntilTappedPoint, tappedTrackPoint);
        // Boat.getSpeed() is already in kilometres per hour.
        double speed = boat.getSpeed();

        // Below 1 km/h the boat counts as not moving, so the configured average speed is used
        // instead and the not-navigating note is shown.
        if (speed < 1D) {
            speed = Double.valueOf(this.avgSpeed);
            putField(R.string.lbl_eta_note, getContext().getString(R.string.not_navigating_message));
        } else {
            putField(R.string.lbl_eta_note, null);
        }

        if (distanceToTappedPoint > 0) {
            putField(R.string.lbl_distance_from_location, getContext().getString(R.string.formatted_distance, distanceToTappedPoint));
        } else {
            putField(R.string.lbl_distance_from_location, getContext().getString(R.string.left_behind));
        }

        putField(R.string.lbl_avg_speed, getContext().getString(R.string.formatted_speed, speed));

        // For example, 12 left at a speed of 8 gives 90 minutes, shown as 1 h 30 min. A point
        // already passed shows an empty time and no note.
        if (speed > 0 && distanceToTappedPoint > 0) {
            int etaMinutes = (int) (distanceToTappedPoint * 60 / speed);
            int h = etaMinutes / 60;
            int m = (etaMinutes % 60);

            putField(R.string.lbl_eta, getContext().getString(R.string.formatted_time, h, m));
        } else {
            putField(R.string.lbl_eta, getContext().getString(R.string.formatted_empty_time));
            putField(R.string.lbl_eta_note, null);
        }
    }

    public static void destroy() {
        if (instance != null) {
            // Unregistering before dropping the reference stops the boat from calling a discarded
            // dialog. The next update builds a fresh instance.
            instance.boat.removeLocationListener(instance);
            instance.dismiss();
            instance = null;
        }
    }

    @Override
    public void onLocationChanged(Boat boat) {
        // Recomputes only while the dialog is visible and only for points that have ETA fields.
        if (isShowing() && hasETA)
            this.update();
    }

    @Override
    public void show() {
        // If neither feature details nor ETA were filled, a short toast appears instead of an
        // empty dialog.
        if (hasInfo || hasETA) {
            super.show();
        } else {
            Toast.makeText(getContext(), R.string.no_info_available, Toast.LENGTH_SHORT).show();
        }
    }

}
