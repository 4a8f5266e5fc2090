/*
 * A way is a directed edge between two check points whose geometry is a list of line points. A
 * two-way edge is a pair of objects that share an id and an info point set and hold each other as
 * parallel; block state, limits, waterway and distance are mirrored onto the partner. Points load
 * lazily: a way first uses its own cached list, then a reversed copy of its partner's, and only
 * then loads them by id from the graph singleton, keeping the result behind a soft reference plus
 * a hard reference that freeMemory drops. Positions not on the list are inserted as derived
 * points, and a way can be cut at a check point into two split ways that keep it as root.
 */
package de.calvania.specialpro.layer.autoroute;

import android.util.Log;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.models.features.ObstacleReference;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.routes.IndexedInfoPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.utils.MathUtils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.oscim.core.GeoPoint;

public class VTMWay {
    /**
     * Counts down from -1, so each new split way takes the next negative id.
     */
    private static int virtualId = -1;
    /**
     * Ordered by index and then natural order; the same set object is shared with the reverse
     * partner.
     */
    private final SortedSet<IndexedInfoPoint> infoPoints;
    /**
     * Keeps the cached list strongly reachable so the soft reference below cannot be cleared;
     * freeMemory drops it.
     */
    private volatile List<VTMLinePoint> hardPointsReference = null;
    /**
     * Soft reference to the cached point list; it stays null until points are first loaded or
     * created.
     */
    private volatile Reference<List<VTMLinePoint>> points = null;
    private int id;
    private VTMCheckPoint source;
    private VTMCheckPoint target;
    private GeoPoint beg;
    private GeoPoint end;
    /**
     * Kilometres summed along the points; for split ways it is 0 until checkAndValidate measures
     * it.
     */
    private double distance;
    /**
     * False only for a reverse partner, whose loaded points getPoints reverses; every way built
     * through the public constructor gets true.
     */
    private boolean direction;
    private boolean blocked;
    /**
     * Holds the block state saved by saveBlockState and restored by loadBlockState.
     */
    private boolean backup;
    private VTMWay parallel = null;
    private ObstacleReference waterway;
    /**
     * Holds the two parts made by VTMCheckPoint.split, before part first; null while the way is
     * whole.
     */
    private VTMWay[] splits = null;
    /** Only those split ways have a root */
    private VTMWay root = null;

    /**
     * The public constructor always passes a null parallel, so its direction argument only decides
     * whether a reverse partner is built; without one the way is one-way but still counts as
     * forward. The partner gets swapped end points with the same id and distance, and receives
     * this as its parallel, which ends the recursion.
     */
    private VTMWay(int id, VTMCheckPoint source, VTMCheckPoint target, boolean direction, double distance, VTMWay parallel) {
        this.id = id;
        this.source = source;
        this.target = target;
        this.direction = direction || parallel == null;
        this.distance = distance;
        this.blocked = false;
        this.backup = false;
        // Registers with the source before the partner exists; the partner registers with the
        // target, which is its own source.
        source.addWay(this);
        if (parallel == null) {
            infoPoints = new TreeSet<IndexedInfoPoint>(COMPARATOR);
        } else {
            // The set is shared, not copied, so info points added through either direction are
            // seen by both.
            infoPoints = parallel.infoPoints;
        }
        if (parallel == null) {
            if (direction) {
                this.parallel = new VTMWay(this.id, target, source, false, distance, this);
            }
        } else {
            this.parallel = parallel;
        }
    }

    public VTMWay(int id, VTMCheckPoint source, VTMCheckPoint target, boolean direction, double distance) {
        this(id, source, target, direction, distance, null);
    }

    // Split constructor
    VTMWay(VTMWay originalWay, VTMCheckPoint source, VTMCheckPoint target) {
        // Each part gets a fresh negative id and zero distance, and has a reverse partner only if
        // the original has one. root links each part, and its partner, back to the way it was cut
        // from.
        this(virtualId--, source, target, originalWay.parallel != null, 0);
        this.root = originalWay;
        this.waterway = originalWay.waterway;
        if (parallel != null) {
            parallel.root = originalWay.parallel;
            parallel.waterway = originalWay.waterway;
        }
    }

