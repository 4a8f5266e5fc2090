/*
 * Runs after the base onPreExecute has captured the fix and bearing. The worker queries the
 * objects around the fix and filters them. On the UI thread the unfiltered set becomes the list
 * that later update tasks refilter, and then the base class shows the filtered objects.
 */
package de.calvania.specialpro.RunnableAsyncTask;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.MapPointImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the objects around the boat from the database into MapActivity.mNearObjects and shows the
 * ones ahead. Clears mIsSearchingForNearObjects when done.
 */
public class LoadNearObjectsAsyncTask extends NearObjectsAsyncTask {

    private static final double SEARCH_RADIUS = 15000D;

    private List<Feature> rangeObjects;

    public LoadNearObjectsAsyncTask(MapActivity activity) {
        super(activity);
    }

    @Override
    protected List<Feature> doInBackground(Void... voids) {
        // With no fix, nothing is queried and null makes the base class show nothing. The search
        // flag is still cleared.
        if (location == null) return null;
        try {
            rangeObjects = VTMLocalDataSource.getInstance().loadObjectsByType(new MapPointImpl(location), SEARCH_RADIUS);
            return filter(rangeObjects);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Feature> nearObjects) {
        // rangeObjects is null when there was no fix or the query failed, so the previous list is
        // kept.
        if (rangeObjects != null) {
            // A new list, so a running update task keeps its own copy.
            activity.mNearObjects = new ArrayList<>(rangeObjects);
        }
        super.onPostExecute(nearObjects);
        // The flag is cleared after the list is updated, even on failure, so that another search
        // can start.
        activity.mIsSearchingForNearObjects = false;
    }
}
