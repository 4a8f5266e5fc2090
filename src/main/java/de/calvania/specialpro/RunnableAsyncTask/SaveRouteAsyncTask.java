/*
 * The context, track and callback are fixed at construction. save runs on the worker thread, and
 * its success decides on the UI thread whether the callback runs.
 */
package de.calvania.specialpro.RunnableAsyncTask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import de.calvania.specialpro.models.routes.BaseTrack;

/**
 * Saves a track to the database in the background, then runs onSaved on the UI thread. onSaved
 * does not run when saving failed or the screen is finishing.
 */
public class SaveRouteAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final BaseTrack track;
    private final Runnable onSaved;

    public SaveRouteAsyncTask(Context context, BaseTrack track, Runnable onSaved) {
        this.context = context;
        this.track = track;
        this.onSaved = onSaved;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Any exception from save counts as a failure.
            track.save();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (!saved) return;
        // Only an Activity can be finishing; other contexts always pass this check.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        // The callback is optional.
        if (onSaved != null) onSaved.run();
    }
}
