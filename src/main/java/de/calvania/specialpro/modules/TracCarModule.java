/*
 * Sends the boat's location to a tracking server at a fixed interval. A single instance is built
 * by from, which reads the device id, server address, port, interval and extended flag from
 * Settings and creates a ClientController with a login message. start submits the instance to the
 * application pool, where run loops while running. Each pass builds a location message with the
 * latest battery level, hands it to the controller, then waits out the interval. stop clears
 * running and notifies the loop so it ends, and unload stops the module and drops the instance.
 */
package de.calvania.specialpro.modules;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.telephony.TelephonyManager;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.traccar.ClientController;
import de.calvania.specialpro.traccar.Protocol;
import de.calvania.specialpro.utils.Module;

import java.util.concurrent.ExecutorService;

public final class TracCarModule implements Runnable {
    /**
     * Stays null until from is called, so getInstance returns null before then.
     */
    private static TracCarModule instance = null;

    private final int milliseconds;
    private final Activity activity;
    private final boolean extended;
    private final ClientController clientController;
    private Boat boat;
    private boolean running = false;
    private ExecutorService executorService = null;
    /**
     * Holds a percentage and stays 0 until the first battery broadcast arrives.
     */
    private int batteryLevel = 0;
    private final BroadcastReceiver broadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scales with integer arithmetic: level 45 and scale 50 give 4500 / 50 = 90. A missing
            // level counts as 0 and a missing scale as 1.
            batteryLevel = intent.getIntExtra("level", 0) * 100 / intent.getIntExtra("scale", 1);
        }
    };

    private TracCarModule(Activity activity) {
        this.activity = activity;

        Settings settings = Settings.getInstance();

        String deviceId = settings.getDeviceId();

        // An empty stored device id falls back to the id reported by the telephony service, where
        // that is permitted.
        if (deviceId.isEmpty()) {
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                deviceId = manager.getDeviceId();
            } catch (SecurityException e) {
                // not permitted: the id stays empty
            }
        }

        String address = settings.getTracCarServerAddress();
        int port = settings.getTracCarServerPort();
        int interval = settings.getTracCarInterval();

        extended = settings.getTracCarExtendedEnabled();
        // The interval is in seconds; for example, 30 becomes 30000 ms.
        milliseconds = interval * 1000;


        // The login message is fixed at construction, so a changed device id takes effect only
        // after unload and a new call to from.
        clientController = new ClientController(activity, address, port, Protocol.createLoginMessage(deviceId));
    }

    public static TracCarModule getInstance() {
        return instance;
    }

    /**
     * Only the first call while stopped has any effect, and it keeps the boat for run to poll. The
     * battery broadcast is sticky, so the current level is delivered soon after registration.
     */
    public void start(Boat boat) {
        synchronized (this) {
            if (!running) {
                this.boat = boat;
                clientController.start();
                running = true;

                activity.registerReceiver(broadCastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                executorService = Application.getPool();
                // run occupies a pool thread until stop ends its loop.
                executorService.execute(this);
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if (running) {
                clientController.stop();
                running = false;
                // Wakes the loop to end its task; the pool is the application's and stays up.
                notifyAll();

                activity.unregisterReceiver(broadCastReceiver);
            }
        }
    }

    /**
     * Keeps the activity from the first call and ignores the activity passed on later calls.
     */
    public static TracCarModule from(Activity activity) {
        if (instance == null) {
            instance = new TracCarModule(activity);
        }

        return instance;
    }

    public static boolean isRunning() {
        return (instance != null && instance.running);
    }

    @Override
    public void run() {
        // run holds the monitor, but wait releases it so that start and stop can enter. When stop
        // calls notifyAll the loop wakes early, sees that running is false and ends.
        synchronized (this) {
            while (running) {
                // A null location skips sending on that pass, and the loop still waits out the
                // interval.
                Location location = boat.getLocation();

                if (location != null) {
                    clientController.setNewLocation(Protocol.createLocationMessage(this.extended, location, batteryLevel));
                }

                try {
                    // Returns when notified or when the interval ends. An interval of 0 gives
                    // wait(0), which waits until notified. An interrupt is ignored and the loop
                    // goes on while running is true.
                    wait(this.milliseconds);
                } catch (InterruptedException ignore) { }
            }
        }
    }

    /**
     * Depends only on module availability and is independent of whether an instance exists.
     */
    public static boolean isActive() {
        return Module.TRACCAR.isAvailable();
    }

    public static boolean isLoaded() {
        return instance != null;
    }

    /**
     * Stopping first ends the loop and unregisters the receiver before the reference is dropped.
     */
    public static void unload() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }
}
