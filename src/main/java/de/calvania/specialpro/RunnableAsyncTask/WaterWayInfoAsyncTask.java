/*
 * Looks up, off the UI thread, the waterway nearest the last known boat position, together with
 * the text that names it with its nearest distance mark. onPreExecute takes the location on the UI
 * thread. doInBackground loads way points and distance marks within SEARCH_RADIUS of that point
 * and asks ObjectsManager for the waterway and its text. onPostExecute writes the result back into
 * the activity's fields. The listener must be set with setThreadListener before execute to receive
 * the text.
 */
package de.calvania.specialpro.RunnableAsyncTask;

import android.location.Location;
import android.os.AsyncTask;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.WayPoint;
import de.calvania.specialpro.test.ThreadListener;
import de.calvania.specialpro.utils.ObjectsManager;

import java.util.List;

/**
 * Finds the waterway nearest to the boat and its nearest distance mark, stores the waterway in
 * MapActivity.mWaterWay and reports "name / KM n". Clears mIsSearchingForWaterWayInfo when done.
 */
public class WaterWayInfoAsyncTask extends AsyncTask<Void, Void, String> {

    private static final double SEARCH_RADIUS = 15000D;

    private final MapActivity activity;
    private ThreadListener threadListener;
    private Location location;
    private Feature waterWay;

    public WaterWayInfoAsyncTask(MapActivity activity) {
        this.activity = activity;
    }

    public void setThreadListener(ThreadListener threadListener) {
        this.threadListener = threadListener;
    }

    @Override
    protected void onPreExecute() {
        // Read here, on the UI thread, so the background work uses one snapshot of the location
        // even if the activity changes mLastLocation meanwhile.
        location = activity.mLastLocation;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // With no fix yet, null reaches onPostExecute, which then clears mWaterWay and reports
        // nothing.
        if (location == null) return null;
        try {
            MapPointImpl point = new MapPointImpl(location);
            VTMLocalDataSource dataSource = VTMLocalDataSource.getInstance();
            List<WayPoint> wayPoints = dataSource.loadWayPoints(point, SEARCH_RADIUS);
            List<DistanceMark> distanceMarks = dataSource.loadDistanceMarks(point, SEARCH_RADIUS);
            // Written here in the background and read in onPostExecute, which AsyncTask runs only
            // after doInBackground has returned.
            waterWay = ObjectsManager.getNearWaterWay(point, wayPoints);
            if (waterWay != null) {
                return ObjectsManager.getWaterWayInfoName(point, waterWay, distanceMarks);
            }
        } catch (Exception e) {
            // Any failure of the lookup ends as a null result, as if no waterway were found.
            // waterWay keeps whatever was assigned before the failure.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String info) {
        // Set even when null, so a failed or empty search clears the activity's previous waterway.
        activity.mWaterWay = waterWay;
        // Without a waterway the last name stays on screen.
        if (info != null && threadListener != null && !activity.isFinishing()) {
            threadListener.onWaterWayInfoChanged(info);
        }
        // Cleared after the results are stored, whether or not a waterway was found.
        activity.mIsSearchingForWaterWayInfo = false;
    }
}
