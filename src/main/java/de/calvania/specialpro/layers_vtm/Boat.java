/*
 * Tracks the device position through Android's LocationManager, preferring the GPS provider over
 * the network provider. It passes position, bearing, speed and accuracy to a main BoatListener and
 * to any registered BoatLocationListeners, and builds a rotated MarkerItem. It also serves as the
 * rotation source for a VTM LocationRenderer. enableLocation picks a provider and registers for
 * updates. If no provider is found, a background AsynchronousTask retries on the UI thread about
 * every 10 seconds while attempts keep failing. The last fix is kept in a static field.
 * waitForValidUpdate blocks on the instance monitor until onLocationChanged calls notifyAll. The
 * listener set is guarded by its own lock.
 */
package de.calvania.specialpro.layers_vtm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import de.calvania.specialpro.R;
import de.calvania.specialpro.mapsim.gps.GPSHandler;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;
import de.calvania.specialpro.utils.CoordinatesConverter;
import de.calvania.specialpro.utils.Runner;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.LocationRenderer;

/**
 * Helper class for the location of the own position on Map-Tile.
 */
public final class Boat implements LocationListener, LocationRenderer.Callback, AsynchronousTask.CallBack {
    /**
     * This marker is kept only in source and is discarded at compile time. It tags ints that hold
     * one of the MODE_ constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationTextMode {
    }

    /**
     * MODE_DEGREES uses the formatted decimal string resources. Any other value gives
     * degrees-minutes-seconds text followed by a hemisphere label.
     */
    public static final int MODE_DEGREES = 0;
    public static final int MODE_DEGREES_MINUTES_SECONDS = 1;

    private final Drawable boatDrawable;
    private final BoatListener listener;
    private final Context context;
    private final LocationManager locationManager;
    /**
     * The set also holds the main listener, which the constructor adds. Because it is a HashSet, a
     * listener registered twice is called only once.
     */
    private final HashSet<BoatLocationListener> locationListeners = new HashSet<>();
    private final AsynchronousTask providerTask;
    /**
     * Marked volatile so that getPosition can read the latest value without locking. It becomes
     * null when getLastKnownPosition finds no fix at all.
     */
    private volatile  @Nullable GeoPoint position;

    private float bearing, accuracy, speed, minDistance;
    private int minTime, locationTextMode = MODE_DEGREES;
    private boolean locationEnabled = false, locationAvailable = false, drivingMode, headUpMode, searchPending = false;
    /**
     * This field is static, so all Boat instances share it and it outlives any single instance. It
     * serves as the previous fix when bearing is computed, and as the fallback when no provider
     * has a last known location.
     */
    private static @Nullable Location location;
    private @Nullable MarkerItem markerItem;

    public String getLatitudeText(Context context, Location location) {
        // A negative latitude gets the south label, and zero or above gets north. For example,
        // −33.5 becomes dec2Dms(−33.5) followed by the south label.
        if (locationTextMode == MODE_DEGREES) {
            return context.getString(R.string.formatted_latitude, location.getLatitude());
        } else {
            return String.format(Locale.getDefault(), "%s %s",
                    CoordinatesConverter.dec2Dms(location.getLatitude()), context.getText(location.getLatitude() < 0 ? R.string.label_south : R.string.label_north));
        }
    }

    public String getLongitudeText(Context context, Location location) {
        // Longitude is handled the same way: a negative value gets the west label, and zero or
        // above gets east.
        if (locationTextMode == MODE_DEGREES) {
            return context.getString(R.string.formatted_longitude, location.getLongitude());
        } else {
            return String.format(Locale.getDefault(), "%s %s",
                    CoordinatesConverter.dec2Dms(location.getLongitude()), context.getText(location.getLongitude() < 0 ? R.string.label_west : R.string.label_east));
        }
    }

    public @LocationTextMode int getLocationTextMode() {
        return locationTextMode;
    }

    public void setLocationTextMode(@LocationTextMode int locationTextMode) {
        this.locationTextMode = locationTextMode;
    }

