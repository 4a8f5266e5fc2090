/*
 * Queries nothing: the copy taken in onPreExecute is filtered in the background, and the base
 * class shows the result. Unlike the load task, it leaves mNearObjects and
 * mIsSearchingForNearObjects alone.
 */
package de.calvania.specialpro.RunnableAsyncTask;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.models.features.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the objects already loaded in MapActivity.mNearObjects again for the current location
 * and heading, and shows the ones ahead.
 */
public class UpdateNearObjectsAsyncTask extends NearObjectsAsyncTask {

    private List<Feature> rangeObjects;

    public UpdateNearObjectsAsyncTask(MapActivity activity) {
        super(activity);
    }

    @Override
    protected void onPreExecute() {
        // The base step runs first so that location and bearing are set before filtering.
        super.onPreExecute();
        // Copied on the UI thread, where the load task replaces the list.
        rangeObjects = activity.mNearObjects != null ? new ArrayList<>(activity.mNearObjects) : new ArrayList<Feature>();
    }

    @Override
    protected List<Feature> doInBackground(Void... voids) {
        // With no fix, null makes the base class leave the list unchanged.
        if (location == null) return null;
        return filter(rangeObjects);
    }
}
