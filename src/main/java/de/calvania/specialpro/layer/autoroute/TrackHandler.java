/*
 * Builds a routed track leg by leg and lets the user step through candidate routes for the newest
 * leg. The first point passed to add starts mainTrack, and later points go to the layer's
 * asynchronous way search. Each set of routes handed to addFoundRoutes first commits the previous
 * leg's selected candidate into mainTrack and distance, then records a History. changeAlternative
 * picks which candidate fills alternativeTrack, whose track is built once per Route and cached.
 * undo pops History records in reverse order, and the static graph is shared by all instances.
 */
package de.calvania.specialpro.layer.autoroute;

import android.os.AsyncTask;
import android.util.Log;

import de.calvania.specialpro.layer.AutoRouteLayer;
import de.calvania.specialpro.models.features.Reference;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialprostd.database.GraphDataSource;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

public final class TrackHandler implements History.Listener {
	private final AutoRouteLayer autoRouteLayer;
	private final LinkedList<Route> foundRoutes = new LinkedList<>();
	private final LinkedList<History> histories = new LinkedList<>();

	/**
	 * Caps how many of the found routes changeAlternative cycles through.
	 */
	private static final int MAX_ALTERNATIVES = 8;
	private Track mainTrack = new Track();
	private Track shortestTrack = new Track();
	private Track alternativeTrack = new Track();
	/**
	 * Route does not override equals or hashCode, so entries are keyed by object identity.
	 */
	private HashMap<Route, Track> trackCache = new HashMap<>();
	/**
	 * Shared by all instances and assigned from a background thread; it is null until loading
	 * finishes, and stays null if loading fails.
	 */
	private static Graph graph;
	private int alternativeIndex = 0;
	private double distance = 0d;
	private OnAddPointListener listener = null;
	private LinePoint lastPoint, finalPoint;

