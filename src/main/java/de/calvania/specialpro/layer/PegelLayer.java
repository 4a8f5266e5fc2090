/*
 * Draws gauge (Pegel) water-level events as status icons and shows a detail dialog when one is
 * tapped. Events come from PegelModule and are parsed once. Each icon is chosen from the event's
 * status for the current boat info. reinitialize rebuilds events and icons when the static
 * reload/refresh flags are set, and rereads the visibility setting. events and icons are locked
 * separately; when both are needed, events is locked first.
 */
package de.calvania.specialpro.layer;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.dialogs.SimpleAlertDialog;
import de.calvania.specialpro.models.pegel.PegelEvent;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.preferences.Settings;

import java.util.HashMap;
import java.util.LinkedList;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

public class PegelLayer extends Layer {
	/**
	 * The user's scale is multiplied by this: a user scale of 2 gives 0.2, so a 200 px drawable
	 * becomes 40 px.
	 */
	private static final float SCALE_FACTOR = 0.1f;
	private final LinkedList<PegelEvent> events = new LinkedList<>();
	private final LinkedList<Bitmap> icons = new LinkedList<>();
	private boolean eventsLoaded = false;
	/**
	 * Square of the largest icon side in pixels, matched against squared tap distances: a 40×30
	 * icon gives 1600, which is a 40 px reach.
	 */
	private double tapRadius = 0;
	private de.calvania.specialpro.layers_vtm.Boat.BoatInfo boatInfo = de.calvania.specialpro.layers_vtm.Boat.BoatInfo.get();
	/**
	 * Set from outside and used up by reinitialize; reload also forces refresh.
	 */
	public static boolean refresh, reload;

	private final Bitmap lowWaterLevelSymbol, lowDangerWaterLevelSymbol, lowCheckWaterLevelSymbol,
			normalWaterLevelSymbol, normalDangerWaterLevelSymbol, normalCheckWaterLevelSymbol,
			highWaterLevelSymbol, highDangerWaterLevelSymbol, highCheckWaterLevelSymbol,
			unknownWaterLevelSymbol;
	private boolean display;

	public PegelLayer() {
		final float scaleFactor = Settings.getInstance().getPegelUserScale() * SCALE_FACTOR;
		lowWaterLevelSymbol = createBitmap(R.drawable.waterlevel_low, scaleFactor);
		lowDangerWaterLevelSymbol = createBitmap(R.drawable.waterlevel_low_danger, scaleFactor);
		lowCheckWaterLevelSymbol = createBitmap(R.drawable.waterlevel_low_check, scaleFactor);
		normalWaterLevelSymbol = createBitmap(R.drawable.waterlevel_ok, scaleFactor);
		normalDangerWaterLevelSymbol = createBitmap(R.drawable.waterlevel_ok_danger, scaleFactor);
		normalCheckWaterLevelSymbol = createBitmap(R.drawable.waterlevel_ok_check, scaleFactor);
		highWaterLevelSymbol = createBitmap(R.drawable.waterlevel_high, scaleFactor);
		highDangerWaterLevelSymbol = createBitmap(R.drawable.waterlevel_high_danger, scaleFactor);
		highCheckWaterLevelSymbol = createBitmap(R.drawable.waterlevel_high_check, scaleFactor);
		unknownWaterLevelSymbol = createBitmap(R.drawable.waterlevel_unknown, scaleFactor);
		loadEvents();
		loadData();
		display = Settings.getInstance().getPegelEnabled();
	}

	public void reinitialize() {
		// A reload refetches the events; it then falls into the refresh branch, which rebuilds the
		// icons for the new events.
		if (reload) {
			reload = false;
			refresh = true;
			unloadData();
			unloadEvents();
			loadEvents();
		}
		if (refresh) {
			refresh = false;
			// The boat info is fetched again, since icon choice depends on the boat's current
			// data.
			boatInfo = de.calvania.specialpro.layers_vtm.Boat.BoatInfo.get();
			unloadData();
			loadData();
		}
		display = Settings.getInstance().getPegelEnabled();
		Log.i("Pegel", "reinitialized");
	}