    /**
     * Ties on index fall back to compareTo, so distinct points at one index both stay in the
     * TreeSet.
     */
    private static final  Comparator<IndexedInfoPoint> COMPARATOR = new Comparator<IndexedInfoPoint>() {
        @Override
        public int compare(IndexedInfoPoint obj, IndexedInfoPoint other) {
            if (obj.getIndex() < other.getIndex()) {
                return -1;
            } else if (obj.getIndex() > other.getIndex()) {
                return 1;
            }
            return obj.compareTo(other);
        }
    };

    /**
     * Combines three MathUtils.area values of coordinate differences as (A - B + B') / (2B'),
     * where B' comes from p and begPoint. The callers read the result as a fraction along the
     * segment from p to begPoint. A zero B', such as when p and begPoint share coordinates,
     * returns 0 instead of dividing by zero.
     */
    private static double computeRatio(MapPoint p, MapPoint begPoint, MapPoint endPoint) {
        double areaA = MathUtils.area(p.getLatitude() - endPoint.getLatitude(), p.getLongitude() - endPoint.getLongitude());
        double areaB = MathUtils.area(begPoint.getLatitude() - endPoint.getLatitude(), begPoint.getLongitude() - endPoint.getLongitude());
        double areaB_ = MathUtils.area(p.getLatitude() - begPoint.getLatitude(), p.getLongitude() - begPoint.getLongitude());
        if (areaB_ == 0) {
            return 0.0;
        }
        return (areaA - areaB + areaB_) / (areaB_ * 2);
    }

    /**
     * Both directions share one saved value, taken from this way's flag.
     */
    public void saveBlockState() {
        backup = blocked;
        if (parallel != null) {
            parallel.backup = backup;
        }
    }

    public void block() {
        blocked = true;
        if (parallel != null) {
            parallel.blocked = true;
        }
    }

    public void unblock() {
        blocked = false;
        if (parallel != null) {
            parallel.blocked = false;
        }
    }

    public void loadBlockState() {
        blocked = backup;
        if (parallel != null) {
            parallel.blocked = blocked;
        }
    }

    /**
     * Cuts this way at the given point; afterwards this way is detached, and only its two parts
     * link the check points.
     */
    public VTMCheckPoint block(VTMLinePoint point) {
        Log.i("Block", "block way " + this + " by " + point);
        VTMCheckPoint checkPoint = new VTMCheckPoint(point);
        checkPoint.split(this);
        return checkPoint;
    }

    public VTMWay getRoot() {
        return root;
    }

    public final boolean isBlocked() {
        return blocked;
    }

    /**
     * Leaves only the soft references, so the garbage collector may clear the lists; the next
     * getPoints then rebuilds or reloads them.
     */
    public void freeMemory() {
        hardPointsReference = null;
        if (parallel != null) {
            parallel.hardPointsReference = null;
        }
    }

    /**
     * Undoes the adjacency registration: this way leaves its source's list, and its partner leaves
     * the target's list.
     */
    public void remove() {
        source.getAdjacentWays().remove(this);
        target.getAdjacentWays().remove(this.parallel);
    }

    public void add() {
        this.source.addWay(this);
        this.target.addWay(this.parallel);
    }

    public boolean hasSplits() {
        return splits != null;
    }

    /**
     * Requires splits. An index below the first part's point count selects the first part, and any
     * later index selects the second. findPointIndex may insert a derived point into this way's
     * list.
     */
    public VTMWay getSplit(VTMLinePoint point) {
        return findPointIndex(point) < splits[0].getPoints().size() ? splits[0] : splits[1];
    }

    /** Return a VTMWay whose source and destination are opposite to this. */
    public final VTMWay reverse() {
        return parallel;
    }

