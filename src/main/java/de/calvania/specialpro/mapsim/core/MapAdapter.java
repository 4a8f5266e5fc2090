/*
 * Drives a map view through two stages: load, which runs onPrepareLoad and then onLoad on a pool
 * thread, and start, which calls onStart and subscribes to GPS. A start or unload requested while
 * a load is still running is kept as a pending flag under loadLock and replayed when the load
 * finishes. Registered layers get state checks, location updates and refreshes, in the order they
 * were added. GPS fixes pass through a delegate that fills in missing bearing and speed, and they
 * reach the layers only while the adapter is started.
 */
package de.calvania.specialpro.mapsim.core;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.mapsim.factory.PathFactory;
import de.calvania.specialpro.mapsim.factory.SymbolFactory;
import de.calvania.specialpro.mapsim.gps.GPSHandler;
import de.calvania.specialpro.mapsim.map.MapControls;
import de.calvania.specialpro.mapsim.map.MapInfo;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapPath;
import de.calvania.specialpro.utils.Logger;

import java.util.LinkedList;

public abstract class MapAdapter<MapView extends View, IconSymbol extends MapIcon, PathSymbol extends MapPath> {
	private static final Logger log = Logger.getLogger(MapAdapter.class);
	
	private final MapView mapView;
	private final Context context;
	private final LoadCallback loadCallback;
	
	private final LinkedList<MapLayer> layers = new LinkedList<>();
	
	/**
	 * Guards the lifecycle flags below; the Loader's completion step takes it too before replaying
	 * pending requests.
	 */
	private final Object loadLock = new Object();
	/**
	 * True from onStart until onStop; created() exposes it to layers.
	 */
	private boolean init = false;
	/**
	 * Marks a start requested before loading finished, to be replayed by the Loader.
	 */
	private boolean initLaunched = false;
	private boolean loaded = false;
	private boolean loadLaunched = false;
	private boolean unloadLaunched = false;
	private boolean layersLoaded = false;
	
	private final GPSHandler gpsHandler;
	private final GPSHandler.GPSListener gpsDelegate = new GPSDelegate();
	
	public MapAdapter(MapView mapView, LoadCallback loadCallback) {
		this.mapView = mapView;
		this.context = mapView.getContext();
		this.loadCallback = loadCallback;
		this.gpsHandler = new GPSHandler(context);
	}
	
	public final void start() {
		synchronized (loadLock) {
			// onStart runs only once loading succeeded; otherwise the request is marked pending.
			// synchronized is reentrant, so the replay from onPostExecute, already holding
			// loadLock, can call this.
			if (!this.init && this.loaded) {
				log.info("Starting map Adapter");
				onStart(mapView);
				this.init = true;
				this.initLaunched = false;
				this.gpsHandler.addListener(gpsDelegate);
			}
			else if (!this.init && !this.initLaunched) {
				log.info("Start map adapter after load = true");
				this.initLaunched = true;
			}
		}
		// Runs outside the lock on every call, even when nothing was started.
		this.check();
	}
	
	public final void stop() {
		synchronized (loadLock) {
			if (this.init) {
				log.info("Stopping map Adapter");
				onStop(mapView);
				this.init = false;
				// Checked after init is cleared so layers see the stopped state before their
				// threads stop.
				this.check();
				this.stopThreads();
				this.gpsHandler.removeListener(gpsDelegate);
			}
			else if (this.initLaunched) {
				log.info("Stopping map Adapter after load = true");
				this.initLaunched = false;
			}
		}
	}
	
	public final void load() {
		synchronized (loadLock) {
			// loadLaunched allows only one Loader at a time until onPostExecute clears it; a load
			// request also cancels a pending unload.
			if (!this.loaded && !this.loadLaunched) {
				log.info("Load map Adapter");
				this.loadLaunched = true;
				this.unloadLaunched = false;
				new Loader().executeOnExecutor(Application.getPool());
			}
			else if (this.unloadLaunched) {
				log.info("Unload map Adapter after unload = false");
				this.unloadLaunched = false;
			}
		}
		// GPS is enabled on every call, whichever branch ran.
		this.gpsHandler.setEnabled(true);
	}
	
	public final void unload() {
		synchronized (loadLock) {
			if (this.loaded) {
				log.info("Unload map Adapter");
				onUnload(mapView);
				this.loaded = false;
				this.unloadLaunched = false;
			}
			else if (!this.unloadLaunched) {
				log.info("Unload map Adapter after unload = true");
				this.unloadLaunched = true;
			}
		}
		this.gpsHandler.setEnabled(false);
	}
	
	public abstract MapControls getControls();
	
	protected abstract SymbolFactory<IconSymbol> getSymbolFactory();
	
	protected abstract PathFactory<PathSymbol> getPathFactory();
	
