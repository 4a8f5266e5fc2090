/*
 * onPreExecute runs on the UI thread and captures the last fix and a bearing for the whole run.
 * The subclasses' doInBackground calls filter with them, and onPostExecute shows the result in the
 * activity's list and checks bridge heights. Each task reads activity fields only on the UI thread
 * steps, except for location and bearing, which it captured itself.
 */
package de.calvania.specialpro.RunnableAsyncTask;

import android.location.Location;
import android.os.AsyncTask;
import android.widget.ListAdapter;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.adapters.NearObjectsAdapter;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.ObjectsManager;

import java.util.List;

/**
 * Common part of the near objects tasks: picks the objects ahead of the boat, shows them in
 * MapActivity's list and warns once per bridge that is lower than the boat.
 */
abstract class NearObjectsAsyncTask extends AsyncTask<Void, Void, List<Feature>> {

    protected final MapActivity activity;
    /**
     * This is captured on the UI thread and then read by doInBackground and onPostExecute.
     */
    protected Location location;
    /**
     * Stays 0 when the fix has no bearing and there is no previous load location.
     */
    private float bearing;

    NearObjectsAsyncTask(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        location = activity.mLastLocation;
        if (location == null) return;
        // Without a bearing in the fix, the direction from the last load point is used.
        Location previous = activity.lastLoadNearObjectsLocation;
        if (location.hasBearing()) {
            bearing = location.getBearing();
        } else if (previous != null) {
            // The direction runs from the last load point to the current fix, which is the way
            // travelled since then.
            bearing = previous.bearingTo(location);
        }
    }

    /**
     * Objects of the enabled types that the boat is headed to, nearest first.
     */
    protected List<Feature> filter(List<Feature> features) {
        return ObjectsManager.updateNearObjects(features, new MapPointImpl(location), bearing);
    }

    @Override
    protected void onPostExecute(List<Feature> nearObjects) {
        // A null result, which means no fix or a failed query, leaves the list as it was.
        if (nearObjects == null || activity.isFinishing()) return;
        NearObjectsAdapter adapter;
        ListAdapter current = activity.listNearObjects.getAdapter();
        // An existing NearObjectsAdapter is reused, so only its items change.
        if (current instanceof NearObjectsAdapter) {
            adapter = (NearObjectsAdapter) current;
        } else {
            // No boat: the tasks pick the objects, the adapter only shows them.
            adapter = new NearObjectsAdapter(activity, null);
            activity.listNearObjects.setAdapter(adapter);
        }
        adapter.setItems(nearObjects, location);
        checkBridgeHeights(nearObjects);
    }

    private void checkBridgeHeights(List<Feature> nearObjects) {
        // Nothing is checked while height alerts are off or an alert is already showing.
        if (!activity.heightAlert || activity.mIsShowingAlert) return;
        // The boat height is stored in centimetres; -1 (not set) never warns.
        double boatHeight = Settings.getInstance().getBoatHeight() / 100.0;
        for (Feature feature : nearObjects) {
            if (feature.getType() != FeatureType.BRIDGE) continue;
            double height = FeatureUtils.getBridgeHeight(feature);
            // A height under 0.01 is treated as unknown. With a boat height of 350, which is 3.5
            // m, a 3.2 m bridge warns and a 4.0 m bridge does not.
            if (height < 0.01 || boatHeight <= height) continue;
            // Each bridge warns only once.
            if (activity.showingAlertNodes.add(feature.getNode())) {
                activity.mIsShowingAlert = true;
                activity.postNotification();
                return;
            }
        }
    }
}
