/*
 * onPreExecute captures the waterway on the UI thread, the worker looks up its limit, and
 * onPostExecute reports the limit and starts or stops the blink. The activity's mIsBlinking flag
 * carries the blink state between runs, so a run changes the animation only when that state flips.
 */
package de.calvania.specialpro.RunnableAsyncTask;

import android.os.AsyncTask;

import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.test.ThreadListener;
import de.calvania.specialpro.utils.Animator;

/**
 * Shows the speed limit of the current waterway (MapActivity.mWaterWay) and blinks the alert frame
 * while the boat is faster than it.
 */
public class SpeedAlertAsyncTask extends AsyncTask<Void, Void, Integer> {

    private final MapActivity activity;
    private ThreadListener threadListener;
    private Feature waterWay;

    public SpeedAlertAsyncTask(MapActivity activity) {
        this.activity = activity;
    }

    public void setThreadListener(ThreadListener threadListener) {
        this.threadListener = threadListener;
    }

    @Override
    protected void onPreExecute() {
        // Captured on the UI thread, so a later change to mWaterWay does not affect this run.
        waterWay = activity.mWaterWay;
    }

    /**
     * The limit in km/h; 0 when no waterway or no limit is known.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            return waterWay != null ? FeatureUtils.getWaterWayMaxSpeed(waterWay) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed lookup is treated as no limit, which means no blinking.
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer maxSpeed) {
        if (activity.isFinishing()) return;
        if (threadListener != null) {
            // A limit of 0 is shown as "--".
            threadListener.onAlertSpeedUpdated(maxSpeed > 0 ? String.valueOf(maxSpeed) : "--");
        }
        // mLastSpeed is in metres per second.
        float speed = activity.mLastSpeed * 3.6f;
        if (maxSpeed > 0 && speed > maxSpeed) {
            // Started once, not on every run.
            if (!activity.mIsBlinking) {
                if (activity.alertBlinking == null)
                    activity.alertBlinking = Animator.getBlinkingAnimation();
                activity.frameAlert.startAnimation(activity.alertBlinking);
                activity.mIsBlinking = true;
            }
        } else if (activity.mIsBlinking) {
            // Stops when the boat is back under the limit or no limit is known.
            activity.frameAlert.clearAnimation();
            activity.mIsBlinking = false;
        }
    }
}