    /**
     * Matches with isEqualsTo. On a miss it inserts a derived point on a segment next to the
     * nearest point and searches again, so the returned index may refer to a point just added to
     * the list.
     */
    public final int findPointIndex(VTMLinePoint linePoint) {
        ListIterator<VTMLinePoint> pointIterator = getPoints().listIterator();
        while (pointIterator.hasNext()) {
            VTMLinePoint point = pointIterator.next();
            if (point.isEqualsTo(linePoint)) {
                return pointIterator.nextIndex() - 1;
            }
        }
        // If not found, derive such a point next to the nearest point and search again
        VTMLinePoint nearestPoint = getNearestPoint(linePoint);
        VTMLinePoint derivedPoint = derivePosition(nearestPoint, linePoint);
        return findPointIndex(derivedPoint);
    }

    /**
     * Sums kilometersTo over consecutive points from fromPoint up to toPoint, both matched with
     * equals. Example: for points a,b,c,d, going from b to d gives ab-free |bc|+|cd|. Equal from
     * and to points give 0, and an absent fromPoint exhausts the iterator and also gives 0. An
     * empty list throws NoSuchElementException at the first next.
     */
    public final double calculateDistance(VTMLinePoint fromPoint, VTMLinePoint toPoint) {
        double distanceInKilometers = 0;
        Iterator<VTMLinePoint> pointIterator = getPoints().iterator();
        VTMLinePoint previousPoint = pointIterator.next();
        // Found fromPoint is not in the route way, which means search to the end of the way
        while (pointIterator.hasNext() && !previousPoint.equals(fromPoint)) {
            previousPoint = pointIterator.next();
        }
        // If there is something wrong we cannot find toPoint, in that situation, just calculate to end of way
        while (pointIterator.hasNext() && !previousPoint.equals(toPoint)) {
            VTMLinePoint nextPoint = pointIterator.next();
            distanceInKilometers += previousPoint.kilometersTo(nextPoint);
            previousPoint = nextPoint;
        }
        return distanceInKilometers;
    }

    public final double calculateDistanceFrom(VTMLinePoint point) {
        return calculateDistance(point, getLastPoint());
    }

    public final double calculateDistanceTo(VTMLinePoint point) {
        return calculateDistance(getFirstPoint(), point);
    }

    /**
     * The partner runs the other way, so it gets the end points swapped.
     */
    public void setLimits(GeoPoint begPoint, GeoPoint endPoint) {
        beg = begPoint;
        end = endPoint;
        if (parallel != null) {
            parallel.beg = endPoint;
            parallel.end = begPoint;
        }
    }

    public GeoPoint getBeg() {
        return this.beg;
    }

    public GeoPoint getEnd() {
        return this.end;
    }

    public double getDistance() {
        return this.distance;
    }

    public int getId() {
        return this.id;
    }

    public VTMCheckPoint getTarget() {
        return this.target;
    }

    public VTMCheckPoint getSource() {
        return this.source;
    }

    public Set<IndexedInfoPoint> getInfoPoints() {
        return infoPoints;
    }

    /**
     * Appends the GPX form of each info point whose index lies in the inclusive range to the
     * route's wayPoints, in index order; that list must not be null.
     */
    public void getInfoPoints(int fromIndex, int toIndex, VTMRoute toRoute) {
        List<GPXWayPoint> destWayPoints = toRoute.wayPoints;
        for (IndexedInfoPoint infoPoint : infoPoints) {
            int index = infoPoint.getIndex();
            if (index >= fromIndex && index <= toIndex) {
                destWayPoints.add(infoPoint.toGPX());
            }
        }
    }

    // Copies the info points whose index lies in the given range into this way
    void addInfoPoints(Set<IndexedInfoPoint> infoPoints, int fromIndex, int toIndex) {
        for (IndexedInfoPoint infoPoint : infoPoints) {
            int index = infoPoint.getIndex();
            if (index >= fromIndex && index <= toIndex) {
                this.infoPoints.add(infoPoint.copy(fromIndex));
            }
        }
    }

    public void setWaterway(ObstacleReference obstacle) {
        this.waterway = obstacle;
        if (parallel != null) {
            parallel.waterway = obstacle;
        }
    }

    public ObstacleReference getWaterway() {
        return waterway;
    }