    /**
     * Each call replaces markerItem with a new object whose symbol is the drawable rotated by
     * bearing, so callers must fetch getMarkerItem again after an update. When position is null,
     * the previous item stays.
     */
    private void updateMark() {
        if (position != null) {
            markerItem = new MarkerItem("BoatMark", position.toString(), position);
            markerItem.setMarker(new MarkerSymbol(GraphicTools.createRotatedBitmap(boatDrawable, bearing), MarkerSymbol.HotspotPlace.CENTER, false));
        }
    }

    /**
     * Clears only the motion values; position and the static fix stay as they are.
     */
    private void reset() {
        bearing = 0.0F;
        speed = 0.0F;
        accuracy = 0.0F;
    }

    public Boat(Context context, Drawable boatDrawable, BoatListener listener) {
        this.context = context;
        this.listener = listener;

        // BoatListener extends BoatLocationListener, so the main listener also receives every
        // location change.
        locationListeners.add(listener);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.boatDrawable = boatDrawable;

        final Settings settings = Settings.getInstance();
        drivingMode = settings.getDriveModeEnabled();
        minTime = settings.getMinGPSUpdateTimeMilliseconds();
        minDistance = settings.getMinGPSUpdateMeters();
        reset();
        // Starting at (0,0) means a marker exists before the first fix arrives.
        position = new GeoPoint(0, 0);
        updateMark();
        providerTask = new AsynchronousTask(this);
    }

    public synchronized void enableLocation() {
        enableBestAvailableProvider();
    }

    private boolean enableBestAvailableProvider() {
        synchronized (this) {
            // Removing any earlier registration first keeps at most one active request.
            // disableLocation reports onLocationDisabled only if location was enabled before.
            disableLocation();
            String enabledProvider = getBestAvailableProvider();
            Log.i("MapHandler", "Location Provider is " +enabledProvider + ": ");

            if (enabledProvider != null) {
                // minTime (milliseconds) and minDistance (meters) come from Settings and limit how
                // often updates arrive.
                locationManager.requestLocationUpdates(enabledProvider, minTime, minDistance, this);
                bearing = 0.0F;
                accuracy = 0.0F;
                speed = 0.0F;
                // This also sets accuracy and bearing from the chosen fix. It may be null if no
                // provider and no stored fix has a location.
                position = getLastKnownPosition();

                // Listener order is onLocationEnabled, then onLocationAvailable if availability
                // changed, then a replay of the stored fix.
                listener.onLocationEnabled();
                locationEnabled = true;
                changeAvailability(true);
                // Replaying the stored fix gives listeners a position at once, before the provider
                // delivers a new one.
                if (location != null) {
                    onLocationChanged(location);
                }
            } else {
                changeAvailability(false);

                if (location != null) {
                    // Only the main listener hears about the stored fix here; the other location
                    // listeners are not called.
                    listener.onLocationChanged(this);
                }

                synchronized (this) {
                    // The flag is set before the task starts, so the loop in doInBackground runs
                    // at least once.
                    searchPending = true;
                }
                //run the thread to enable location when gps signal will be found
                providerTask.start();

                // The settings dialog appears only when GPS itself is switched off.
                if (!GPSHandler.isGPSEnabled(context)) {
                    //displays dialog for enabling gps
                    GPSHandler.displayGPSSettingsDialog(context);
                }
            }

            // In the branch where no provider is found, disableLocation has already cleared the
            // flag, so the result is true only when a provider was registered.
            return locationEnabled;
        }
    }

    public synchronized void disableLocation() {
        if (locationEnabled) {
            locationEnabled = false;
            locationManager.removeUpdates(this);
            listener.onLocationDisabled();
        }
    }

