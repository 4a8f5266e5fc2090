/*
 * Runs a repeating license check on a java.util.Timer and keeps one shared static instance. from()
 * loads the License for an activity that is also the licensing listener, then returns the shared
 * instance. start() schedules run() at once and then every three minutes, and each run builds and
 * executes a fresh LicenseChecker. disable() cancels both the task and the timer and clears the
 * instance, so a later from() builds a new one.
 */
package de.calvania.specialpro.handlers;

import android.app.Activity;

import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.license.License;
import de.calvania.specialpro.utils.license.LicenseChecker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class LicenseHandler extends TimerTask {

    private final License license;
    private final LicenseChecker.OnLicensingListener listener;
    private final LicenseChecker.LicenseAction action;
    private final String targetDevice;
    private final Timer timer;
    private LicenseChecker licenseChecker;
    private static LicenseHandler instance;

    private LicenseHandler(License license, LicenseChecker.OnLicensingListener listener, LicenseChecker.LicenseAction action, String targetDevice) {
        this.license = license;
        this.listener = listener;
        this.action = action;
        this.targetDevice = targetDevice;
        timer = new Timer();
    }


    public static <T extends Activity & LicenseChecker.OnLicensingListener> LicenseHandler from(T activity, LicenseChecker.LicenseAction action) {
        License license = License.getInstance(activity);
        license.load();
        return create(license, action, activity);
    }


    private static LicenseHandler create(License license, LicenseChecker.LicenseAction action, LicenseChecker.OnLicensingListener listener) {
        return create(license, action, listener, "");
    }

    /**
     * Once an instance exists, later calls return it unchanged and ignore the license, action,
     * listener and device passed in.
     */
    private static LicenseHandler create(License license, LicenseChecker.LicenseAction action, LicenseChecker.OnLicensingListener listener, String targetDevice) {
        if (instance == null) {
            instance = new LicenseHandler(license, listener, action, targetDevice);
        }
        return instance;
    }

    public static void disable() {
        if (instance != null) {
            instance.cancel();
            instance.timer.cancel();
            instance = null;
        }
    }

    @Override
    public void run() { // Run License Check in 3 minute intervals
        // A new checker is built on each tick, so every run executes its own independent check.
        licenseChecker = new LicenseChecker(license, listener, action, targetDevice);
        licenseChecker.execute();
    }

    public void start() {
        // When Module reports licensing as disabled, nothing is scheduled and run() never
        // executes.
        if (Module.isLicenseEnabled()) {
            timer.schedule(this, 0, TimeUnit.MINUTES.toMillis(3));
        }
    }

}