    /**
     * Returns this way's cached list, or else builds it by reversing a copy of the partner's
     * cached list, leaving the partner's list untouched. Returns null when neither is cached.
     */
    private List<VTMLinePoint> getPointsFromSelf() {
        List<VTMLinePoint> points = retrievePoints();
        if (points == null && parallel != null) {
            // Retrieve the points from parallel
            points = this.parallel.retrievePoints();
            if (points != null) {
                // backup the soft reference to the hard reference to avoid recycle by gc
                List<VTMLinePoint> reversedPoints = new ArrayList<VTMLinePoint>(points.size() + 1);
                reversedPoints.addAll(points);
                Collections.reverse(reversedPoints);
                this.points = new SoftReference<List<VTMLinePoint>>(reversedPoints);
                this.hardPointsReference = reversedPoints;
                points = reversedPoints;
            }
        }
        return points;
    }

    /**
     * As a last resort, loads the points by id. The list is cached before it is reversed, which
     * still works because the same list object is reversed in place.
     */
    public final List<VTMLinePoint> getPoints() {
        List<VTMLinePoint> points = getPointsFromSelf();
        if (points == null) {
            points = de.calvania.specialpro.modules.AutoRouteUtils.Graph.getInstance().loadPoints(id, this);
            this.points = new SoftReference<List<VTMLinePoint>>(points);
            if (!direction) {
                Collections.reverse(points);
            }
            hardPointsReference = points;
        }
        return points;
    }

    /**
     * Replaces the cached points with a new empty list for the caller to fill; the partner keeps
     * whatever it had cached.
     */
    public List<VTMLinePoint> newPoints(int estimateSize) {
        ArrayList<VTMLinePoint> points = new ArrayList<VTMLinePoint>(estimateSize);
        this.points = new SoftReference<List<VTMLinePoint>>(points);
        this.hardPointsReference = points;
        return points;
    }

    /**
     * Finds endPointA among the points, skipping runs of equal neighbours, and passes its
     * predecessor, the point itself and the iterator just past it to the private derivePosition.
     * Throws Error when endPointA is absent.
     */
    public VTMLinePoint derivePosition(GeoPoint endPointA, MapPoint endPointB) {
        ListIterator<VTMLinePoint> pointsIterator = getPoints().listIterator();
        VTMLinePoint prevPoint = null;
        while (pointsIterator.hasNext()) {
            VTMLinePoint point = pointsIterator.next();
            // Skip points equal to the previous one
            if (prevPoint != null) {
                while (point.isEqualsTo(prevPoint)) {
                    point = pointsIterator.next();
                }
            }
            if (point.isEqualsTo(endPointA)) {
                return derivePosition(endPointB, prevPoint, point, pointsIterator);
            }
            prevPoint = point;
        }
        throw new Error(String.format(Locale.ROOT, "Couldn't find point %s in way %d", endPointA, id));
    }

    void unBlockSplits() {
        for (VTMWay subWay : splits) {
            subWay.unblock();
        }
    }
    void blockSplits() {
        for (VTMWay subWay : splits) {
            subWay.block();
        }
    }
    void removeSplits() {
        if (splits == null) {
            throw new IllegalStateException("Way doest not have split references");
        }
        splits = null;
    }
    void addSplits(VTMWay... newSplits) {
        if (splits != null) {
            throw new IllegalStateException("Way was already split");
        }
        splits = newSplits;
    }
    /**
     * An empty list gets one virtual point halfway between source and target (ratio 0.5), so
     * limits and distance can always be read from the list. The distance is then mirrored onto the
     * partner.
     */
    void checkAndValidate() {
        List<VTMLinePoint> wayPoints = getPoints();
        if (wayPoints.isEmpty()) {
            // virtual point
            wayPoints.add(new VTMLinePoint(source, target, 0.5));
        }
        this.setLimits(wayPoints.get(0), wayPoints.get(wayPoints.size() - 1));
        distance = this.calculateDistance(getFirstPoint(), getLastPoint());
        if (this.parallel != null) {
            this.parallel.distance = distance;
        }
    }