    /**
     * Returns the best location provider that can be found. Hierarchy is:
     * 1. GPS_PROVIDER
     * 2. NETWORK_PROVIDER
     *
     * @return the best available location provider or null if location is
     * currently not available.
     */
    private String getBestAvailableProvider() {
        // getProviders(true) lists only enabled providers. GPS wins over network, and any other
        // provider is ignored.
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;
        else if (providers.contains(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;
        else
            return null;
    }

    private GeoPoint getLastKnownPosition() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        // This local accuracy hides the field; the field is written only once a location has been
        // chosen.
        float accuracy = Float.MAX_VALUE;
        float bestAccuracy = Float.MAX_VALUE;
        // Find best last know location
        for (String provider : providers) {
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc == null)
                continue;
            accuracy = loc.getAccuracy();
            // A non-positive accuracy counts as the worst possible. With GPS reporting 0 (treated
            // as MAX_VALUE) and network reporting 25, network is chosen. Because the comparison is
            // <=, a later provider wins a tie.
            if (accuracy <= 0)
                accuracy = Float.MAX_VALUE;

            if (bestLocation == null || accuracy <= bestAccuracy) {
                bestLocation = loc;
                bestAccuracy = accuracy;
            }
        }
        // If no provider has a last known location, the static fix is used.
        if (bestLocation == null)
            bestLocation = location;
        if (bestLocation != null) {
            GeoPoint result = new GeoPoint(bestLocation.getLatitude(), bestLocation.getLongitude());
            // The field receives the raw getAccuracy value, which may be 0, not the adjusted value
            // used for the comparison.
            this.accuracy = bestLocation.getAccuracy();
            bearing = bestLocation.getBearing();

            return result;
        }

        return null;
    }

    private void changeAvailability(boolean available) {

        // Only a real change notifies the listener. Becoming unavailable also resets speed,
        // bearing and accuracy.
        if (locationAvailable != available) {
            locationAvailable = available;
            if (available) {
                listener.onLocationAvailable();
            } else {
                reset();
                listener.onLocationUnavailable();
            }
        }
    }

    public void addLocationListener(BoatLocationListener locationListener) {
        // This uses the same lock as the notification loop in onLocationChanged, so a registration
        // from another thread waits until a notification round ends.
        synchronized (locationListeners) {
            locationListeners.add(locationListener);
        }
    }

    public void removeLocationListener(BoatLocationListener locationListener) {
        synchronized (locationListeners) {
            locationListeners.remove(locationListener);
        }
    }

