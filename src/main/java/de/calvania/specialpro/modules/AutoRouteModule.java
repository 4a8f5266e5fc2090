package de.calvania.specialpro.modules;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.RunnableAsyncTask.SaveRouteAsyncTask;
import de.calvania.specialpro.adapters.RoutesAdapter;
import de.calvania.specialpro.dialogs.LoadingPointsDialog;
import de.calvania.specialpro.dialogs.SaveRouteDialog;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.layer.autoroute.VTMCheckPoint;
import de.calvania.specialpro.layer.autoroute.VTMRoute;
import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.features.ObstacleReference;
import de.calvania.specialpro.models.routes.DayPoint;
import de.calvania.specialpro.models.routes.DistanceLabeledPoint;
import de.calvania.specialpro.models.routes.EndPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.AutoRouteUtils.Graph;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.Runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.oscim.core.GeoPoint;

/**
 * The auto route module to calculate routes along the waterway graph
 */
public class AutoRouteModule implements SaveRouteDialog.SaveRouteListener {
    /**
     * Minimum distance in kilometres between the last track point and a new point before a route
     * is searched; 0.1 is 100 metres. Closer points only trigger a toast.
     */
    private static final double MINIMAL_AUTO_ROUTE_DISTANCE = 0.1;
    /**
     * The points placed by the user, in order. The last entry is the current target.
     * selectAlternative reads the entry before it, so it relies on at least two destinations.
     */
    private final LinkedList<VTMLinePoint> destinations;
    private final Graph graph;
    private final double distanceLimit;
    private VTMTrack track;
    private ArrayList<VTMRoute> foundRoutes;
    /**
     * Index into foundRoutes of the alternative on screen, or -1 when none is shown.
     */
    private int showingIndex;
    /**
     * Created lazily by getInstance. undo, refresh and isBuilding read this field directly, so
     * they never create the instance.
     */
    private static AutoRouteModule instance = null;

    private AutoRouteModule() {
        this.destinations = new LinkedList<>();
        this.track = new VTMTrack(true);
        this.foundRoutes = new ArrayList<>(4);
        this.showingIndex = -1;
        this.graph = Graph.getInstance();
        // Read once when the instance is created. clear() resets the other state but keeps this
        // value.
        this.distanceLimit = Settings.getInstance().getAutoRouteSearchKms();
    }

    public static boolean isActive() {
        return Module.AUTO_ROUTE.isAvailable();
    }

    /**
     * Get the track being build
     *
     * @return the track being build
     */
    public static VTMTrack getTrack() {
        return getInstance().track;
    }

    private static AutoRouteModule getInstance() {
        if (instance == null) {
            instance = new AutoRouteModule();
        }
        return instance;
    }

    /**
     * Change the alternative
     */
    public static void changeAlternative(MapInterface mi) {
        // Cycles through the alternatives. With 3 routes and index 2 showing, (2 + 1) % 3 selects
        // 0. Only the local copy is incremented; showingIndex changes inside selectAlternative.
        int showing = getInstance().showingIndex;
        if (showing == -1) {
            Toast.makeText(mi.getContext(), R.string.no_path_to_show, Toast.LENGTH_SHORT).show();
        } else if (instance.foundRoutes.size() < 2) {
            Toast.makeText(mi.getContext(), R.string.no_alternatives_found, Toast.LENGTH_SHORT).show();
        } else {
            int alt = ++showing % instance.foundRoutes.size();
            instance.selectAlternative(alt, mi);
        }
    }

    // ---------------------------- Edit mode ----------------------------

    static void addBlockable(GeoPoint geoPoint) {
        AutoRouteModule instance = getInstance();
        instance.graph.addBlockable(geoPoint, instance.distanceLimit);
    }

    static void removeBlockable(GeoPoint geoPoint) {
        getInstance().graph.removeBlockable(geoPoint);
    }

    static void addBlock(GeoPoint geoPoint) {
        getInstance().graph.addBlock(geoPoint);
    }

    static void removeBlock(GeoPoint geoPoint) {
        getInstance().graph.removeBlock(geoPoint);
    }

