/*
 * A route check point is a line point that also tracks the ways leaving it, and it can cut a way
 * in two at its own position. split replaces a way with a before part (way source to this point)
 * and an after part (this point to way target). It detaches the original from its end points and
 * keeps it as the blocking way; unSplit undoes that. block and unBlock switch the blocked flag of
 * both parts. Building a VTMWay registers it with its source check point through addWay, so the
 * adjacency list fills as ways are constructed.
 */
package de.calvania.specialpro.layer.autoroute;

import de.calvania.specialpro.models.features.ObstacleReference;
import de.calvania.specialpro.models.routes.IndexedInfoPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class VTMCheckPoint extends VTMLinePoint {
    /**
     * Holds the ways whose source is this point, added by the VTMWay constructor and by
     * VTMWay.add; a way's reverse partner appears in its target's list instead.
     */
    private LinkedList<VTMWay> wayList = new LinkedList<VTMWay>();
    /**
     * Holds the original way cut by split. It stays null until split runs, so block and unBlock
     * throw NullPointerException before that.
     */
    private VTMWay blockingWay = null;
    private ObstacleReference obstacle;

    public VTMCheckPoint(double latitude, double longitude) {
        super(latitude, longitude, PointType.ROUTE_CHECK_POINT);
    }

    public VTMCheckPoint(long coordinate) {
        super(coordinate, PointType.ROUTE_CHECK_POINT);
    }

    public VTMCheckPoint(VTMLinePoint way) {
        super(way, PointType.ROUTE_CHECK_POINT);
    }

    public VTMCheckPoint(VTMLinePoint checkPoint, PointType type) {
        super(checkPoint, type);
    }

    // The point should be where the way is blocked
    public void split(VTMWay way) {
        // Precondition: this point lies on the way, or findPointIndex can derive a position near
        // it. Example: points p0..p4 with the check point at index 2 give the before part p0,p1
        // and the after part p4, since p2 and p3 are both skipped. The parts come from the split
        // constructor, so each registers with its source, and they have reverse partners only if
        // the original has one.
        VTMWay beforeWay = new VTMWay(way, way.getSource(), this);
        VTMWay afterWay = new VTMWay(way, this, way.getTarget());
        List<VTMLinePoint> originalWayPoints = way.getPoints();
        // The size is captured before findPointIndex, which may insert a derived point into this
        // same list. A changed size then lowers the last info point index taken by the before part
        // by one.
        int totalPointsCount = originalWayPoints.size();
        int indexOfCheckPoint = way.findPointIndex(this);
        Iterator<VTMLinePoint> pointIterator = originalWayPoints.iterator();
        Set<IndexedInfoPoint> infoPoints = way.getInfoPoints();
        beforeWay.addInfoPoints(infoPoints, 0, totalPointsCount == originalWayPoints.size() ? indexOfCheckPoint :  indexOfCheckPoint - 1);
        // Both ranges are inclusive, so when no point was inserted, an info point at the check
        // point index is copied into both parts.
        afterWay.addInfoPoints(infoPoints, indexOfCheckPoint, originalWayPoints.size());
        // newPoints swaps each part's cached list for an empty one sized from the check point
        // index, so the loops below fill it directly instead of loading points by id.
        List<VTMLinePoint> beforeWayPoints = beforeWay.newPoints(indexOfCheckPoint + 1);
        List<VTMLinePoint> afterWayPoints = afterWay.newPoints(originalWayPoints.size() - indexOfCheckPoint + 1);
        // from beginning up to point before reaching check point
        while (indexOfCheckPoint-- > 0) {
            beforeWayPoints.add(pointIterator.next());
        }
        //Skip the point of checkpoint
        pointIterator.next();
        if (pointIterator.hasNext()) {
            // Skip the point next to the check point
            pointIterator.next();
            while (pointIterator.hasNext()) {
                afterWayPoints.add(pointIterator.next());
            }
        }
        // An empty part gets a virtual midpoint here, and then its limits and distance are
        // measured from its points.
        beforeWay.checkAndValidate();
        afterWay.checkAndValidate();
        // Detaches the original and its reverse partner from their end points, so only the two
        // parts stay reachable through the check points.
        way.remove();
        blockingWay = way;
        // Throws IllegalStateException if the original way was already split.
        way.addSplits(beforeWay, afterWay);
    }

    /**
     * Removes every way leaving this point, which covers the after part and the reverse of the
     * before part; removing each one also detaches its partner from the far end. The original way
     * is then attached again and its split references are cleared.
     */
    public void unSplit() {
        if (blockingWay == null) {
            throw new IllegalStateException("Can not split an un-split CheckPoint");
        }
        // Iterate over a copy, since removing a way also removes it from this list
        for (VTMWay way : new LinkedList<VTMWay>(wayList)) {
            way.remove();
        }
        blockingWay.add();
        blockingWay.removeSplits();
    }

    /**
     * Requires a prior split; marks both parts and their reverse partners as blocked.
     */
    public void block() {
        blockingWay.blockSplits();
    }

    public void unBlock() {
        blockingWay.unBlockSplits();
    }

    /**
     * Only the first route, the one with the smallest key, is checked; an empty map makes
     * firstEntry return null and the call throws.
     */
    public boolean containedOn(TreeMap<Double, VTMRoute> routes) {
        return routes.firstEntry().getValue().contains(this);
    }

    /**
     * Compares by identity, so a different object at the same coordinates does not count.
     */
    public boolean isEndOf(VTMWay way) {
        return way.getSource() == this || way.getTarget() == this;
    }

    public void addWay(VTMWay way) {
        wayList.add(way);
    }

    /**
     * Returns the live list; VTMWay.remove and add change adjacency through it.
     */
    public LinkedList<VTMWay> getAdjacentWays() {
        return wayList;
    }

    public int adjacentWaysCount() {
        return wayList.size();
    }

    public void setObstacle(ObstacleReference obstacle) {
        this.obstacle = obstacle;
    }

    public ObstacleReference getObstacle() {
        return obstacle;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "(%.6f,%.6f)", getLatitude(), getLongitude());
    }
}