	private Bitmap createBitmap(int id, float scaleFactor) {
		Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(Application.getInstance(), id));
		// The extra reference keeps these shared bitmaps alive while the layer reuses them in
		// every frame.
		bitmap.incrementRefCount();
		bitmap.scaleTo((int) (bitmap.getWidth() * scaleFactor), (int) (bitmap.getHeight() * scaleFactor));
		// Taken after scaling, so the tap radius follows the icon size the user actually sees.
		double r2 = Math.pow(Math.max(bitmap.getWidth(), bitmap.getHeight()), 2);
		if (tapRadius < r2) {
			tapRadius = r2;
		}
		return bitmap;
	}

	private void loadEvents() {
		LinkedList<PegelEvent> events = PegelModule.loadEvents();
		// A null result keeps whatever events are already held.
		if (events == null) {
			return;
		}
		synchronized (this.events) {
			this.events.addAll(events);
			// Every event in the list is parsed, including any that were already present before
			// this call.
			for (PegelEvent event : this.events) {
				event.parse();
			}
		}
	}

	private void unloadEvents() {
 		synchronized (events) {
 			events.clear();
		}
	}

	private void loadData() {
 		// eventsLoaded keeps repeated calls from adding a second icon per event; unloadData resets
 		// it.
 		if (!eventsLoaded) {
			eventsLoaded = true;
			synchronized (events) {
				synchronized (icons) {
					Log.i("Pegel", "events: " + events.size());
					for (PegelEvent event : events) {
						Bitmap icon = getBitmap(event);
						icons.add(icon);
					}
				}
			}
		}
	}

	private void unloadData() {
		if (eventsLoaded) {
			eventsLoaded = false;
			synchronized (icons) {
				icons.clear();
			}
		}
	}

	private Bitmap getBitmap(PegelEvent event) {
		return getIcon(event.getStatus(boatInfo));
	}

	private Bitmap getIcon(PegelEvent.Status status) {
		// Several statuses share a symbol. Unknown-safe shows the high "check" icon,
		// inaccurate-safe shows the normal "check" icon, and the two unsafe-warning cases show the
		// low danger icon.
		switch (status.getWaterStatus()) {
			case SAFE_HIGH_WATER_LEVEL:
				return highWaterLevelSymbol;
			case UNSAFE_LOW_WATER_LEVEL:
				return lowDangerWaterLevelSymbol;
			case UNKNOWN_WATER_LEVEL:
				return unknownWaterLevelSymbol;
			case SAFE_LOW_WATER_LEVEL:
				return lowWaterLevelSymbol;
			case UNSAFE_HIGH_WATER_LEVEL:
				return highDangerWaterLevelSymbol;
			case SAFE_WATER_LEVEL:
				return normalWaterLevelSymbol;
			case UNSAFE_WATER_LEVEL:
				return normalDangerWaterLevelSymbol;
			case UNKNOWN_SAFE_WATER_LEVEL:
				return highCheckWaterLevelSymbol;
			case INACCURATE_SAFE_WARNING:
				return normalCheckWaterLevelSymbol;
			case INACCURATE_COLLISION_WARNING:
			case UNKNOWN_UNSAFE_STATE:
				return lowDangerWaterLevelSymbol;
			default:
				Log.e("Pegel", "Invalid status " + status.getWaterStatus());
		}
		return unknownWaterLevelSymbol;
	}

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// Hidden layers neither draw nor, in onTap, catch taps.
		if (!display) return;
		synchronized (events) {
			for (PegelEvent event : events) {
				final int x = (int) ((int) MercatorProjection.longitudeToPixelX(event.getLongitude(), MapActivity.mapSize)
						- topLeftPoint.x);
				final int y = (int) ((int) MercatorProjection.latitudeToPixelY(event.getLatitude(), MapActivity.mapSize)
						- topLeftPoint.y);
				// The icon is worked out again from the current boatInfo for each event in each
				// frame.
				final Bitmap icon = getBitmap(event);
				canvas.drawBitmap(icon, x - icon.getHeight() / 2, y - icon.getHeight() / 2);
			}
		}
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		if (!display) return super.onTap(tapLatLong, layerXY, tapXY);
		PegelEvent nearest = null;
		double minDist2 = Double.MAX_VALUE;
		synchronized (events) {
			for (PegelEvent event : events) {
				double dist2 = LinePoint.pixels2Between(tapLatLong, event.getLatitude(), event.getLongitude());
				// An event must be the closest so far and also lie within tapRadius; taps farther
				// from every event hit nothing.
				if (dist2 < minDist2 && dist2 < tapRadius) {
					nearest = event;
					minDist2 = dist2;
				}
			}
			if (nearest != null) {
				// The dialog uses getStatus() without boat info, while the icons use the
				// boat-specific status.
				final PegelEvent.Status status = nearest.getStatus();
				final Context thisActivity = MapActivity.thisActivity;
				final StringBuilder sb = new StringBuilder();
				HashMap<PegelEvent.PegelUnit, String> values = nearest.getValues(thisActivity);
				boolean MNN = false;
				for (PegelEvent.PegelUnit unit : values.keySet()) {
					if (unit == PegelEvent.PegelUnit.WATER_DEPTH) {
						// A water-depth value measured against "+NN" switches the dialog to the
						// mnn_alert text instead of the status and tendency messages.
						if (values.get(unit).contains("+NN")) {
							MNN = true;
						}
					}
				}
				if (!MNN) {
					sb.append(thisActivity.getString(status.getWaterStatus().getMessage())).append('\n');
					sb.append(thisActivity.getString(status.getWaterLevelTendency().getMessage())).append('\n');
					for (PegelEvent.PegelUnit unit : values.keySet()) {
						sb.append(values.get(unit)).append('\n');
					}
					SimpleAlertDialog dialog =
							new SimpleAlertDialog(thisActivity, nearest.getTitle(), sb.toString());
					dialog.setIcon(status.getWaterLevelTendency().getIconResource());
					dialog.show();
				} else {
					sb.append(thisActivity.getString(R.string.mnn_alert));
					sb.append("\n");
					for (PegelEvent.PegelUnit unit : values.keySet()) {
						sb.append(values.get(unit)).append('\n');
					}
					SimpleAlertDialog dialog =
							new SimpleAlertDialog(thisActivity, nearest.getTitle(), sb.toString());
					dialog.setIcon(status.getWaterLevelTendency().getIconResource());
					dialog.show();
				}
			}
		}
		// A hit consumes the tap; otherwise the base layer decides.
		return nearest != null || super.onTap(tapLatLong, layerXY, tapXY);
	}

}
