/*
 * Shows the device's own position on a mapsforge map as a boat icon over an accuracy circle, and
 * keeps following it through Android location updates. enableBestAvailableProvider picks GPS or
 * network, registers this overlay for updates and turns drawing on. If neither provider is
 * enabled, it starts providerTask, and doInBackground retries about every ten seconds. Each fix
 * moves both marks, can recenter the map, asks for a redraw and is passed on to the
 * LocationChangedListener. Shared state is guarded by the overlay's own monitor, which the retry
 * loop also uses for wait.
 */
package de.calvania.specialpro.layer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.utils.CircleMark;
import de.calvania.specialpro.utils.Runner;

import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.model.IMapViewPosition;

/**
 * Receives location updates, preference changes and the provider-retry callback, so one instance
 * holds all tracking state.
 */
public class LocationOverlay extends Layer implements LocationListener, SharedPreferences.OnSharedPreferenceChangeListener, AsynchronousTask.CallBack {
	private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;

	/**
	 * Callbacks run on the thread that triggers them; onLocationChanged is called while the
	 * overlay's lock is held.
	 */
	public interface LocationChangedListener {

		void onLocationChanged(Location location);

		void onLocationDisabled();

		void onLocationEnabled();

		void onLocationStatusAvailable();

		void onLocationStatusUnavailable();

	}

	private final CircleMark circle;
	private final Boat boat;
	/**
	 * One-shot flag: the next fix clears it, even when navigation_mode blocks the recentering.
	 */
	private boolean centerAtNextFix;
	private Location lastLocation;
	/**
	 * minTime and minDistance are only read when updates are requested, so changing them takes
	 * effect on the next provider selection.
	 */
	private long minTime = 0;
	private float minDistance = 0;
	private final IMapViewPosition mapViewPosition;
	private LocationChangedListener mListener;
	private final LocationManager locationManager;

	/**
	 * Starts true, so the map follows fixes until a "driveMode" preference change sets it from the
	 * stored value.
	 */
	private boolean navigation_mode = true;
	private boolean snapToLocationEnabled;
	/**
	 * Last availability sent to the listener; changeAvailability compares against it so repeated
	 * equal states produce no callback.
	 */
	private boolean locationAvailable = false;

	private final static String LOGTAG = "MapHandler";