	public TrackHandler(AutoRouteLayer autoRouteLayer) {
		this.autoRouteLayer = autoRouteLayer;
		// Loading starts only while the shared graph is still null, such as on the first instance
		// or after a failed load, and it runs on the thread pool.
		if(graph == null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						GraphDataSource gds = GraphDataSource.getInstance();
						gds.open();
						graph = gds.loadGraphData();
					} catch(SQLException | android.database.SQLException s) {
						// Android's too (routes.db missing): no graph, the map runs on.
						s.printStackTrace();
						//toDo Error behaviour
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public final int maxProgress() {
		// Returns zero while the graph is not loaded.
		if(graph == null) return 0;
		return graph.checkPointCount();
	}

	public static Graph getGraph() {
		return graph;
	}

	public void initializeTracks() {
		this.setAlternativeTrack(0);
		// Aliases the first candidate's track, so the lowest-keyed route is also the shortest
		// track.
		shortestTrack = alternativeTrack;
	}

	private void setAlternativeTrack(int index) {
		alternativeIndex = index;
		Track temp;
		// On a cache miss, the empty track is announced and cached at once while addPathAsync
		// fills it later, so listeners may see it before it has points. An index outside
		// foundRoutes throws.
		if((temp = trackCache.get(foundRoutes.get(index))) == null) {
			alternativeTrack = new Track();
			if(listener != null) {
				listener.onAlternativeTrackChanged(alternativeTrack);
			}
			autoRouteLayer.addPathAsync(alternativeTrack, foundRoutes.get(index));
			trackCache.put(foundRoutes.get(index), alternativeTrack);
		} else {
			alternativeTrack = temp;
			if(listener != null) {
				listener.onAlternativeTrackChanged(alternativeTrack);
			}
		}
	}

	public double getDistance() {
		// Returns the committed distance of earlier legs plus the selected candidate's distance,
		// or only the committed part when there are no candidates.
		return (foundRoutes.size() > 0) ? distance + foundRoutes.get(alternativeIndex).distance : distance;
	}

	/**
	 * Changes the current alternative track.
	 *
	 * @param offset Offset to the current track to show.
	 */
	public final void changeAlternative(int offset) {
		// Number of visible alternatives in the UI
		int nAlternatives = MAX_ALTERNATIVES < foundRoutes.size() ? MAX_ALTERNATIVES : foundRoutes.size();
		// If we got more than one alternative
		if(foundRoutes.size() > 1)
		{
			// If the index hasn't changed the current alternative would be shown
			int currentInsertIndex = alternativeIndex;
			int lastInsertIndex = currentInsertIndex;

			// The new current alternative
			currentInsertIndex += offset;

			//Compute the new index, wrapping negative offsets into range
			currentInsertIndex %= nAlternatives;
			// Java's remainder keeps the sign of the dividend. For example, index 0, offset -1 and
			// five routes give -1 % 5 = -1, plus 5 = 4, the last route. With twelve routes, index
			// 7 plus 1 gives 8 % 8 = 0, so routes after the eighth are never shown.
			if(currentInsertIndex < 0) currentInsertIndex += nAlternatives;

			// If the index has changed or the alternative layer is empty (we refuse to show an empty layer)
			if(currentInsertIndex != lastInsertIndex || !alternativeTrack.hasPoints()) {
				setAlternativeTrack(currentInsertIndex);
				// The final marker shows the chosen candidate's distance, and the listener gets a
				// 1-based selection and the total including committed legs.
				finalPoint.setDistance(foundRoutes.get(
						alternativeIndex).distance);
				finalPoint.reloadBitmap();
				if(listener != null) {
					listener.onAlternativeChanged(alternativeIndex + 1, nAlternatives, distance + finalPoint.getDistance());
				}
			}

		}
		else
		{
			//Nothing changed
			if(listener != null) {
				// With zero or one route, the selection stays where it is and only the count is
				// reported.
				listener.onNoAlternatives(foundRoutes.size());
			}
		}
	}

	public final LinePoint getFinalPoint() {
		return finalPoint;
	}

	public final LinkedList<Route> getFoundRoutes() {
		return foundRoutes;
	}

	public void addFoundRoutes(TreeMap<Double, Route> newFoundRoutes, LinePoint mP) {
		// Skipped on the first routed leg, when there is no earlier candidate to commit.
		if(!foundRoutes.isEmpty()) storeAlternative();
		// The snapshot is taken after that commit and before any other state changes, so undo
		// restores the previous points and the distance that includes the committed leg.
		histories.add(new History(lastPoint, finalPoint, distance));
		shortestTrack = new Track();
		alternativeTrack = new Track();
		foundRoutes.clear();
		trackCache.clear();
		// TreeMap values come in ascending key order, so the first route has the lowest key; an
		// empty map makes getFirst below throw.
		foundRoutes.addAll(newFoundRoutes.values());

		mP.setDistance(foundRoutes.getFirst().distance);
		mP.setNumber(mainTrack.getTrackLine().getNextDayPointNumber());
		// The previous final point becomes the last point, and the new one becomes final.
		lastPoint = finalPoint;
		finalPoint = mP;
		mainTrack.getTrackLine().getIconPointList().add(mP);

		for(Route r: newFoundRoutes.values()) {
			Log.d("AutoRoute", "route found d: " + r.distance + " wc: "+r.wayList.size());
		}

		// Unlike setAlternativeTrack, these calls do not check listener for null, so setListener
		// must be called first.
		listener.onPointAdded(mP);
		if(mP.getPointType() == LinePoint.PointType.ROUTE_END_POINT) {
			listener.onTrackEnd();
		}
	}

	public void storeAlternative() {
		// Requires at least one found route; alternativeIndex selects whose distance and track are
		// committed.
		distance += foundRoutes.get(alternativeIndex).distance;
		mainTrack.addFrom(alternativeTrack);
	}

	public Track getShortestTrack() {
		return shortestTrack;
	}

	public void addTapPoint(LinePoint tapPoint, Reference feature) {
		mainTrack.getTrackLine().getTapPointList().add(tapPoint);
		if(feature != null) {
			// Only tap points with a feature get a node entry.
			mainTrack.getTrackLine().getTapObjectMap().put(tapPoint, feature.getNode());
		}
	}

	@Override
	public void undo(LinePoint lastPoint, LinePoint finalPoint, double distance) {
		this.lastPoint = lastPoint;
		this.finalPoint = finalPoint;
		this.distance = distance;
		alternativeIndex = 0;
		shortestTrack = new Track();
		alternativeTrack = new Track();
		foundRoutes.clear();
		trackCache.clear();
		Log.d("Undo", "revert to point "+finalPoint);
		Log.d("Undo", "size "+mainTrack.getTrackLine().getLinePointList().size());
		mainTrack.undo(finalPoint);
		Log.d("Undo", "size "+mainTrack.getTrackLine().getLinePointList().size());
	}

	public boolean hasDayPoint() {
		return mainTrack.getTrackLine().existRouteDayPoint();
	}

	public interface OnAddPointListener {
		void onPointAdded(LinePoint newPoint);
		void onAlternativeChanged(int selection, int colors, double distance);
		void onNoAlternatives(int size);
		void onAlternativeTrackChanged(Track alternativeTrack);
		void onBeginPointValidation();
		void onTrackBegin();
		void onTrackEnd();
		void onUnableToUndo();
	}

	public final void setListener(OnAddPointListener listener) {
		this.listener = listener;
	}

	public final Track getMainTrack() {
		return mainTrack;
	}

	public final Track getAlternativeTrack() {
		return alternativeTrack;
	}

	public final boolean hasStart() {
		return mainTrack.getTrackLine().existRouteStartPoint();
	}

	public final boolean hasEnd() {
		// Looks at shortestTrack, not mainTrack, so it reflects the current leg's lowest-keyed
		// candidate.
		return shortestTrack.getTrackLine().existRouteEndPoint();
	}

	public final void clearTracks() {
		mainTrack = new Track();
		alternativeTrack = new Track();
		shortestTrack = new Track();
		trackCache.clear();
		foundRoutes.clear();
		lastPoint = finalPoint = null;
		if(hasStart()) {
			listener.onTrackEnd();
		}
	}

	public final LinePoint getNearestPoint(LinePoint atTap, int tapPointMaxDist) {
		if(graph == null) return null;
		// The int limit is widened to double, and Graph multiplies it by 1000.
		return graph.getNearestPoint(atTap, tapPointMaxDist);
	}

	public final LinePoint getLastPoint() {
		return lastPoint;
	}

	public final void add(LinePoint aP) {
		// Fired before either branch, so validation is signalled even when routing continues
		// asynchronously.
		listener.onBeginPointValidation();
		if(hasStart()) {
			autoRouteLayer.findWayAsync(aP);
		} else {
			// Starting a track makes the point both last and final, resets distance and selection
			// to zero, and records no History.
			mainTrack.getTrackLine().getLinePointList().add(aP);
			alternativeIndex = 0;
			distance = 0;
			lastPoint = aP;
			finalPoint = aP;
			listener.onPointAdded(aP);
			listener.onTrackBegin();
		}
	}

	public final void undo() {
		// Each call reverts one addFoundRoutes; once all have been reverted, the listener is told
		// onUnableToUndo.
		if(!histories.isEmpty()) histories.removeLast().undo(this);
		else listener.onUnableToUndo();
	}
}