    private VTMLinePoint getFirstPoint() {
        return getPoints().get(0);
    }
    private VTMLinePoint getLastPoint() {
        List<VTMLinePoint> points = getPoints();
        return points.get(points.size() - 1);
    }
    /**
     * Drops the partner's cached list after this way gains a point. The partner then rebuilds it
     * by reversing this list, which keeps both directions in step.
     */
    private void clearParallel() {
        if (parallel != null) {
            parallel.hardPointsReference = null;
            parallel.points = null;
        }
    }

    /**
     * A soft reference, once set, wins, even when it returns null; the hard reference is read only
     * when no soft reference was ever set. While the hard reference is held the list stays
     * strongly reachable, so the soft reference cannot have been cleared.
     */
    private List<VTMLinePoint> retrievePoints() {
        if (points != null) {
            return points.get();
        } else if (hardPointsReference != null) {
            Log.w("VTMWay","Retrieved from HardReference. This should not happen");
            return hardPointsReference;
        }
        return null;
    }
    // Find the nearest point to the location
    private VTMLinePoint getNearestPoint(VTMLinePoint searchPoint) {
        // The strict comparison keeps the first of equally near points; an empty list throws
        // Error.
        ListIterator<VTMLinePoint> pointIterator = getPoints().listIterator();
        double minDistance = Double.MAX_VALUE;
        VTMLinePoint nearestPoint = null;
        while (pointIterator.hasNext()) {
            VTMLinePoint point = pointIterator.next();
            double distance = MathUtils.distanceInKilometers(point, searchPoint);
            if (distance < minDistance) {
                nearestPoint = point;
                minDistance = distance;
            }
        }
        if (nearestPoint == null) {
            throw new Error("Empty WayList " + this.toString());
        }
        return nearestPoint;
    }
    /**
     * Tries the segment ending at the nearest point first and accepts it when the ratio is at most
     * 1; otherwise it uses the segment after the nearest point. With no previous point only the
     * following segment is tried, and at the last point the nearest point itself is returned.
     */
    private VTMLinePoint derivePosition(MapPoint searchPoint, VTMLinePoint prevWayPoint, VTMLinePoint nearestPoint, ListIterator<VTMLinePoint> pointIterator) {
        if (prevWayPoint != null) {
            double ratio = computeRatio(prevWayPoint, nearestPoint, searchPoint);
            if (ratio <= 1.0) {
                return derivedPoint(prevWayPoint, nearestPoint, ratio, pointIterator);
            }
        }
        if (pointIterator.hasNext()) {
            VTMLinePoint nextWayPoint = pointIterator.next();
            double ratio = computeRatio(nearestPoint, nextWayPoint, searchPoint);
            return derivedPoint(nearestPoint, nextWayPoint, ratio, pointIterator);
        }
        // derived point is the same as neighbour
        return nearestPoint;
    }

    private VTMLinePoint derivedPoint(VTMLinePoint beg, VTMLinePoint end, double ratio, ListIterator<VTMLinePoint> pointIterator) {
        // Ratios at or beyond either end return an existing point, so nothing is inserted and the
        // partner cache stays as it is.
        if (ratio <= 0.0) {
            return beg;
        } else if (ratio >= 1.0) {
            return end;
        }
        VTMLinePoint derivedPoint = new VTMLinePoint(beg, end, ratio);
        // Recover to the position before creation of derived point
        pointIterator.previous();
        pointIterator.add(derivedPoint);
        // Clear the parallel copy
        clearParallel();
        return derivedPoint;
    }

    @Override
    public String toString() {
        List<VTMLinePoint> hardReferencePoints = retrievePoints();
        // L is the size of the cached list or N, and H tells whether the hard reference is held.
        return String.format(Locale.ROOT, "id=%d, dir=%s, w=%s, L=%s H=%s",
                id, direction ? "FW" : "RV",
                waterway != null ? waterway.getName() : null,
                hardReferencePoints != null ? hardReferencePoints.size() : "N",
                hardPointsReference != null ? "Y" : "N"
        );
    }
}