	/**
	 * Set when no provider could be enabled; doInBackground keeps looping while it is true.
	 */
	private boolean searchPending = false;
	private boolean locationEnabled = false;
	private final AsynchronousTask providerTask;

	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if (key.equals("driveMode")) navigation_mode = sp.getBoolean(key, false);
	}

	public void setLocationChangedListener(LocationChangedListener listener) {
		this.mListener = listener;
	}

	public static LatLong locationToLatLong(Location location) {
		return new LatLong(location.getLatitude(), location.getLongitude());
	}

	private static Paint getDefaultCircleFill() {
		// Colours are alpha, red, green, blue: alpha 48 of 255 gives a mostly transparent blue
		// fill under the boat.
		return getPaint(GRAPHIC_FACTORY.createColor(48, 0, 0, 255), 0, Style.FILL);
	}

	private static Paint getDefaultCircleStroke() {
		return getPaint(GRAPHIC_FACTORY.createColor(160, 0, 0, 255), 2, Style.STROKE);
	}

	private static Paint getDefaultCircleAngle() {
		return getPaint(GRAPHIC_FACTORY.createColor(160, 0, 128, 192), 2, Style.FILL);
	}

	private static Paint getPaint(int color, int strokeWidth, Style style) {
		Paint paint = GRAPHIC_FACTORY.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	public LocationOverlay(Context context, IMapViewPosition mapViewPosition, Bitmap bitmap, Paint circleFill, Paint circleStroke, Paint circleAngle) {
		super();
		this.mapViewPosition = mapViewPosition;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Both marks start without a position; the first onLocationChanged gives them one.
		this.boat = new Boat(null, bitmap, 0, 0);
		this.circle = new CircleMark(null, 0, circleFill, circleStroke, circleAngle, ContextCompat.getDrawable(context, R.mipmap.arrow1));
		this.providerTask = new AsynchronousTask(this);
	}

	/**
	 * @param context     the context.
	 */
	public LocationOverlay(Context context, IMapViewPosition mapViewPosition, Bitmap bitmap) {
		this(context, mapViewPosition, bitmap, getDefaultCircleFill(), getDefaultCircleStroke(), getDefaultCircleAngle());
	}

	/**
	 * Disable location updates.
	 */
	public synchronized void disableMyLocation() {
		// Acts only while enabled, so the listener hears onLocationDisabled once for each enabled
		// period.
		if (locationEnabled) {
			locationEnabled = false;
			locationManager.removeUpdates(this);
			if (mListener != null) mListener.onLocationDisabled();
		}
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// Nothing is drawn until a provider has been registered, even if an old fix is still held.
		if (!locationEnabled) {
			return;
		}
		try {
			// The circle is drawn first so the boat icon lies on top of it; an exception from
			// either is logged and the frame goes on.
			circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
			boat.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enable location updates.
	 *
	 * @param centerAtFirstFix whether the map should be centered to the received location.
	 * @return true if at least one location provider was found, false otherwise.
	 */
	public synchronized boolean enableMyLocation(boolean centerAtFirstFix) {
		// centerAtNextFix is only set on success; on failure a background search for a provider
		// has already started.
		if (!enableBestAvailableProvider()) {
			return false;
		} else {
			this.centerAtNextFix = centerAtFirstFix;
		}
		return true;
	}

	/**
	 * @return the most recent location fix.
	 */
	public synchronized Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * @return true if the map will be centered to the next received location, false otherwise.
	 */
	public synchronized boolean isCenterAtNextFix() {
		return this.centerAtNextFix;
	}

	/**
	 * @return true if location updates are currently enabled, false otherwise.
	 */
	public synchronized boolean isMyLocationEnabled() {
		return locationEnabled;
	}

    /**
	 * @return true if the manager will snap-to-location, false otherwise.
	 */
	public synchronized boolean isSnapToLocationEnabled() {
		return this.snapToLocationEnabled;
	}

	@Override
	public void onDestroy() {
		this.boat.onDestroy();
	}

	public void onLocationChanged(Location location) {
		synchronized (this) {
			// Bearing falls back to the direction from the previous fix when the provider gives
			// none, and to 0 for the very first fix without bearing.
			float bearing = 0;
			if (location.hasBearing()) {
				bearing = location.getBearing();
			} else {
				if (lastLocation!=null)
					 bearing = lastLocation.bearingTo(location);
			}
			lastLocation = location;
			LatLong latLong = locationToLatLong(location);

			boat.setLatLong(latLong);
			boat.setBearing(bearing);
			circle.setLatLong(latLong);
			circle.setBearing(bearing);
			// An accuracy of 0 means unknown, so a radius of 1 keeps the circle drawable instead
			// of collapsing.
			if (location.getAccuracy() != 0) {
				circle.setRadius(location.getAccuracy());
			} else {
				circle.setRadius(1);
			}
			// Snap mode recenters on every fix, the one-shot flag only on the next; both depend on
			// navigation_mode.
			if (this.centerAtNextFix || this.snapToLocationEnabled) {
				this.centerAtNextFix = false;
				if (navigation_mode) this.mapViewPosition.setCenter(latLong);
			}
			requestRedraw();
			if (this.mListener != null) {
				this.mListener.onLocationChanged(this.lastLocation);
			}
		}
	}

	public void onProviderDisabled(String provider) {
		Log.d("GPS", "onProviderDisabled: ");
		// Reselecting after any provider change lets tracking move, for example, from network to
		// GPS once GPS is switched on.
		enableBestAvailableProvider();
	}

	public void onProviderEnabled(String provider) {
		Log.d("GPS", "onProviderEnabled: ");
		enableBestAvailableProvider();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		boolean available = false;
		// Only AVAILABLE with at least one satellite counts; a status bundle without a
		// "satellites" entry reads 0 and is reported as unavailable.
		if (status == LocationProvider.AVAILABLE) {
			available = extras.getInt("satellites") > 0;
		}
		changeAvailability(available);
	}

	private void changeAvailability(boolean available) {
		if (locationAvailable == available) return;
		locationAvailable = available;
		if (mListener == null) return;
		if (available) {
			mListener.onLocationStatusAvailable();
			return;
		}
		mListener.onLocationStatusUnavailable();
	}

	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	/**
	 * @param snapToLocationEnabled whether the map should be centered to received locations.
	 */
	public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
		this.snapToLocationEnabled = snapToLocationEnabled;
	}

	private boolean enableBestAvailableProvider() {
		synchronized (this) {
			// Removing the old registration first keeps the overlay from being registered with two
			// providers at once.
			disableMyLocation();
			String provider = getBestAvailableProvider();
			Log.i(LOGTAG, "Location Provider is " + provider + ": ");
			if (provider != null) {
				locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
				// The marks get the layer's display model here, before the first fix can draw
				// them.
				circle.setDisplayModel(displayModel);
				boat.setDisplayModel(displayModel);
				// The listener is told before locationEnabled turns true, and availability is then
				// reported as true.
				if (mListener != null) mListener.onLocationEnabled();
				locationEnabled = true;
				changeAvailability(true);
			} else {
				changeAvailability(false);
				synchronized (this) {
					// Marks the search as pending before the task starts, so the retry loop sees
					// work on its first check.
					this.searchPending = true;
				}
				providerTask.start();
			}
			return locationEnabled;
		}
	}

	/**
	 * Callback of providerTask. Each pass clears searchPending, posts a provider retry to the UI
	 * thread if tracking is still off, then waits up to 10 s. A failed retry sets searchPending
	 * again, so the loop keeps going; a successful one leaves it false and the loop ends.
	 */
	public void doInBackground() {
		boolean run;
		synchronized (this) {
			run = searchPending;
		}
		while (run) {
			synchronized (this) {
				searchPending = false;
			}
			if (!locationEnabled) {
				Runner.runOnUI(new Runnable() {
					@Override
					public void run() {
						enableBestAvailableProvider();
					}
				});
			}
			synchronized (this) {
				try {
					// The wait releases the monitor, so UI-thread calls into the overlay are not
					// blocked during the pause.
					wait(10000);
				} catch (InterruptedException ignored) {
				}
				run = searchPending;
			}
		}
	}

	private String getBestAvailableProvider() {
		// Only enabled providers are listed; GPS wins over network, and null means neither is on.
		List<String> p = locationManager.getProviders(true);
		if (p.contains(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
		if (p.contains(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
		return null;
	}
}
