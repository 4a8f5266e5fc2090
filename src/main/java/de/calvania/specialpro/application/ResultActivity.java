/*
 * Lets code start activities for a result and subscribe to their outcomes through the host;
 * BaseActivity implements it.
 */
package de.calvania.specialpro.application;

import android.content.Intent;

public interface ResultActivity {
    void startForResult(Intent intent, int requestCode);
    void addActivityResultListener(BaseActivity.ActivityResultListener activityResultListener);
    void removeActivityResultListener(BaseActivity.ActivityResultListener activityResultListener);
}
