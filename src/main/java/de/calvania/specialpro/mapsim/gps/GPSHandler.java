package de.calvania.specialpro.mapsim.gps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.utils.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Basic GPS service.
 */
public class GPSHandler {
	private static final Logger log = Logger.getLogger(GPSHandler.class);
	
	private static volatile boolean showingDialog = false;
	
	/**
	 * Listener for location events.
	 */
	public interface GPSListener
	{
		void onLocationChanged(GPSHandler source, Location location);
		void onLocationEnabled(GPSHandler source);
		void onLocationDisabled(GPSHandler source);
		void onLocationAvailable(GPSHandler source);
		void onLocationUnavailable(GPSHandler source);
	}

	/**
	 * Main thread.
	 */
	private static final Handler main;
	/**
	 * Async thread.
	 */
	private static final Handler async;
	static {
		// One shared thread for every GPSHandler, so all enable, disable and re-search tasks run
		// one at a time, never alongside each other.
		HandlerThread thread = new HandlerThread("GPSHandlerThread");
		thread.start();
		async = new Handler(thread.getLooper());
		
		// Listener notifications are posted here, so GPSListener callbacks (except
		// onLocationChanged) always arrive on the main thread.
		main = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * LocationManager instance.
	 */
	private final LocationManager locationManager;
	/**
	 * Active status update receiver.
	 */
	private final UpdatesReceiver updatesReceiver = new UpdatesReceiver();
	
	/**
	 * Enable process task.
	 */
	private final Runnable enableTask = new EnableTask();
	final class EnableTask implements Runnable {
		/**
		 * Prefers GPS, then network; with neither enabled it reports no provider, which schedules
		 * a retry.
		 */
		@Override
		public void run() {
			// only enable when enabled
			if(isEnabled()) {
				// list of providers
				List<String> providers = locationManager.getProviders(true);
				// has GPS?
				if(providers.contains(LocationManager.GPS_PROVIDER)) {
					// use GPS provider
					onProviderChanged(LocationManager.GPS_PROVIDER);
				} else if(providers.contains(LocationManager.NETWORK_PROVIDER)) {
					// use network
					onProviderChanged(LocationManager.NETWORK_PROVIDER);
				} else {
					// none :(
					onProviderChanged(null);
				}
			}
		}
	}
	private final Runnable disableTask = new DisableTask();
	final class DisableTask implements Runnable {
		/**
		 * The state may have flipped again before this runs, so it re-checks instead of trusting
		 * the post.
		 */
		@Override
		public void run() {
			// don't do anything when enabled
			if(!isEnabled())
				onProviderChanged(null);
		}
	}
	
	private final Runnable notifyLocationAvailableTask = new NotifyLocationAvailableTask();
	final class NotifyLocationAvailableTask implements Runnable {
		@Override
		public void run() {
			// Callbacks run while holding the listener lock, so a callback must not add or remove
			// listeners; that would modify the list mid-iteration.
			synchronized(listeners) {
				for(GPSListener listener : listeners)
					listener.onLocationAvailable(GPSHandler.this);
			}
		}
	}
	private final Runnable notifyLocationUnavailableTask = new NotifyLocationUnavailableTask();
	final class NotifyLocationUnavailableTask implements Runnable {
		@Override
		public void run() {
			synchronized(listeners) {
				for(GPSListener listener : listeners)
					listener.onLocationUnavailable(GPSHandler.this);
			}
		}
	}
	private final Runnable notifyLocationEnabledTask = new NotifyLocationEnabledTask();
	final class NotifyLocationEnabledTask implements Runnable {
		@Override
		public void run() {
			synchronized(listeners) {
				for(GPSListener listener : listeners)
					listener.onLocationEnabled(GPSHandler.this);
			}
		}
	}
	private final Runnable notifyLocationDisabledTask = new NotifyLocationDisabledTask();
	final class NotifyLocationDisabledTask implements Runnable {
		@Override
		public void run() {
			synchronized(listeners) {
				for(GPSListener listener : listeners)
					listener.onLocationDisabled(GPSHandler.this);
			}
		}
	}
	
	/**
	 * Listeners.
	 */
	private final LinkedList<GPSListener> listeners = new LinkedList<GPSListener>();
	
	/**
	 * These three settings are read only when updates are requested or a search is scheduled;
	 * changing them does not alter an active registration.
	 */
	private long updateIntervalInMilliseconds = 1000;
	public void setUpdateIntervalInMilliseconds(long interval) {
		updateIntervalInMilliseconds = interval;
	}
	
	private float updateDistanceInMeters = 1;
	public void setUpdateDistanceInMeters(float distance) {
		updateDistanceInMeters = distance;
	}
	
	private long searchIntervalInMilliseconds = 5000;
	public void setSearchIntervalInMilliseconds(long interval) {
		searchIntervalInMilliseconds = interval;
	}
	
	private boolean enabled = false;
	public boolean isEnabled() {
		synchronized(this) {
			return enabled;
		}
	}
	public void setEnabled(boolean enabled) {
		synchronized(this) {
			if(this.enabled != enabled) {
				log.info("set enabled = %s", enabled);
				this.enabled = enabled;
				// remove all previous pending tasks
				async.removeCallbacks(enableTask);
				async.removeCallbacks(disableTask);
				// post new task
				if(enabled)
					async.post(enableTask);
				else
					async.post(disableTask);
			}
		}
	}
	
	private boolean available = false;
	private void setAvailable(boolean value) {
		synchronized(this) {
			if(this.available != value) {
				log.debug("set available = %s", value);
				this.available = value;
				// notify
				if(value)
					main.post(notifyLocationAvailableTask);
				else {
					// Losing availability starts a new provider search after
					// searchIntervalInMilliseconds, e.g. 5000 ms by default.
					main.post(notifyLocationUnavailableTask);
					// remove all previous pending tasks
					async.removeCallbacks(enableTask);
					// post new delayed task
					async.postDelayed(enableTask, searchIntervalInMilliseconds);
				}
			}
		}
	}
	private boolean reporting = false;
	private void setReporting(boolean value) {
		synchronized(this) {
			if(this.reporting != value) {
				log.debug("set reporting = %s", value);
				this.reporting = value;
				// notify
				if(value)
					main.post(notifyLocationEnabledTask);
				else
					main.post(notifyLocationDisabledTask);
			}
		}
	}
	
	/**
	 * Active provider name. 
	 */
	private String activeProvider = null;
	
	/**
	 * Sync provider changed call.
	 */
	void onProviderChanged(String provider) {
		// Serializes provider switches. setAvailable and setReporting then lock this, so the lock
		// order is always updatesReceiver, then this.
		synchronized(updatesReceiver) {
			// if provider changed
			boolean change = ((activeProvider != null) && ((provider == null) || (!provider.equals(activeProvider))));			
			// if a new provider is to be used
			boolean good = ((provider != null) && (!provider.equals(activeProvider)));
			// if provider changed
			if(change) {
				// remove from update list
				locationManager.removeUpdates(updatesReceiver);				
				// mark not available
				setAvailable(false);
				// mark not reporting
				if(!good)
					setReporting(false);
			}
			// if provider ok
			if(good) {
				// Switching directly from one provider to another leaves reporting unchanged;
				// reporting is turned off only when no new provider is taken.
				log.info("Using GPS provider: " + provider);
				// add to update list
				locationManager.requestLocationUpdates(provider,
						updateIntervalInMilliseconds, updateDistanceInMeters, updatesReceiver);
				// mark available
				setAvailable(true);
				// mark reporting
				if(!change)
					setReporting(true);
			}
			// remember provider in use
			activeProvider = provider;
			// if still not changed and we are not using GPS
			if(!good && !change
					&& !((provider != null) && (provider.equals(LocationManager.GPS_PROVIDER)))) {
				// continue trying
				synchronized(this) {
					// remove old jobs
					async.removeCallbacks(enableTask);
					// add new delayed job only if still enabled
					if(enabled)
						async.postDelayed(enableTask, searchIntervalInMilliseconds);
				}
			}
		}
	}
	
	/**
	 * Create new GPS handler.
	 */
	public GPSHandler(Context context) {
		// get location manager
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Add listener.
	 */
	public void addListener(GPSListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Remove listener.
	 */
	public void removeListener(GPSListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Check is GPS enabled in system settings.
	 */
	public static boolean isGPSEnabled(Context context) {
	    LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE); 
	    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public static void displayGPSSettingsDialog(final Context context) {
		// Static flag, so at most one settings dialog is shown across all contexts until it is
		// dismissed.
		if(!showingDialog) {
			showingDialog = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getText(R.string.app_name));
			builder.setMessage(context.getText(R.string.error_gps_disabled));
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Cleared on any dismissal, including back press, so the dialog can be shown
					// again later.
					showingDialog = false;
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// spawn settings activity
					Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(myIntent);
					dialog.dismiss();
				}
			});
			// If showing fails, the flag is reset, or no dialog could ever be shown again.
			try {
				builder.create().show();
			} catch(Throwable e) {
				e.printStackTrace();
				showingDialog = false;
			}
		}
	}
	
	/**
	 * GPS status updates receiver.
	 */
	final class UpdatesReceiver implements LocationListener {
		/**
		 * Stays null until the first fix; onProviderEnabled uses that to decide whether to seed a
		 * last known location.
		 */
		private volatile Location lastReport = null;
				
		@Override
		public void onLocationChanged(Location location) {
			lastReport = location;
			// handle update
			synchronized(listeners) {
				for(GPSListener listener : listeners)
					listener.onLocationChanged(GPSHandler.this, location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// get if we have satellites
			boolean usesSatellites =
					status == LocationProvider.AVAILABLE &&
					extras.getInt("satellites") > 0;
			
			// mark available if we have satellites
			setAvailable(usesSatellites);
		}

		@Override
		public void onProviderEnabled(String provider) {
			// if we don't have any location set but this provider has
			// some location, use that location
			if(lastReport == null && provider != null) {
				// Before any real fix arrives, listeners get this provider's cached location so
				// they have a starting point.
				Location location = locationManager.getLastKnownLocation(provider);
				if(location != null) {
					onLocationChanged(location);
				}
			}
			// try to enable ASAP in separate task
			async.post(enableTask);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// re-evaluate providers ASAP in separate task
			async.post(enableTask);
		}
	}
	
}
