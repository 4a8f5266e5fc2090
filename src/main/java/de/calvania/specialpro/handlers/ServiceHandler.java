/*
 * Starts the ads service as soon as it is created for an activity and stops it on destroy; resume
 * and pause do nothing.
 */
package de.calvania.specialpro.handlers;

import android.app.Activity;

import de.calvania.specialpro.utils.AdsService;

public class ServiceHandler implements ActivityHandler {

    private final Activity activity;

    private ServiceHandler(Activity activity) {
        this.activity = activity;
        AdsService.start(activity);
    }

    /**
     * Each call starts the service again for the given activity.
     */
    public static ServiceHandler create(Activity activity) {
        return new ServiceHandler(activity);
    }


    @Override
    public void onDestroy() {
        AdsService.stop(activity);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

}
