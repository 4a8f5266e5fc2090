/*
 * Records the boat's path as a track: while recording it listens to boat location updates and
 * appends a point whenever the boat is more than a configured distance from the last recorded
 * point, painting it live. finish keeps tracks with more than one point by saving them, optionally
 * exporting them and refreshing the routes list, then starts a fresh track. A lazily created
 * static instance holds the state, and static helpers keep the record button's animation in step
 * with it.
 */
package de.calvania.specialpro.modules;

import android.app.Activity;
import android.widget.ImageButton;

import de.calvania.specialpro.R;
import de.calvania.specialpro.dialogs.SimpleAlertDialog;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Animator;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.MathUtils;

import org.oscim.core.GeoPoint;

public class RouteModule implements Boat.BoatLocationListener {

    private static final Logger log = Logger.getLogger(RouteModule.class);
    private static RouteModule instance = null;

    /**
     * Minimum spacing between recorded points, read from the settings at construction and again by
     * update().
     */
    private int distanceToRecordInMeters;
    private MapInterface mapInterface;
    /**
     * The track being recorded; finish() hands it to the routes adapter and replaces it with a new
     * one.
     */
    private VTMTrack track = new VTMTrack(false);

    private boolean recording = false;

    private RouteModule() {
        updateParameters();
    }

    public static boolean isActive() {
        return de.calvania.specialpro.utils.Module.ROUTE.isAvailable();
    }

    /**
     * Synchronized so two callers cannot create two instances.
     */
    public synchronized static RouteModule getInstance() {
        if (instance == null)
            instance = new RouteModule();
        return instance;
    }

    /**
     * Creates the instance if none exists yet.
     */
    public static VTMTrack getTrack() {
        return getInstance().track;
    }

    /**
     * Unlike getTrack, this never creates the instance.
     */
    public static boolean isRecording() {
        return instance != null && instance.recording;
    }

    public static void startRecording(final MapInterface mapInterface, final String trackName) {

        // Other tracks are hidden before the recording is painted.
        mapInterface.getRoutesAdapter().hideAllTracks();
        getInstance().start(mapInterface, trackName);

        correctRecordingAnimation(mapInterface.getActivity());
    }

    public static void finishRecording(final MapInterface mapInterface) {
        getInstance().finish(mapInterface);

        correctRecordingAnimation(mapInterface.getActivity());
    }

    /**
     * Starts the blinking only when the button is not animating yet, and clears it only when it
     * is, so repeated calls do not restart the animation.
     */
    public static void correctRecordingAnimation(final Activity activity) {
        final ImageButton showRecButton = (ImageButton) activity.findViewById(R.id.buttonRecord);

        if (instance != null && instance.recording) {
            if (showRecButton.getAnimation() == null) {
                showRecButton.setImageResource(R.mipmap.recording_track);
                showRecButton.startAnimation(Animator.getBlinkingAnimation());
            }
        } else {
            if (showRecButton.getAnimation() != null) {
                showRecButton.setImageResource(R.mipmap.stop_record_track);
                showRecButton.clearAnimation();
            }
        }
    }

    /**
     * Picks up a changed distance setting; does nothing before the instance exists.
     */
    public static void update() {
        if (instance != null)
            instance.updateParameters();
    }

    private void updateParameters() {
        this.distanceToRecordInMeters =
                Settings.getInstance().getDistanceToRecordInMeters();
    }

    private void start(final MapInterface mapInterface, final String trackName) {
        log.info("Starting route recording... status is %s", recording);
        this.recording = true;
        this.mapInterface = mapInterface;
        this.track.setName(trackName);

        // From here on each boat location update reaches onLocationChanged until finish() removes
        // the listener.
        mapInterface.getBoat().addLocationListener(this);
        RoutePainter.from(mapInterface).paint(track);
    }

    private void finish(final MapInterface mapInterface) {
        log.info("Finishing route recording... status is %s", recording);

        this.recording = false;
        mapInterface.getBoat().removeLocationListener(this);

        // More than one point is required; a track with a single point gets the "no point
        // recorded" dialog and is discarded unsaved.
        if (track.getTrackPoints().size() > 1) {
            track.calculateDistance();
            track.save();
            mapInterface.getRoutesAdapter().refresh();

            if (Settings.getInstance().getTrackExporting())
                track.exportToSD();
            new SimpleAlertDialog(mapInterface.getContext(),
                    R.string.track_writen_in_track_list, R.string.You_can_load_track_anytime).show();
        } else {
            new SimpleAlertDialog(mapInterface.getContext(),
                    R.string.track_recorder, R.string.there_is_no_any_point_recoded).show();
        }
        // The live painting is cleared and the finished track is handed to the routes adapter
        // before being replaced.
        RoutePainter.from(mapInterface).clear(track);
        mapInterface.getRoutesAdapter().show(track);
        this.track = new VTMTrack(false);
    }

    @Override
    public void onLocationChanged(final Boat boat) {
        final GeoPoint point = boat.getPosition();
        // Updates without a position are skipped.
        if (point == null)
            return;

        try {
            // The first point is always taken; after that only strictly greater distances count,
            // so with a setting of 10 a point 10 m away is skipped and one 10.5 m away is
            // recorded.
            if (!track.hasPoints()
                    || MathUtils.distanceInMeters(track.getLastPoint(), MapPointImpl.of(point)) > distanceToRecordInMeters) {

                track.addPoint(new VTMLinePoint(point));
                RoutePainter.from(mapInterface).addPoint(track, point);
                log.debug("Point added on %s", point);
            }
        } catch (Throwable t) {
            // Errors are logged and the listener stays registered, so recording continues with the
            // next update.
            log.error(t, "Error adding point on %s", point);
        }
    }

}
