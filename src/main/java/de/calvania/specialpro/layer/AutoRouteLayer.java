/*
 * Map layer for building a route by long-pressing the map, placing start, day and end points on
 * nearby known points, and searching a graph of ways for a path from the current final point to
 * each new point. A single instance is held in a static field and created through getInstance. A
 * long press opens a selection dialog whose buttons reach onClick, which opens a position dialog;
 * the point chosen there is snapped and handed to TrackHandler. findWayAsync runs FindRouteTask, a
 * best-first search on a background thread, and addPathAsync runs AsyncDrawer, which copies a
 * found route's points into a track. draw paints every track in trackLayers with its paint, then
 * their points, then a limit circle around the final point.
 */
package de.calvania.specialpro.layer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.layer.autoroute.CheckPoint;
import de.calvania.specialpro.layer.autoroute.Route;
import de.calvania.specialpro.layer.autoroute.TrackHandler;
import de.calvania.specialpro.layer.autoroute.Way;
import de.calvania.specialpro.layers_vtm.Boat.BoatInfo;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.Reference;
import de.calvania.specialpro.models.map.GeoPoint;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.modules.PoiModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.ObjectsManager;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;

public class AutoRouteLayer extends Layer implements View.OnClickListener {

	/**
	 * Search radius passed to trackHandler.getNearestPoint when snapping a chosen position onto a
	 * known point, in whatever unit that method uses.
	 */
	private static final int NEARBY_POINTS_DISTANCE = 5;

	/**
	 * Dash pattern shared by all three route paints: 4 units drawn, then 16 skipped.
	 */
	private static final float[] PATH_EFFECT = { 4f, 16f };

	private Context context;
	/**
	 * These paints are also the keys of trackLayers, so each paint identifies one track slot, and
	 * putting a new track under a paint replaces the one drawn before.
	 */
	private Paint paintMainRoute, paintAlternativeRoute, paintShortestRoute;
	private TrackHandler trackHandler;
	/**
	 * LinkedHashMap keeps the order of first insertion (main, alternative, shortest, as clearRoute
	 * puts them), and later puts for an existing key keep that position, so the drawing order
	 * stays fixed.
	 */
	private LinkedHashMap<Paint, Track> trackLayers;
	private static AutoRouteLayer instance = null;
	private AlertDialog selectionDialog = null;
	private AlertDialog positionDialog = null;
	private View autoRouteSelectionDialogView = null;
	private View positionPointDialogView = null;
	private Configuration mConfig;
	private LinkedList<CheckPoint> checkPoints = new LinkedList<>();
	private LinkedList<CheckPoint> targetCheckPoints = new LinkedList<>();
	/**
	 * Last long-pressed position; onClick sets its point type (start, day or end), and
	 * addPointToRoute copies that type onto the snapped point.
	 */
	private LinePoint longPressPoint;
	/**
	 * Progress dialog shared by FindRouteTask and AsyncDrawer, created lazily by whichever runs
	 * first and set to null by reinitialize.
	 */
	private ProgressDialog dialog;
	/**
	 * Cleared while AsyncDrawer builds the first found route, so draw skips the limit circle until
	 * onPostExecute sets it again.
	 */
	private boolean drawCircle = true;
	/**
	 * An AsyncTask can execute only once, so addPathAsync and findWayAsync replace these two
	 * objects right after starting them.
	 */
	private AsyncDrawer asyncDrawer;
	private FindRouteTask routeFinder;
	private String[] speedValues;
	private String[] distanceDailyValues;

