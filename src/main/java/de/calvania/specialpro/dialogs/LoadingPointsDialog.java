/*
 * Rebuilds an auto-routed VTMRoute's points and waypoints from its VTMWays, trimmed to the stretch
 * between the last two destinations. It splices that stretch into the VTMTrack, then closes the
 * dialog and paints the track. doInBackground walks the way list and uses the addPoints variants
 * to copy points and info points. Each variant calls addWay, whose fields carry state across calls
 * to place one waypoint per named waterway and drop it again if that waterway turns out to be
 * short.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.layer.autoroute.VTMRoute;
import de.calvania.specialpro.layer.autoroute.VTMWay;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.ObstacleReference;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class LoadingPointsDialog extends SimpleProgressDialog implements AsynchronousTask.UICallBack {
    private final AsynchronousTask loadingPointsTask;
    private final LinkedList<VTMLinePoint> destinations;
    private final MapInterface mapInterface;
    private final VTMRoute route;
    private final VTMTrack track;
    /**
     * Together these hold the current named waterway, the point count seen for it so far (counted
     * only until it reaches 5 or more), and its waypoint while that waypoint may still be removed.
     */
    private ObstacleReference lastWaterway;
    private GPXWayPoint lastWay;
    private int lastPoints = 0;

    public LoadingPointsDialog(Context context, VTMRoute route, VTMTrack track, LinkedList<VTMLinePoint> destinations, MapInterface mapInterface) {
        super(context, R.string.title_autoroute, R.string.drawing_route);
        this.route = route;
        this.track = track;
        this.destinations = destinations;
        this.mapInterface = mapInterface;
        loadingPointsTask = new AsynchronousTask(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadingPointsTask.start();
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate() {

    }

    @Override
    public void onPostExecute() {
        dismiss();
        RoutePainter.from(mapInterface).paint(track);
    }

    @Override
    public void doInBackground() {
        // At least two destinations are required, because the last two bound the stretch being
        // replaced.
        if (destinations.size() < 2)
            throw new Error("Cannot retrieve destinations list " + destinations.size());
        VTMLinePoint previousLinePoint = destinations.get(destinations.size() - 2);
        VTMLinePoint lastLinePoint = destinations.getLast();

        LinkedList<VTMWay> wayList = route.getWayList();
        // points and wayPoints are rebuilt from scratch on each run.
        route.points = new LinkedList<>();
        route.wayPoints = new LinkedList<>();
        if (wayList.isEmpty()) {
            throw new Error("WayResult is empty");
        }
        // With several ways, the first is cut from the previous destination onward, the middle
        // ways are copied whole, and the last is cut before the final destination. Ways after the
        // first also add their source's obstacle, if any, as a waypoint.
        if (wayList.size() > 1) {
            ListIterator<VTMWay> wayIterator = wayList.listIterator();
            VTMWay way = wayIterator.next();
            addPointsFrom(way, way.findPointIndex(previousLinePoint));
            // freeMemory is called only after the way's points and info points have been copied
            // into the route.
            way.freeMemory();
            while (wayIterator.hasNext()) {
                way = wayIterator.next();
                ObstacleReference waterway = way.getSource().getObstacle();
                if (waterway != null) {
                    GPXWayPoint point = waterway.toGPX();
                    route.wayPoints.add(point);
                }
                if (wayIterator.hasNext()) {
                    addPoints(way);
                } else {
                    addPointsTo(way, way.findPointIndex(lastLinePoint));
                }
                way.freeMemory();
            }
        } else {
            VTMWay way = wayList.getFirst();
            addPoints(way, way.findPointIndex(previousLinePoint), way.findPointIndex(lastLinePoint));
            way.freeMemory();
        }

        // Non-autoroute GPX points are removed before the rebuilt route replaces the track section
        // between the two destination points.
        track.removeNonAutoRouteGPX();
        track.replaceFrom(previousLinePoint, route, lastLinePoint);
    }

    /**
     * Example: waterway A's first way has 3 points, so A's waypoint is added and kept in lastWay.
     * If a following way of A brings the count to 7, lastWay is cleared and A's waypoint stays. If
     * waterway B starts first instead, B's waypoint is added and A's is removed. Ways without a
     * named waterway change nothing.
     */
    private void addWay(VTMWay way, int index) {
        ObstacleReference waterway = way.getWaterway();
        if (waterway != null && waterway.getName() != null) {
            if (lastWaterway != null && waterway.getName().equals(lastWaterway.getName())) {
                if (lastPoints < 5) {
                    lastPoints += way.getPoints().size();
                    if (lastPoints >= 5) {
                        lastWay = null;
                    }
                }
            } else {
                // new waterway
                lastWaterway = waterway;
                lastPoints = way.getPoints().size();
                GPXWayPoint point = FeatureUtils.toGPX((MapPoint) way.getPoints().get(index), FeatureType.WATERWAY, waterway, waterway.getName());
                route.wayPoints.add(point);
                if (lastWay != null) {
                    route.wayPoints.remove(lastWay);
                    lastWay = null;
                }
                if (lastPoints < 5) {
                    lastWay = point;
                }
            }
        }
    }

    private void addPoints(VTMWay way) {
        List<VTMLinePoint> points = way.getPoints();
        route.points.addAll(points);
        addWay(way, 0);
        way.getInfoPoints(0, points.size(), route);
    }

    private void addPoints(VTMWay way, int fromIndex, int toIndex) {
        // Copies the points strictly between the two indices, so fromIndex 2 and toIndex 6 add
        // indices 3, 4 and 5; the destination points themselves are not copied.
        ListIterator<VTMLinePoint> iterator = way.getPoints().listIterator(fromIndex + 1);
        while (iterator.nextIndex() < toIndex) {
            VTMLinePoint point = iterator.next();
            route.points.add(point);
        }
        addWay(way, fromIndex);
        way.getInfoPoints(fromIndex, toIndex, route);
    }

    /**
     * Copies every point after fromIndex up to the end of the way.
     */
    private void addPointsFrom(VTMWay way, int fromIndex) {
        List<VTMLinePoint> list = way.getPoints();
        ListIterator<VTMLinePoint> iterator = list.listIterator(fromIndex + 1);
        while (iterator.hasNext()) {
            VTMLinePoint point = iterator.next();
            route.points.add(point);
        }
        addWay(way, fromIndex);
        way.getInfoPoints(fromIndex, list.size(), route);
    }

    /**
     * Copies the points before toIndex, starting at index 0.
     */
    private void addPointsTo(VTMWay way, int toIndex) {
        ListIterator<VTMLinePoint> iterator = way.getPoints().listIterator();
        while (iterator.nextIndex() < toIndex) {
            VTMLinePoint point = iterator.next();
            route.points.add(point);
        }
        addWay(way, 0);
        way.getInfoPoints(0, toIndex, route);
    }
}