    @Override
    public void onLocationChanged(@Nullable Location location) {
        synchronized (this) {
            // A null fix is ignored, so refresh does nothing before the first fix.
            if (location != null) {
                // The fix's own bearing is used only when the fix has one and the current bearing
                // is non-zero. Otherwise the bearing runs from the previous static fix to the new
                // one, or is 0 when there is no previous fix.
                if (location.hasBearing() && bearing != 0.0F)
                    bearing = location.getBearing();
                else {
                    if (Boat.location == null)
                        bearing = 0.0f;
                    else
                        bearing = Boat.location.bearingTo(location);
                }
                if (location.hasAccuracy())
                    accuracy = location.getAccuracy();
                if (location.hasSpeed())
                    speed = location.getSpeed() * 3.6f;
                // The fix is stored before notifyAll, so threads released in waitForValidUpdate
                // see a non-null location. notifyAll also ends the 10-second wait in
                // doInBackground early.
                Boat.location = location;
                notifyAll();
                position = new GeoPoint(location.getLatitude(), location.getLongitude());

                // The marker is rebuilt before listeners are called, so they see the new position
                // and rotation.
                updateMark();
                synchronized (locationListeners) {
                    // Listeners run while both this monitor and the set's lock are held.
                    for (BoatLocationListener boatLocationListener : locationListeners) {
                        boatLocationListener.onLocationChanged(this);
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The location counts as available only when the provider reports AVAILABLE and the extras
        // report at least one satellite; otherwise changeAvailability(false) resets the motion
        // values.
        changeAvailability(status == LocationProvider.AVAILABLE
                && extras.getInt("satellites") > 0);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Any change in providers repeats the selection. For example, when GPS is turned on while
        // network is in use, the registration moves to GPS.
        enableBestAvailableProvider();
    }

    @Override
    public void onProviderDisabled(String provider) {
        enableBestAvailableProvider();
    }

    /**
     * Waits for an updated Location. This method may block very long (if no GPS
     * fix).
     * Usage of this method  is not permitted on
     * the main thread.
     *
     * @return the location.
     */
    public Location waitForValidUpdate() {

        synchronized (this) {
            // Returns at once if a fix exists; otherwise it waits once for notifyAll. If the wait
            // ends through an interruption, the static field is returned as it is, which may still
            // be null.
            if (location == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }

        return location;
    }

    public boolean isDrivingMode() {
        return drivingMode;
    }

    public void setDrivingMode(boolean drivingMode) {
        this.drivingMode = drivingMode;
    }

    public boolean isHeadUpMode() {
        return headUpMode;
    }

    public void setHeadUpMode(boolean headUpMode) {
        this.headUpMode = headUpMode;
    }

    public MarkerItem getMarkerItem() {
        return markerItem;
    }

    public @Nullable GeoPoint getPosition() {

        return position;
    }

    /**
     * The bearing is in degrees, from Location.getBearing or Location.bearingTo.
     */
    @Override
    public float getRotation() {
        return bearing;

    }

    /**
     * A bearing is always held (0 until one is known), so the renderer always rotates.
     */
    @Override
    public boolean hasRotation() {
        return true;
    }

    public @Nullable Location getLocation() {
        return location;
    }


    public float getSpeed() {
        return speed;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public void doInBackground() {
        // Each round reads and clears searchPending under the lock, posts a provider attempt,
        // waits, and then reads the flag again.
        boolean isPending;
        synchronized (this) {
            isPending = searchPending;
        }
        while (isPending) {
            synchronized (this) {
                searchPending = false;
            }

            // The attempt is posted to the UI thread without waiting for it. If it fails,
            // enableBestAvailableProvider sets searchPending again, which keeps this loop going.
            if (!locationEnabled) {
                // provider switching runs on the UI thread
                Runner.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        enableBestAvailableProvider();
                    }
                });
            }

            synchronized (this) {
                try {
                    // wait up to 10 seconds before the next attempt
                    wait (10000);
                } catch (InterruptedException e) {
                    // do nothing
                }
                // The loop stops when no attempt during the wait has set the flag again.
                isPending = searchPending;
            }
        }
    }

    /**
     * Returns a new snapshot of the current Settings on every call.
     */
    public BoatInfo getUpdatedInfo() {
        return BoatInfo.get();
    }

    public void refresh() {
        // Delivers the stored static fix again through the normal update path.
        onLocationChanged(location);
    }

    public static class BoatInfo {
        private final int boatHeight, boatDraft;
        private final int boatWidth, boatLength;
        private final boolean useInAutoRouteEnabled;
        private final boolean useAutoRouteAlternativesEnabled;

        private BoatInfo() {
            final Settings settings = Settings.getInstance();
            this.boatHeight = settings.getBoatHeight();
            // Adds 1 to the stored draft and multiplies by 10, so a setting of 14 gives 150.
            this.boatDraft = (settings.getBoatDraft() + 1) * 10;
            this.boatWidth = settings.getBoatWidth();
            this.boatLength = settings.getBoatLength();
            this.useInAutoRouteEnabled = settings.useBoatForAutoRoute();
            this.useAutoRouteAlternativesEnabled = settings.useAutoRouteAlternatives();
        }

        public static BoatInfo get() {
            return new BoatInfo();
        }

        public int getBoatHeight() {
            return boatHeight;
        }

        public int getBoatWidth() {
            return boatWidth;
        }

        public int getBoatLength() {
            return boatLength;
        }

        public int getBoatDraft() {
            return boatDraft;
        }

        public boolean isUseInAutoRouteEnabled() {
            return useInAutoRouteEnabled;
        }

        public boolean isUseAutoRouteAlternativesEnabled() {
            return useAutoRouteAlternativesEnabled;
        }

        @Override
        public String toString() {
            // Includes only the draft and the height.
            return String.format("draft=%s height=%s", boatDraft, boatHeight);
        }
    }

    /**
     * Listener for receiving changes in the Boats - Location-State
     */
    public interface BoatListener extends BoatLocationListener {
        /**
         * Indicates that a location provider has been
         * enabled to receive updates on the location and accuracy.
         */
        void onLocationEnabled();

        /**
         * Indicates that the location provider has been
         * disabled to receive updates on the location and accuracy.
         */
        void onLocationDisabled();

        /**
         * Indicates that the location provider does have
         * a good enough fix to receive an accurate location.
         */
        void onLocationAvailable();

        /**
         * Indicates that no location provider with a good enough fix
         * is available to calculate an accurate location.
         */
        void onLocationUnavailable();
    }

    /**
     * The callback receives the Boat itself, so listeners read position, speed and accuracy
     * through its getters.
     */
    public interface BoatLocationListener {
        void onLocationChanged(Boat boat);
    }
}