    /**
     * Makes the route at the given index current. It sets the total distance and the last
     * destination's segment distance, then replaces the part of the track after the second-to-last
     * destination. If the route has no points yet, a dialog on the UI thread loads them.
     * Out-of-range indices are only logged.
     */
    private void selectAlternative(final int newAlternativeNumber, final MapInterface mapInterface) {
        if (newAlternativeNumber >= 0 && newAlternativeNumber < foundRoutes.size()) {
            // Set the chosen alternative to current
            VTMRoute route = this.foundRoutes.get(newAlternativeNumber);
            track.setDistance(route.getTotalDistanceInKilometers());

            VTMLinePoint lastPoint = destinations.getLast();
            if (lastPoint instanceof DistanceLabeledPoint) {
                ((DistanceLabeledPoint) lastPoint).setDistance(route.getSegmentDistanceInKilometers());
            }

            if (route.points != null) {
                VTMLinePoint before = destinations.get(destinations.size() - 2);
                track.replaceFrom(before, route, lastPoint);
                RoutePainter.from(mapInterface).paint(instance.track);
            } else {
                Runner.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        new LoadingPointsDialog(mapInterface.getContext(), route, track, destinations, mapInterface).show();
                    }
                });
            }
            Runner.runOnUI(new Runnable() {
                @Override
                public void run() {
                    // The toast is shown only when this runs on the main looper.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Context ctx = mapInterface.getContext();
                        Toast.makeText(ctx, ctx.getString(R.string.alternative_changed, newAlternativeNumber + 1, foundRoutes.size(), track.getDistance()), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Updated even while a dialog is still loading the route's points.
            showingIndex = newAlternativeNumber;
        } else {
            Log.e("AutoRouteModule", String.format("Alternative %d invalid from size %d", newAlternativeNumber, foundRoutes.size()));
        }
    }

    /**
     * Does nothing if no instance was ever created.
     */
    public static void undo(MapInterface mapInterface) {
        if (instance != null) {
            instance.undoLastAction(mapInterface);
        }
    }

    /**
     * Removes the last destination and trims the track back to the new last one. Removing the only
     * destination clears everything. Nothing happens when the track has no points or there are no
     * destinations.
     */
    private void undoLastAction(MapInterface mapInterface) {
        if (track.hasPoints() && !destinations.isEmpty()) {
            VTMLinePoint removed = destinations.removeLast();
            showingIndex = -1;
            if (destinations.isEmpty()) {
                clear(mapInterface);
            } else {
                track.removeUntil(destinations.getLast());
                // The removed point's leg leaves the total
                if (removed instanceof DistanceLabeledPoint) {
                    track.setDistance(track.getDistance() - ((DistanceLabeledPoint) removed).getDistance());
                }
            }
            RoutePainter.from(mapInterface).paint(track);
        }
    }

    public static void clear(MapInterface mapInterface) {
        AutoRouteModule instance = getInstance();
        // The painter is cleared with the old track before it is replaced, so the drawn route
        // disappears. Blocks in the graph are kept.
        RoutePainter.from(mapInterface).clear(instance.track);
        instance.track = new VTMTrack(true);
        instance.foundRoutes = new ArrayList<>(0);
        instance.showingIndex = -1;
        instance.destinations.clear();
    }

    /**
     * Save the route to the database
     *
     * @param mapInterface the map in use
     */
    public static void save(MapInterface mapInterface) {
        new SaveRouteDialog(mapInterface, getInstance()).show();
    }

    // ---------------------------- Build route ----------------------------

    /**
     * Manually load the instance
     */
    public static void load() {
        getInstance();
    }

    /**
     * Add a point to the route. This method will also automatically select
     * the route to the point and select the first alternative
     *
     * @param point        The point to add
     * @param geoPoint     The raw geoPoint
     * @param mapInterface The map in use
     * @param listener     A calculation listener to create progress indicators
     */
    public static synchronized void addPoint(final VTMLinePoint point, GeoPoint geoPoint, final MapInterface mapInterface, @Nullable RouteCalculationListener listener) {
        // Static synchronized, so concurrent calls lock the class and cannot interleave route
        // searches. The first point only starts the track. Each later point triggers a search and
        // is added only if at least one route is found.
        final AutoRouteModule instance = AutoRouteModule.getInstance();
        if (instance.track.hasPoints()) {
            if (instance.track.getLastPoint().kilometersTo(point) > MINIMAL_AUTO_ROUTE_DISTANCE) {
                if (instance.calculatePathTo(point, listener)) {
                    // Number the day point
                    if (point instanceof DayPoint) {
                        ((DayPoint) point).setNumber(instance.destinations.size());
                    }
                    if (point instanceof EndPoint) {
                        ((EndPoint) point).getCountry();
                    }
                    instance.addObjects(point, geoPoint);
                    instance.selectAlternative(0, mapInterface);
                    Runner.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            mapInterface.getMap().animator().animateTo(point);
                            mapInterface.getControls().changeDriveMode(false);
                        }
                    });
                }
            } else {
                // Too close to the last point
                Runner.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mapInterface.getContext(), R.string.auto_route_too_close, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            // First point of a new track: no route is searched. The point is stored both as an
            // info point and as a track point.
            instance.showingIndex = -1;
            instance.addObjects(point, geoPoint);
            instance.addPoint(point);
            point.getCountry();
            Runner.runOnUI(new Runnable() {
                @Override
                public void run() {
                    mapInterface.getRoutesAdapter().hideAllTracks();
                    RoutePainter.from(mapInterface).paint(instance.track);
                    mapInterface.getControls().changeDriveMode(false);
                    mapInterface.getMap().animator().animateTo(point);
                }
            });
        }
    }

    /**
     * Finds the ways nearest to the start and the destination and collects routes between them.
     * Results are sorted ascending by segment distance through the TreeMap keys. Routes with
     * exactly equal distances share a key, so only the last one put is kept. foundRoutes is
     * replaced only when something was found.
     */
    private boolean calculatePathTo(VTMLinePoint dest, @Nullable RouteCalculationListener listener) {
        VTMLinePoint start = track.getLastPoint();
        VTMWay fromWay = graph.findWay(start);
        VTMWay wayTo = graph.findWay(dest);
        if (wayTo == null || fromWay == null) {
            if (listener != null) {
                listener.onNoRoutesFound(dest);
            }
            return false;
        }

        fromWay.getPoints();
        wayTo.getPoints();
        TreeMap<Double, VTMRoute> foundPaths = new TreeMap<>();
        TreeMap<Double, VTMRoute> toSearch = new TreeMap<Double, VTMRoute>();
        if (fromWay == wayTo) {
            // Both on the same way, the direct route is a solution
            VTMRoute route = new VTMRoute(track.getDistance());
            // Direction along the shared way is decided by comparing point indices.
            if (fromWay.findPointIndex(start) < wayTo.findPointIndex(dest)) {
                // The same direction
                route.setSegmentDistanceInKilometers(fromWay.calculateDistance(start, dest));
                route.add(fromWay);
            } else {
                // The points are the wrong way, reverse the way and start
                VTMWay way = fromWay.reverse();
                // reverse() can return null; in that case no way is added.
                if (way != null) {
                    route.setSegmentDistanceInKilometers(fromWay.calculateDistance(dest, start));
                    route.add(way);
                }
            }

            if (route.waysCount() > 0) {
                foundPaths.put(route.getSegmentDistanceInKilometers(), route);
            }
        }
        // Turn 1: put the two ways to search (one each separatelly)
        VTMRoute startToEnd = new VTMRoute(track.getDistance());
        startToEnd.add(fromWay);
        startToEnd.setSegmentDistanceInKilometers(fromWay.calculateDistanceFrom(start));
        toSearch.put(startToEnd.getSegmentDistanceInKilometers(), startToEnd);
        VTMWay reversed = fromWay.reverse();
        if (reversed != null) {
            VTMRoute endToStart = new VTMRoute(track.getDistance());
            endToStart.add(reversed);
            endToStart.setSegmentDistanceInKilometers(fromWay.calculateDistanceTo(start));
            toSearch.put(endToStart.getSegmentDistanceInKilometers(), endToStart);
        }
        // Turn 2: block the start and end ways
        fromWay.saveBlockState();
        wayTo.saveBlockState();
        fromWay.block();
        wayTo.block();
        // Turn 3: calculate the path
        findRouteTo(dest, wayTo, toSearch, foundPaths, listener);
        // Turn 4: restore the block state of both ways
        fromWay.loadBlockState();
        wayTo.loadBlockState();
        if (foundPaths.isEmpty()) {
            if (listener != null) {
                listener.onNoRoutesFound(dest);
            }
            Log.i("AutoRouteModule", "No path found to " + dest);
            return false;
        }
        if (listener != null) {
            listener.onRoutesFound(foundPaths.size());
        }
        Log.i("AutoRouteModule", foundPaths.size() + " paths found");
        foundRoutes = new ArrayList<>(foundPaths.size());
        foundRoutes.addAll(foundPaths.values());
        return true;
    }

    private void addObjects(VTMLinePoint point, GeoPoint geoPoint) {
        destinations.add(point);
        track.addInfoPoint(point, MapPointImpl.of(geoPoint));
    }

    /**
     * Add a point to the route
     *
     * @param point The point to add to the route
     */
    public void addPoint(VTMLinePoint point) {
        track.addPoint(point);
    }

    /**
     * Best-first search: toSearch is keyed by distance, and the shortest pending route is always
     * taken next. mapping holds the shortest distance known for each checkpoint. Reaching either
     * end of endWay completes a route by appending endWay in the matching direction and the
     * remaining distance to dest.
     */
    private void findRouteTo(VTMLinePoint dest, VTMWay endWay, TreeMap<Double, VTMRoute> toSearch, TreeMap<Double, VTMRoute> foundPaths, @Nullable RouteCalculationListener listener) {
        HashMap<VTMCheckPoint, Double> mapping = new HashMap<>();

        Boat.BoatInfo boat = Boat.BoatInfo.get();
        // With alternatives disabled, a direct route already found on the same way ends the search
        // before it starts.
        if (!boat.isUseAutoRouteAlternativesEnabled() && !foundPaths.isEmpty()) {
            // No more paths needed by user choice
            return;
        }
        while (!toSearch.isEmpty()) {
            // Because keys are distances, putting a candidate with an equal distance replaces the
            // earlier one.
            VTMRoute route = toSearch.remove(toSearch.firstKey());
            // Without alternatives, stop once no pending route can end shorter than the best found
            if (!boat.isUseAutoRouteAlternativesEnabled() && !foundPaths.isEmpty() && route.getSegmentDistanceInKilometers() >= foundPaths.firstKey()) {
                return;
            }
            VTMCheckPoint checkPoint = route.getLastCheckPoint();
            if (boat.isUseInAutoRouteEnabled()) {
                // If we got an obstacle with blocking effect for the current boat, this path is ignored
                ObstacleReference obstacle = checkPoint.getObstacle();
                if (obstacle != null && obstacle.blocksBoat(boat)) {
                    continue;
                }
            }
            // The first visit records the distance and reports progress. Later visits only lower
            // the stored minimum.
            Double distanceTo = mapping.get(checkPoint);
            if (distanceTo == null) {
                distanceTo = route.getSegmentDistanceInKilometers();
                mapping.put(checkPoint, distanceTo);
                if (listener != null) {
                    listener.onRouteCalculationProgressChanged(mapping.size());
                }
            } else {
                if (distanceTo > route.getSegmentDistanceInKilometers()) {
                    distanceTo = route.getSegmentDistanceInKilometers();
                    mapping.put(checkPoint, distanceTo);
                }
            }
            VTMCheckPoint start = endWay.getSource();
            VTMCheckPoint end = endWay.getTarget();
            if (checkPoint == start || (checkPoint == end && endWay.reverse() != null)) {
                // A copy ends at the destination; the route itself goes on below, as a shorter
                // path may lead through this end to the other one
                VTMRoute done = new VTMRoute(track.getDistance());
                done.add(route);
                done.setSegmentDistanceInKilometers(route.getSegmentDistanceInKilometers());
                if (checkPoint == start) {
                    done.add(endWay);
                } else {
                    done.add(endWay.reverse());
                }
                done.addSegmentDistanceInKilometers(checkPoint == start ? endWay.calculateDistanceTo(dest) : endWay.calculateDistanceFrom(dest));
                if (foundPaths.isEmpty()) {
                    // We don't have a solution, so we don't have to worry on which path we got
                    foundPaths.put(done.getSegmentDistanceInKilometers(), done);
                } else {
                    VTMRoute firstRoute = foundPaths.firstEntry().getValue();
                    // A later path is kept unconditionally when the best route spans several ways.
                    // When the best route is a single way, only paths with more than two ways are
                    // kept.
                    if (firstRoute.waysCount() > 1) {
                        // The best route uses several ways, keep this path as an alternative
                        foundPaths.put(done.getSegmentDistanceInKilometers(), done);
                    } else if (done.waysCount() > 2) {
                        // This path might be a solution. Save it
                        foundPaths.put(done.getSegmentDistanceInKilometers(), done);
                    }
                }
            }
            { // every route goes on from its check point
                // Exact double comparison: only the route that set the checkpoint's minimum is
                // expanded, so longer arrivals at an already-seen checkpoint are dropped.
                if (route.getSegmentDistanceInKilometers() == distanceTo) {
                    for (VTMWay way : checkPoint.getAdjacentWays()) {
                        // Skips blocked ways and ways leading back to a checkpoint already on the
                        // route, which prevents cycles.
                        if (!way.isBlocked() && !route.contains(way.getTarget())) {
                            if (boat.isUseInAutoRouteEnabled()) {
                                // If the way contains an obstacle with blocking effect for the current boat, this path is ignored
                                ObstacleReference wayObstacle = way.getWaterway();
                                if (wayObstacle != null && wayObstacle.blocksBoat(boat)) {
                                    continue;
                                }
                            }
                            double newDistanceTo = route.distanceToEndOf(way);
                            // The new candidate copies the route so far and then appends the way.
                            VTMRoute future = new VTMRoute(track.getDistance());
                            future.add(route);
                            future.add(way);
                            future.setSegmentDistanceInKilometers(newDistanceTo);
                            toSearch.put(newDistanceTo, future);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetch the nearest point (if any) which is at most a certain distance away
     *
     * @param before The approximate location
     * @return The nearest point
     */
    public static GeoPoint getNearestPoint(GeoPoint before) {
        AutoRouteModule instance = getInstance();
        return instance.graph.findDerivedPoint(MapPointImpl.of(before), instance.distanceLimit);
    }

    /**
     * Repaint the route being built
     *
     * @param mapInterface The map to refresh
     */
    public static void refresh(MapInterface mapInterface) {
        if (isBuilding()) {
            RoutePainter.from(mapInterface).paint(instance.track);
        }
    }

    /**
     * True if the user is currently calculating a route
     *
     * @return true if the user is currently calculating a route
     */
    public static boolean isBuilding() {
        return instance != null && instance.track.hasPoints();
    }

    @Override
    public void onTrackSave(String name, final MapInterface mapInterface) {
        // Keep the current track before clear() replaces it. The old track is saved while the
        // module starts again with an empty one.
        VTMTrack track = this.track;
        clear(mapInterface);
        track.setName(name);
        new SaveRouteAsyncTask(mapInterface.getContext(), track, new Runnable() {
            @Override
            public void run() {
                // Show route
                RoutesAdapter routesAdapter = mapInterface.getRoutesAdapter();
                routesAdapter.addItem(track);
                routesAdapter.show(track);
            }
        }).execute();
    }

    /**
     * A listener for the progress of the route calculation
     */
    public interface RouteCalculationListener {

        /**
         * Called when the calculation of new routes progresses
         *
         * @param coveredNodes The number of covered nodes yet
         */
        void onRouteCalculationProgressChanged(int coveredNodes);

        /**
         * Called when no routes were found to the point
         *
         * @param target which target couldn't be reached
         */
        void onNoRoutesFound(VTMLinePoint target);

        /**
         * Called when the routes are found
         *
         * @param foundPaths the count of found routes
         */
        void onRoutesFound(int foundPaths);
    }
}