	protected abstract LayerUpdater<IconSymbol> createSymbolUpdater(boolean clusterable);
	
	protected abstract LayerUpdater<PathSymbol> createPathUpdater();
	
	protected abstract MapInfo getPosition();
	
	protected final MapView view() {
		return this.mapView;
	}
	
	protected final Context getContext() {
		return this.context;
	}
	
	/**
	 * The adapter's own hook runs before the layers are checked in insertion order.
	 */
	protected final void check() {
		onCheck();
		for (MapLayer l : layers) {
			l.onStateCheck();
		}
	}
	
	private void stopThreads() {
		for (MapLayer l : layers) {
			l.stop();
		}
	}
	
	public final void reportLocationChanged(Location position) {
		for (MapLayer l : layers) {
			l.updateLocation(position);
		}
	}
	
	protected final void reportPositionChanged() {
		for (MapLayer l : layers) {
			l.refresh();
		}
	}
	
	final boolean created() {
		return this.init;
	}
	
	final void integrate(MapLayer layer) {
		this.layers.add(layer);
	}
	
	/**
	 * Called on every state check, before the layers are checked.
	 */
	protected void onCheck() {}
	
	protected void onPrepareLoad(MapView view) {}
	
	protected abstract void onStart(MapView view);
	
	protected abstract void onStop(MapView view);
	
	protected void onUnload(MapView view) {}
	
	/**
	 * The default returns false, so loaded stays false and layers are never loaded unless a
	 * subclass overrides this.
	 */
	protected boolean onLoad(MapView view) {
		return false;
	}
	
	protected void onLoadFinished(MapView view, boolean success) {}
	
	private final class Loader extends AsyncTask<Void, Void, Boolean> {
		boolean prepared = false;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			log.info("onLoad map Adapter");
			// Blocks until onPreExecute has set prepared and notified, so onLoad never starts
			// before onPrepareLoad ends; the flag keeps a notify sent before the wait from being
			// missed.
			synchronized (this) {
				if (!prepared) {
					try {
						wait();
					}
					catch (InterruptedException e) {}
				}
			}
			boolean result = onLoad(mapView);
			// layersLoaded limits the layer callback to the first successful load, even across
			// later reloads.
			if (result && !layersLoaded) {
				log.info("onLoad Layers");
				if (loadCallback != null) {
					loadCallback.onLoadLayers(MapAdapter.this);
				}
				layersLoaded = true;
			}
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			log.info("onPrepareLoad");
			onPrepareLoad(mapView);
			synchronized (this) {
				prepared = true;
				notify();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			log.info("onLoadFinished successfully = %s", result);
			MapAdapter.this.onLoadFinished(mapView, result);
			synchronized (loadLock) {
				loaded = result;
				loadLaunched = false;
				// A pending unload is replayed before a pending start, so the start then sees
				// loaded false and does nothing. If the load failed, start finds initLaunched
				// still true, takes neither branch, and the pending start is dropped when the flag
				// is cleared.
				if (unloadLaunched) {
					unload();
					unloadLaunched = false;
				}
				if (MapAdapter.this.initLaunched) {
					start();
					initLaunched = false;
				}
			}
			// Layers are checked only after a successful load.
			if (result) {
				check();
			}
		}
	}
	
	private class GPSDelegate implements GPSHandler.GPSListener {
		private Location previous;
		
		@Override
		public void onLocationAvailable(GPSHandler handler) {
			log.debug("onLocationAvailable");
		}
		
		@Override
		public void onLocationUnavailable(GPSHandler handler) {
			log.debug("onLocationUnavailable");
		}
		
		@Override
		public void onLocationEnabled(GPSHandler handler) {
			log.debug("onLocationEnabled");
		}
		
		@Override
		public void onLocationDisabled(GPSHandler handler) {
			log.debug("onLocationDisabled");
		}
		
		@Override
		public void onLocationChanged(GPSHandler handler,
				Location location) {
			log.debug("onLocationChanged: %s", location);
			// The first fix has nothing to compare with and is passed on unchanged.
			if (this.previous != null) {
				if (!location.hasBearing()) {
					location.setBearing(previous.bearingTo(location));
				}
				if (!location.hasSpeed()) {
					long timediff = location.getTime() - previous.getTime();
					// Skips equal or out-of-order timestamps, which would divide by zero or give a
					// negative speed. Example: 50 m over 10000 ms gives 50 × 1000 / 10000 = 5 m/s.
					if (timediff > 0) {
						// time is in milliseconds, speed is in meters per second
						location.setSpeed(previous.distanceTo(location) * 1000f / timediff);
					}
				}
			}
			this.previous = location;
			// Fixes are still tracked as previous while the adapter is stopped, but layers only
			// receive them once it is started.
			if (init) {
				reportLocationChanged(location);
			}
		}
	}
}
