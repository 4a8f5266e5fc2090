/*
 * A route is an ordered chain of ways with a running length. segmentDistanceInKilometers covers
 * its own ways, and distanceOffset is a fixed length counted in front of them. Ways are appended
 * one at a time, copied from another route, or spliced in by join, which also adds the gap between
 * consecutive ways to the length. The points and wayPoints lists are public and filled from
 * outside; VTMWay.getInfoPoints appends to wayPoints, so that list must be set first.
 */
package de.calvania.specialpro.layer.autoroute;

import android.util.Log;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.utils.MathUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VTMRoute {
    public volatile List<VTMLinePoint> points;
    public volatile List<GPXWayPoint> wayPoints;
    private LinkedList<VTMWay> wayList = new LinkedList<VTMWay>();
    private double segmentDistanceInKilometers;
    private final double distanceOffset;

    public VTMRoute(double distanceOffset) {
        this.distanceOffset = distanceOffset;
    }

    /**
     * Throws NoSuchElementException when the route has no ways.
     */
    public VTMCheckPoint getLastCheckPoint() {
        return wayList.getLast().getTarget();
    }

    /**
     * Scans linearly, matching the check point by identity against each way's source and target.
     */
    public boolean contains(VTMCheckPoint checkPoint) {
        for (VTMWay way : wayList) {
            if (checkPoint.isEndOf(way)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the tail of another route, starting at the way whose source is this route's last
     * check point. If no way starts there, splitIndex ends at the list size and nothing is added.
     * Each added way contributes its own distance plus the straight gap from the current last
     * way's end to its beginning; for example, a 2 km way beginning 0.1 km from the current end
     * adds 2.1 km.
     */
    public void join(VTMRoute route) {
        VTMCheckPoint dynamicSplitPoint = wayList.getLast().getTarget();
        // Skip ways before the one starting at the split point
        int splitIndex = 0;
        for (VTMWay candidate : route.wayList) {
            if (candidate.getSource() == dynamicSplitPoint) {
                break;
            }
            splitIndex++;
        }
        Iterator<VTMWay> pointIterator = route.wayList.listIterator(splitIndex);
        // Join
        while (pointIterator.hasNext()) {
            VTMWay way = pointIterator.next();
            // getLast is read again on each pass, so the gap is measured from the way appended
            // just before.
            segmentDistanceInKilometers += MathUtils.distanceInKilometers(MapPointImpl.of(wayList.getLast().getEnd()), MapPointImpl.of(way.getBeg()))
                    + way.getDistance();
            wayList.add(way);
        }
        Log.d("ObjectsLayer", "Found way split with " + segmentDistanceInKilometers);
    }

    /**
     * Gives the length the route would have if the way were appended, computed as join does but
     * without changing the route.
     */
    public double distanceToEndOf(VTMWay way) {
        return segmentDistanceInKilometers + MathUtils.distanceInKilometers(MapPointImpl.of(wayList.getLast().getEnd()), MapPointImpl.of(way.getBeg())) + way.getDistance();
    }

    public LinkedList<VTMWay> getWayList() {
        return wayList;
    }

    public double getDistanceOffsetInKilometers() {
        return distanceOffset;
    }

    /**
     * Returns offset plus segment length. Neither add overload changes the length, so callers must
     * update it through the setters.
     */
    public double getTotalDistanceInKilometers() {
        return distanceOffset + segmentDistanceInKilometers;
    }

    public double getSegmentDistanceInKilometers() {
        return segmentDistanceInKilometers;
    }

    public void setSegmentDistanceInKilometers(double distanceInKilometers) {
        this.segmentDistanceInKilometers = distanceInKilometers;
    }

    public void addSegmentDistanceInKilometers(double distanceInKilometers) {
        this.segmentDistanceInKilometers += distanceInKilometers;
    }

    public void add(VTMWay way) {
        wayList.add(way);
    }

    /**
     * Appends all ways of the other route in order, sharing the same way objects rather than
     * copying them.
     */
    public void add(VTMRoute parent) {
        wayList.addAll(parent.wayList);
    }

    public int waysCount() {
        return wayList.size();
    }
}