	/**
	 * The listener is set before reinitialize and clearRoute run, and clearRoute needs
	 * trackHandler to exist because it registers the handler's tracks in trackLayers.
	 */
	private AutoRouteLayer(Context context) {
		asyncDrawer = new AsyncDrawer();
		trackLayers = new LinkedHashMap<>();
		this.context = context;
		trackHandler = new TrackHandler(this);
		mConfig = Configuration.getInstance();
		paintMainRoute = AndroidGraphicFactory.INSTANCE.createPaint();
		paintAlternativeRoute = AndroidGraphicFactory.INSTANCE.createPaint();
		paintShortestRoute = AndroidGraphicFactory.INSTANCE.createPaint();
		trackHandler.setListener(new TrackHandler.OnAddPointListener() {
			// Map centre captured when validation of a new point begins; onPointAdded animates to
			// the new point only if the centre has not changed since, so panning during validation
			// is left alone.
			LatLong mapPosition = null;
			@Override
			public void onBeginPointValidation() {
				mapPosition = MapActivity.thisActivity.getMap().getModel()
						.mapViewPosition.getCenter();
			}

			@Override
			public void onPointAdded(LinePoint point) {
				if (MapActivity.thisActivity.getMap().getModel().mapViewPosition.getCenter().compareTo(mapPosition) == 0)
					MapActivity.thisActivity.getMap().getModel().mapViewPosition.animateTo(point);
			}

			@Override
			public void onAlternativeChanged(int index, int max, double distance) {
				Toast.makeText(AutoRouteLayer.this.context, MapActivity.thisActivity.getString(R.string.alternative_changed, index, max, distance), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onNoAlternatives(int reason) {
				if (reason == 0) {
					Toast.makeText(AutoRouteLayer.this.context, R.string.no_path_to_show, Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(AutoRouteLayer.this.context, R.string.no_alternatives_found, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAlternativeTrackChanged(Track track) {
				// The alternative paint is already a key, so this swaps the drawn track without
				// changing the drawing order.
				AutoRouteLayer.this.trackLayers.put(paintAlternativeRoute, track);
			}

			@Override
			public void onUnableToUndo() {

			}

			@Override
			public void onTrackBegin() {
				MapActivity.thisActivity.onTrackBegin();
			}

			@Override
			public void onTrackEnd() {
				MapActivity.thisActivity.onTrackEnd();
			}
		});
		// Both arrays are read once here and passed to drawLimitCircle on every draw.
		speedValues = context.getResources().getStringArray(R.array.standard_speed_values);
		distanceDailyValues = context.getResources().getStringArray(R.array.max_drive_time_daily_values);
		reinitialize();
		clearRoute();
		routeFinder = new FindRouteTask();
	}

	/**
	 * Creates the instance with the application context; an existing instance keeps whatever
	 * context it was last given.
	 */
	public static AutoRouteLayer getInstance() {
		if (instance == null)
			instance = new AutoRouteLayer(Application.getInstance());
		return instance;
	}

	/**
	 * An existing instance has its context replaced, so later dialogs, toasts and progress dialogs
	 * are built with the caller's context.
	 */
	public static AutoRouteLayer getInstance(Context context) {
		if (instance == null)
			instance = new AutoRouteLayer(context);
		else
			instance.context = context;
		return instance;
	}

	/**
	 * Resets the paints, reading the alternative colour from Configuration on each call so a
	 * changed setting takes effect, and drops both dialogs and their cached views so the next long
	 * press or position dialog inflates and builds them again.
	 */
	public void reinitialize() {
		paintMainRoute.setColor(0xFFFF0000);
		paintMainRoute.setStrokeWidth(8);
		paintMainRoute.setStyle(Style.STROKE);
		paintMainRoute.setDashPathEffect(PATH_EFFECT);

		paintAlternativeRoute.setColor(mConfig.getAlternateRouteColor());
		paintAlternativeRoute.setStrokeWidth(8);
		paintAlternativeRoute.setStyle(Style.STROKE);
		paintAlternativeRoute.setDashPathEffect(PATH_EFFECT);

		paintShortestRoute.setColor(0xFFFF0000);
		paintShortestRoute.setStrokeWidth(8);
		paintShortestRoute.setStyle(Style.STROKE);
		paintShortestRoute.setDashPathEffect(PATH_EFFECT);

		// dismiss can throw, for example when the dialog's window is gone; the exception is
		// printed so the rest of the reset still runs.
		if (selectionDialog != null) {
			try {
				selectionDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (positionDialog != null) {
			try {
				positionDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Nulling the dialogs together with their views matters: onLongPress attaches listeners
		// only while selectionDialog is null, and inflates only while the view is null.
		selectionDialog = null;
		positionDialog = null;
		autoRouteSelectionDialogView = null;
		positionPointDialogView = null;
		dialog = null;
	}

	@Override
	public void onDestroy() {
		try {
			if (dialog != null)
				dialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paths of all tracks are drawn before any points, so points sit on top of every line.
	 */
	@Override
	public void draw(BoundingBox boundingBox, byte i, Canvas canvas, Point topLeftPoint) {
		for (Paint paint: trackLayers.keySet()) {
			Track layer = trackLayers.get(paint);
			layer.drawPath(canvas, topLeftPoint, paint);
		}
		for (Track layer: trackLayers.values()) {
			layer.drawPoints(canvas, topLeftPoint);
		}
		if (drawCircle) {
			LinePoint finalPoint = trackHandler.getFinalPoint();
			if (finalPoint != null)
				finalPoint.drawLimitCircle(canvas, topLeftPoint, speedValues, distanceDailyValues, mConfig);
		}
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		LinePoint tapPoint = new LinePoint(tapLatLong);
		if (trackHandler.getMainTrack().onTap(tapPoint, true, trackHandler.getDistance()))
			return true;
		return super.onTap(tapLatLong, layerXY, tapXY);
	}

	@Override
	public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
		longPressPoint = new LinePoint(tapLatLong);
		if (autoRouteSelectionDialogView == null) {
			autoRouteSelectionDialogView = MapActivity.thisActivity.getLayoutInflater().inflate(R.layout.dialog_autoroute_selection, null);
		}
		Button SetAPoi = autoRouteSelectionDialogView.findViewById(R.id.btnSetAPoi);
		Button SetRouteStart = autoRouteSelectionDialogView.findViewById(R.id.btnSetRouteStart);
		Button SetRouteDayPoint = autoRouteSelectionDialogView.findViewById(R.id.btnSetRouteDayPoint);
		Button SetRouteEndPoint = autoRouteSelectionDialogView.findViewById(R.id.btnSetRouteEndPoint);
		Button SaveRoute = autoRouteSelectionDialogView.findViewById(R.id.btnSaveRoute);
		Button ClearRoute = autoRouteSelectionDialogView.findViewById(R.id.btnClearRoute);
		Button UndoRoute = autoRouteSelectionDialogView.findViewById(R.id.btnUndoRoute);
		Button Cancel = autoRouteSelectionDialogView.findViewById(R.id.btnCancel);
		// The POI button is hidden when the POI module is inactive; otherwise its label depends on
		// whether the press hits an existing POI.
		if (!PoiModule.isActive()) {
			SetAPoi.setVisibility(View.GONE);
		}
		else {
			if (MapActivity.thisActivity.poisLayer.checkClick(longPressPoint)) {
				SetAPoi.setText(R.string.edit_poi);
			}
			else {
				SetAPoi.setText(R.string.add_poi);
			}
		}
		// Listeners are attached only when the dialog is first built; the reused view keeps them
		// on later presses.
		if (selectionDialog == null) {
			SetAPoi.setOnClickListener(this);
			SetRouteStart.setOnClickListener(this);
			SetRouteDayPoint.setOnClickListener(this);
			SetRouteEndPoint.setOnClickListener(this);
			SaveRoute.setOnClickListener(this);
			ClearRoute.setOnClickListener(this);
			UndoRoute.setOnClickListener(this);
			Cancel.setOnClickListener(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(autoRouteSelectionDialogView);
			builder.setCancelable(true);
			builder.setTitle(R.string.what_do_you_want);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			selectionDialog = builder.create();
		}
		// Example: with a start but no end, Start is hidden while Day, End and Clear are shown.
		if (trackHandler.hasStart()) {
			SetRouteStart.setVisibility(View.GONE);
			SetRouteDayPoint.setVisibility(View.VISIBLE);
			SetRouteEndPoint.setVisibility(View.VISIBLE);
			ClearRoute.setVisibility(View.VISIBLE);
		}
		else {
			SetRouteStart.setVisibility(View.VISIBLE);
			SetRouteDayPoint.setVisibility(View.GONE);
			SetRouteEndPoint.setVisibility(View.GONE);
			ClearRoute.setVisibility(View.GONE);
		}
		// Undo is offered only once a day point exists.
		if (trackHandler.hasDayPoint()) {
			UndoRoute.setVisibility(View.VISIBLE);
		}
		else {
			UndoRoute.setVisibility(View.GONE);
		}
		// This check runs after the start check and overrides it: once an end exists, Day and End
		// are hidden again and Save is shown.
		if (trackHandler.hasEnd()) {
			SetRouteDayPoint.setVisibility(View.GONE);
			SetRouteEndPoint.setVisibility(View.GONE);
			SaveRoute.setVisibility(View.VISIBLE);
		}
		else {
			SaveRoute.setVisibility(View.GONE);
		}
		selectionDialog.show();
		// Returning true consumes the long press so lower layers do not receive it.
		return true;
	}

	/**
	 * The first call inflates and wires the position dialog; every call clears the search bar and
	 * lists objects near longPressPoint within the selected range before showing it.
	 */
	public void launchPointPositionSelectionDialog() {
		// Spinner choices, parsed back to int as the search range.
		final String[] rangeDistanceArray = {"1", "2", "3", "4", "5"};
		if (positionPointDialogView == null) {
			positionPointDialogView = MapActivity.thisActivity.getLayoutInflater().inflate(R.layout.dialog_autoroute_set_point, null);
			Button SetActualPosition = positionPointDialogView.findViewById(R.id.btnSetActualPosition);
			Button Cancel = positionPointDialogView.findViewById(R.id.btnCancel);
			Spinner rangeSpinner = positionPointDialogView.findViewById(R.id.rangeSpinner);
			ListView nearObjectsList = positionPointDialogView.findViewById(R.id.nearObjectsList);
			EditText searchBar = positionPointDialogView.findViewById(R.id.searchBar);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(positionPointDialogView);
			builder.setCancelable(true);
			builder.setTitle(R.string.set_position_of_point);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			positionDialog = builder.create();
			rangeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, rangeDistanceArray));
			// One SearchTask is shared by the text watcher; execute overwrites all of its values
			// before each run.
			SearchTask searchTask = new SearchTask(nearObjectsList, null, null, 0);

			SetActualPosition.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addPointToRoute(null);
				}
			});
			Cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					positionDialog.hide();
				}
			});
			rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					filterList(nearObjectsList, longPressPoint, null, Integer.parseInt(rangeDistanceArray[rangeSpinner.getSelectedItemPosition()]));
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			searchBar.addTextChangedListener(new TextWatcher() {
				int last = 0;
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					// Example: typing "ab" searches by text with range 0; deleting back to "a"
					// after having more than one character lists by range again; typing "a" into
					// an empty bar does nothing, because last was at most 1.
					if (charSequence.length() > 1)
						searchTask.execute(longPressPoint, charSequence.toString(), 0);
					else if (last > 1) {
						searchTask.execute(longPressPoint, null, Integer.parseInt(rangeDistanceArray[rangeSpinner.getSelectedItemPosition()]));
					}
					last = charSequence.length();
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}
		EditText searchBar = positionPointDialogView.findViewById(R.id.searchBar);
		ListView nearObjectsList = positionPointDialogView.findViewById(R.id.nearObjectsList);
		Spinner rangeSpinner = positionPointDialogView.findViewById(R.id.rangeSpinner);
		searchBar.setText("");
		filterList(nearObjectsList, longPressPoint, null, Integer.parseInt(rangeDistanceArray[rangeSpinner.getSelectedItemPosition()]));
		positionDialog.show();
	}

	/**
	 * Debounces list updates: execute stores the new values, drops any pending post of itself and
	 * posts again 300 ms later, so only the last call in a burst of keystrokes runs filterList.
	 */
	public final class SearchTask implements Runnable {
		private LinePoint tapLatLong;
		private String searchString;
		private double distanceRange;
		private final ListView nearObjectsList;

		public final Handler handler;

		public SearchTask(ListView nearObjectsList, LinePoint tapLatLong, String searchString, double distanceRange) {
			this.nearObjectsList = nearObjectsList;
			this.tapLatLong = tapLatLong;
			this.searchString = searchString;
			this.distanceRange = distanceRange;
			// Handler() binds to the Looper of the constructing thread, so run executes on that
			// thread; here that is the thread building the dialog, which filterList needs because
			// it changes a ListView.
			this.handler = new Handler();
		}

		@Override
		public void run() {
			filterList(nearObjectsList, tapLatLong, searchString, distanceRange);
		}

		public void execute(LinePoint tapLatLong, String searchString, double distanceRange) {
			this.tapLatLong = tapLatLong;
			this.searchString = searchString;
			this.distanceRange = distanceRange;
			this.handler.removeCallbacks(this);
			this.handler.postDelayed(this, 300);
		}
	}

	/**
	 * Queries ObjectsManager synchronously and installs a new adapter each time; the resource id
	 * passed to ArrayAdapter goes unused because getView inflates its own row layout.
	 */
	private void filterList(ListView nearObjectsList, LatLong tapLatLong, String searchString, double distanceRange) {
		final List<Feature> nearObjects = ObjectsManager.getNearObjectsForAutoRoute(new GeoPoint(tapLatLong.latitude,tapLatLong.longitude), distanceRange, searchString);
		nearObjectsList.setAdapter(new ArrayAdapter<Feature>(context, -1, nearObjects) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Feature object = getItem(position);
				if (convertView == null) {
					convertView = View.inflate(getContext(), R.layout.near_object_point_item, null);
				}
				TextView objectName = convertView.findViewById(R.id.objectName);
				objectName.setText(FeatureUtils.getDisplayTypeAndName(context, object, object.getType()));
				// A fresh listener is set on every getView, so a recycled row's button always adds
				// the feature currently shown in that row.
				convertView.findViewById(R.id.btnUseThis).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addPointToRoute(object);
					}
				});
				return convertView;
			}
		});
	}

	/**
	 * Builds a tap point typed by whether a reference exists, snaps the position to the nearest
	 * known point within the radius, and only when that succeeds records the tap point with its
	 * distance to the snapped point; returns the snapped point or null.
	 */
	private LinePoint loadNearPoints(double tapLatitude, double tapLongitude, Reference reference) {
		LinePoint tapPoint = new LinePoint(tapLatitude, tapLongitude,
				reference == null ? LinePoint.PointType.ROUTE_TAP_POINT : LinePoint.PointType.ROUTE_BLINKING_TAP_POINT, 0);
		LinePoint savedTapPoint = trackHandler.getNearestPoint(new LinePoint(tapLatitude, tapLongitude), NEARBY_POINTS_DISTANCE);
		if (savedTapPoint != null) {
			tapPoint.setDistance(tapPoint.distanceTo(savedTapPoint));
			trackHandler.addTapPoint(tapPoint, reference);
		}
		return savedTapPoint;
	}

	/**
	 * A null object means the long-press position itself is used; otherwise the feature's position
	 * is used and the feature is passed as the reference.
	 */
	private void addPointToRoute( final Feature object) {
		LinePoint savedTapPoint;
		if (object == null)
			savedTapPoint = loadNearPoints(longPressPoint.latitude, longPressPoint.longitude, null);
		else {
			savedTapPoint = loadNearPoints(object.getPosition().getLatitude(), object.getPosition().getLongitude(), object);
		}
		// The dialog is hidden only on success, so after the no-near-point toast the user can
		// still pick another object.
		if (savedTapPoint != null) {
			positionDialog.hide();
			// The snapped point takes the type chosen in onClick before the handler adds it.
			savedTapPoint.setPointType(longPressPoint.getPointType());
			trackHandler.add(savedTapPoint);
		}
		else {
			Toast.makeText(context, R.string.no_near_point, Toast.LENGTH_SHORT).show();
		}
	}

	public void changeAlternativeRoute(int index) {
		trackHandler.changeAlternative(index);
	}

	/**
	 * onPreExecute sets up the progress dialog with one step per way, doInBackground appends the
	 * route's points to the track line, and onPostExecute restores the limit circle and hides the
	 * dialog.
	 */
	private class AsyncDrawer extends AsyncTask<Void, Integer, Void> {
		private Route path;
		private int progress = 0;
		private Track track;
		public void setPath(Route path, Track track) {
			this.track = track;
			this.path = path;
		}
		@Override
		protected void onPreExecute() {
			// Reference comparison: only drawing the first entry of the found routes hides the
			// limit circle.
			if (path == trackHandler.getFoundRoutes().getFirst())
				drawCircle = false;
			if (dialog == null) {
				dialog = new ProgressDialog(context);
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setCancelable(false);
			}
			progress = 0;
			dialog.setMessage(MapActivity.thisActivity.getString(R.string.drawing_route));
			dialog.setMax(path.wayList.size());
			dialog.setProgress(progress);
			dialog.show();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			// Example: for ways A, B, C the track gets A from the last point's index to A's end,
			// all of B, then C from index 0 to the final point's index, and finally the final
			// point itself, with progress reaching 3 out of 3.
			LinkedList<Way> wayList = path.wayList;
			LinePoint actualPoint = trackHandler.getLastPoint();
			LinePoint finalPoint = trackHandler.getFinalPoint();
			LinkedList<LinePoint> targetList = track.getTrackLine().getLinePointList();
			if (wayList.size() > 1) {
				Way w = wayList.getFirst();
				drawInRange(targetList, w, w.findPointIndex(actualPoint), w.pointsCount() - 1);
				for (int i = 1, s = wayList.size() - 1; i < s; i++) {
					drawAll(targetList, wayList.get(i));
				}
				w = wayList.getLast();
				drawInRange(targetList, w, 0, w.findPointIndex(finalPoint));
			}
			else {
				Way w = wayList.getFirst();
				// A single way is copied only between the two points; if the first index exceeds
				// the last, nothing is added except the final point.
				drawInRange(targetList, w, w.findPointIndex(actualPoint), w.findPointIndex(finalPoint));
			}
			targetList.add(finalPoint);
			return null;
		}

		private void drawInRange(LinkedList<LinePoint> targetList, Way way, int firstIndex, int lastIndex) {
			LinkedList<LinePoint> list = way.getPoints();
			// Both indices are inclusive, and each call counts as one progress step.
			while (firstIndex <= lastIndex) {
				targetList.add(list.get(firstIndex++));
			}
			publishProgress(++progress);
		}
		private void drawAll(LinkedList<LinePoint> targetList, Way way) {
			// Middle ways load their points before reading them; drawInRange reads points without
			// loading them first.
			way.loadPoints();
			LinkedList<LinePoint> list = way.getPoints();
			for (LinePoint point: list) {
				targetList.add(point);
			}
			publishProgress(++progress);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			drawCircle = true;
			try {
				// hide rather than dismiss keeps the same ProgressDialog reusable by the next
				// task.
				if (dialog.isShowing())
					dialog.hide();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Searches in the background from the handler's final point to target and keeps found routes
	 * in a TreeMap ordered by distance; routes with exactly equal distance replace one another.
	 */
	public final class FindRouteTask extends AsyncTask<Void, Integer, Void> {
		private LinePoint target;
		private TreeMap<Double, Route> foundRoutes;

		@Override
		protected Void doInBackground(Void... voids) {
			foundRoutes = findWayTo(target);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// On success the routes go to trackHandler, which builds tracks, and the shortest one
			// is registered under its own paint.
			if (!foundRoutes.isEmpty()) {
				trackHandler.addFoundRoutes(foundRoutes, target);
				trackHandler.initializeTracks();
				trackLayers.put(paintShortestRoute, trackHandler.getShortestTrack());
				Toast.makeText(context, MapActivity.thisActivity.getString(R.string.current_distance, trackHandler.getDistance()), Toast.LENGTH_SHORT).show();
			}
			else {
				// With no route, progress is hidden, a toast names the target, and when boat
				// dimensions are in use a dialog also offers to turn them off and save that
				// setting.
				if (dialog.isShowing())
					dialog.hide();
				if (Settings.getInstance().useBoatForAutoRoute()) {
					new AlertDialog.Builder(context).setTitle(context.getString(R.string.no_path_found_to_point, target))
							.setMessage(R.string.no_path_found_to_point_for_boat).setPositiveButton(R.string.ok, null)
							.setPositiveButton(R.string.disable_boat_dimensions, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Settings s = Settings.getInstance();
									s.useBoatForAutoRouteEnabled(false);
									s.save();
								}
							}).show();
				}
				Toast.makeText(context, MapActivity.thisActivity.getString(R.string.no_path_found_to_point, target), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setProgress(values[0]);
		}

		public void setTarget(LinePoint target) {
			this.target = target;
		}

		private TreeMap<Double, Route> findWayTo(LinePoint target) {
			// The search always starts from the handler's current final point, so each new point
			// extends the route from its last end.
			return findRoutesTo(trackHandler.getFinalPoint(), target);
		}

		private TreeMap<Double, Route> findRoutesTo(LinePoint actualPoint, LinePoint target) {
			Way actualWay = actualPoint.getWay(), targetWay = target.getWay();
			targetWay.loadPoints();
			actualWay.loadPoints();
			TreeMap<Double, Route> foundRoutes = new TreeMap<>();
			TreeMap<Double, Route> routeTree = new TreeMap<>();
			// When both points lie on the same way, a direct route along that way, reversed if the
			// target comes first, is stored before any graph search.
			if (actualWay == targetWay) {
				Route route = new Route();
				if (actualWay.findPointIndex(actualPoint) < targetWay.findPointIndex(target)) {
					route.distance = actualWay.calculateDistance(actualPoint, target);
					route.wayList.add(actualWay);
				}
				else {
					route.distance = actualWay.calculateDistance(target, actualPoint);
					route.wayList.add(actualWay.reverse());
				}
				foundRoutes.put(route.distance, route);
			}
			// Two seeds start the search: the way itself, costing
			// calculateDistanceFrom(actualPoint), and its reverse, costing
			// calculateDistanceTo(actualPoint); if both costs are equal, the second put replaces
			// the first.
			double x;
			Route route = new Route();
			route.wayList.add(actualWay);
			route.distance = x = actualWay.calculateDistanceFrom(actualPoint);
			routeTree.put(x, route);
			Route reverseRoute = new Route();
			reverseRoute.wayList.add(actualWay.reverse());
			reverseRoute.distance = x = actualWay.calculateDistanceTo(actualPoint);
			routeTree.put(x, reverseRoute);
			Log.d("AutoRoute", String.format("Total %.2f target %.2f source %.2f :: %.2f",
					actualWay.getDistance(), route.distance, reverseRoute.distance, actualWay.calculateDistance()));
			// Both end ways are blocked during the search so expansion never re-enters them; the
			// target way is instead appended when one of its endpoints is reached, and both block
			// states are restored afterwards.
			actualWay.saveBlockState();
			targetWay.saveBlockState();
			actualWay.block();
			targetWay.block();
			findRouteTo(target, routeTree, foundRoutes);
			actualWay.loadBlockState();
			targetWay.loadBlockState();
			return foundRoutes;
		}

		// Expands routes in order of their distance until the way of the target is reached
		private void findRouteTo(LinePoint target, TreeMap<Double, Route> routeTree, TreeMap<Double, Route> foundRoutes) {
			// Each step takes the cheapest route; the first arrival at a checkpoint raises round,
			// which serves as the progress value, and the checkpoint keeps the lowest distance
			// seen. After the loop, resetDistances clears the distances left in the shared graph.
			LinkedList<Route> rejectedRoutes = new LinkedList<>();
			BoatInfo boatInfo = BoatInfo.get();
			// With alternatives off, a direct same-way route already ends the search.
			if (!boatInfo.isUseAutoRouteAlternativesEnabled() && !foundRoutes.isEmpty())
				return;
			int round = 1;
			while (!routeTree.isEmpty()) {
				Route route = routeTree.remove(routeTree.firstKey());
				CheckPoint checkPoint = route.getLastCheckPoint();
				// Example: a checkpoint first reached at 12.5 raises round and stores 12.5; a
				// later route arriving at 15 leaves 12.5 in place and is rejected further down.
				if (checkPoint.shortestDistance == Double.MAX_VALUE)
					round++;
				if (checkPoint.shortestDistance > route.distance)
					checkPoint.shortestDistance = route.distance;
				publishProgress(round);
				Way targetWay = target.getWay();
				CheckPoint targetSource = targetWay.getSource(), targetTarget = targetWay.getTarget();
				// The target check comes before the shortest-distance test, so with alternatives
				// on, a longer route reaching an endpoint of the target way is still recorded.
				if (checkPoint == targetSource || checkPoint == targetTarget) {
					if (checkPoint == targetSource) route.wayList.add(targetWay); else route.wayList.add(targetWay.reverse());
					route.distance += checkPoint == targetSource ? targetWay.calculateDistanceTo(target) : targetWay.calculateDistanceFrom(target);
					// If none are stored yet, the route is kept; if the shortest stored route has
					// several ways, it is kept too; if the shortest stored route is a single way,
					// only multi-way routes are added.
					if (foundRoutes.isEmpty())
						foundRoutes.put(route.distance, route);
					else if (foundRoutes.firstEntry().getValue().wayList.size() > 1)
						foundRoutes.put(route.distance, route);
					else if (route.wayList.size() > 1) {
						foundRoutes.put(route.distance, route);
					}
					// Without alternatives, the first completed route ends the search; with them,
					// the loop runs until the queue is empty.
					if (!boatInfo.isUseAutoRouteAlternativesEnabled() && !foundRoutes.isEmpty()) {
						break;
					}
					continue;
				}
				// Only a route that still holds its checkpoint's best distance is expanded;
				// adjacent ways are skipped when blocked or when they lead to a checkpoint already
				// on the route, which keeps routes free of cycles.
				if (route.distance == checkPoint.shortestDistance) {
					for (Way w: checkPoint.getAdjacentWays()) {
						if (w.isBlocked() || route.contains(w.getTarget()))
							continue;
						double distance = route.distanceToEndOf(w);
						Route newRoute = new Route();
						newRoute.wayList.addAll(route.wayList);
						newRoute.wayList.add(w);
						newRoute.distance = distance;
						routeTree.put(distance, newRoute);
					}
				}
				else {
					rejectedRoutes.add(route);
				}
			}
			TrackHandler.getGraph().resetDistances();
			rejectedRoutes.clear();
		}
	}

	/**
	 * Reuses the shared progress dialog with the handler's maxProgress as its maximum, then starts
	 * the search on the thread pool and prepares a fresh task for the next call.
	 */
	public void findWayAsync(LinePoint target) {
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
		}
		dialog.setMessage(MapActivity.thisActivity.getString(R.string.calculating_route));
		dialog.setMax(trackHandler.maxProgress());
		dialog.setProgress(0);
		dialog.show();
		routeFinder.setTarget(target);
		routeFinder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		routeFinder = new FindRouteTask();
	}

	/**
	 * Starts drawing on the thread pool and prepares a fresh drawer, since each AsyncTask runs
	 * only once.
	 */
	public final void addPathAsync(Track track, Route path) {
		asyncDrawer.setPath(path, track);
		asyncDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		asyncDrawer = new AsyncDrawer();
	}

	/**
	 * Does nothing without a start point; otherwise names the main track, stores the alternative,
	 * passes the track to the activity to save, and clears the route.
	 */
	public final void saveRoute(String name) {
		if (trackHandler.hasStart()) {
			trackHandler.getMainTrack().setName(name);
			trackHandler.storeAlternative();
			MapActivity.thisActivity.saveTrack(trackHandler.getMainTrack());
			clearRoute();
		}
	}

	/**
	 * After clearing, registers whatever tracks the handler now returns, so draw uses those tracks
	 * instead of earlier objects.
	 */
	public final void clearRoute() {
		trackHandler.clearTracks();
		trackLayers.put(paintMainRoute, trackHandler.getMainTrack());
		trackLayers.put(paintAlternativeRoute, trackHandler.getAlternativeTrack());
		trackLayers.put(paintShortestRoute, trackHandler.getShortestTrack());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSetAPoi:
				selectionDialog.hide();
				// POI editing is delegated to the POI layer's own long-press handling at the same
				// point.
				MapActivity.thisActivity.poisLayer.onLongPress(longPressPoint, null, null);
				break;
			case R.id.btnSetRouteStart:
				if (!trackHandler.hasStart()) {
					selectionDialog.hide();
					longPressPoint.setPointType(LinePoint.PointType.ROUTE_START_POINT);
					launchPointPositionSelectionDialog();
				}
				break;
			case R.id.btnSetRouteDayPoint:
				if (trackHandler.hasStart() && !trackHandler.hasEnd()) {
					selectionDialog.hide();
					longPressPoint.setPointType(LinePoint.PointType.ROUTE_DAY_POINT);
					launchPointPositionSelectionDialog();
				}
				break;
			case R.id.btnSetRouteEndPoint:
				if (trackHandler.hasStart() && !trackHandler.hasEnd()) {
					selectionDialog.hide();
					longPressPoint.setPointType(LinePoint.PointType.ROUTE_END_POINT);
					launchPointPositionSelectionDialog();
				}
				break;
			case R.id.btnSaveRoute:
				if (trackHandler.hasStart() && trackHandler.hasEnd()) {
					selectionDialog.hide();
					// The name is trimmed, and saveRoute is called only for a non-empty name.
					final EditText input = new EditText(context);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.autoroute_new_route_save);
					builder.setCancelable(true);
					builder.setView(input);
					builder.setMessage(R.string.new_autoroute_name);
					builder.setNegativeButton(context.getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(R.string.save_route, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = input.getText().toString().trim();
							if (!name.isEmpty()) {
								dialog.dismiss();
								saveRoute(name);
							}
							else {
								Toast.makeText(context, R.string.input_a_name_for_you_track, Toast.LENGTH_SHORT).show();
							}
						}
					});
					builder.show();
				}
				break;
			case R.id.btnClearRoute:
				selectionDialog.hide();
				clearRoute();
				requestRedraw();
				break;
			case R.id.btnUndoRoute:
				selectionDialog.hide();
				trackHandler.undo();
				// Undo may change the handler's tracks, so all three are registered again before
				// redrawing.
				trackLayers.put(paintMainRoute, trackHandler.getMainTrack());
				trackLayers.put(paintAlternativeRoute, trackHandler.getAlternativeTrack());
				trackLayers.put(paintShortestRoute, trackHandler.getShortestTrack());
				requestRedraw();
				Log.d("Undo", "tracks " + trackLayers.size());
				break;
			// Only the selection dialog's Cancel reaches this case; the position dialog's Cancel
			// has its own listener.
			case R.id.btnCancel:
				selectionDialog.hide();
				if (positionDialog != null)
					positionDialog.hide();
				break;
		}
	}

	/**
	 * Returns false without creating an instance when none exists yet.
	 */
	public static boolean hasStart() {
		return instance != null && instance.trackHandler.hasStart();
	}
}
