/*
 * Models a directed road segment between two CheckPoints together with its reversed twin. Calls
 * that change block state, points or limits mirror onto parallel so that both directions agree.
 * Points load lazily from GraphDataSource or arrive one by one in forward order through
 * addPointFromDB. newBlockOn splits the way at a point into two virtual sub-ways around a block.
 * Distances are summed segment by segment between points matched with samePointOf.
 */
package de.calvania.specialpro.layer.autoroute;

import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialprostd.database.GraphDataSource;

import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

public class Way {
    private LinePoint beg, end;
    private LinePoint blockedReference = null;
    /**
     * Holds the halves made by newBlockOn: first the part before the block, last the part after
     * it.
     */
    private LinkedList<Way> virtualWays = new LinkedList<>();
    private int id;
    private CheckPoint source, target;
    private boolean direction;
    private double distance;
    private boolean blocked;
    private boolean backup;
    private LinkedList<LinePoint> points;
    private Way parallel;

    private Way(int id, CheckPoint source, CheckPoint target, boolean direction, double distance, Way parallelWay) {
        this.id = id;
        this.source = source;
        this.target = target;
        // Only the internally built twin gets a false direction; a way made through the public
        // constructor is always forward.
        this.direction = (parallelWay == null) || direction;
        this.distance = distance;
        blocked = false;
        backup = false;
        points = new LinkedList<LinePoint>();
        // Each way registers itself on its own source, so the twin is registered on target.
        source.addWay(this);
        if (parallelWay == null) {
            // The twin shares id and distance, swaps the ends and receives this as its parallel,
            // so the pair reference each other. It is made only when direction is true.
            if (direction)
                parallel = new Way(this.id, target, source, false, distance, this);
        } else {
            parallel = parallelWay;
        }
    }

    public Way(int key, CheckPoint source, CheckPoint target, boolean direction, double distance) {
        this(key, source, target, direction, distance, null);
    }

    public void saveBlockState() {
        // Snapshot for loadBlockState, shared by both directions.
        backup = blocked;
        parallel.backup = backup;
    }

    public void block() {
        blocked = true;
        parallel.blocked = true;
    }

    public void unblock() {
        blocked = false;
        parallel.blocked = false;
    }

    public void loadBlockState() {
        blocked = backup;
        parallel.blocked = blocked;
    }

    public final boolean isBlocked() {
        return blocked;
    }

    public final void loadPoints() {
        if (points.isEmpty()) {
            // The loaded list is treated as forward order, and the copy on whichever side is
            // backward gets reversed.
            points = GraphDataSource.getInstance().getWayPoints(this);
            parallel.points.addAll(points);
            if (direction)
                Collections.reverse(parallel.points);
            else
                Collections.reverse(points);
        }
    }

    private void addPoint(LinePoint point) {
        points.addLast(point);
        // Prepending keeps the twin's list the exact reverse of this one.
        parallel.points.addFirst(point);
    }

    public final void addPointFromDB(LinePoint point) {
        // Routes through the forward way, so points added in database order build it front to
        // back.
        if (direction)
            addPoint(point);
        else
            parallel.addPoint(point);
    }

    public final Way reverse() {
        return parallel;
    }

    public final int findPointIndex(LinePoint linePoint) {
        ListIterator<LinePoint> iterator = points.listIterator();
        while (iterator.hasNext())
            if (iterator.next().samePointOf(linePoint))
                return iterator.nextIndex() - 1;
        // With no exact match, the search retries with the position derived from the nearest
        // stored point.
        linePoint = getNearestPoint(linePoint).derivePosition(linePoint);
        return findPointIndex(linePoint);
    }

    public final LinePoint getNearestPoint(LinePoint linePoint) {
        ListIterator<LinePoint> iterator = points.listIterator();
        LinePoint nearestPoint = null;
        double nearestDistance = Double.MAX_VALUE;
        while (iterator.hasNext()) {
            LinePoint currPoint = iterator.next();
            double currDistance = currPoint.distanceTo(linePoint);
            // Strict less-than keeps the first of equally near points.
            if (currDistance < nearestDistance) {
                nearestPoint = currPoint;
                nearestDistance = currDistance;
            }
        }
        if (nearestPoint == null)
            throw new Error("Empty WayList " + toString());
        return nearestPoint;
    }

    public void newBlockOn(LinePoint linePoint) {
        ListIterator<LinePoint> iterator = points.listIterator();
        CheckPoint preBlock = new CheckPoint(linePoint, LinePoint.PointType.ROUTE_BLOCK_POINT),
                postBlock = new CheckPoint(linePoint, LinePoint.PointType.ROUTE_BLOCK_POINT);
        // Both sub-ways are forward with id 0 and distance 0. Each therefore gets its own twin and
        // registers at source or at postBlock.
        Way pre = new Way(0, source, preBlock, true, 0),
                post = new Way(0, postBlock, target, true, 0);
        LinePoint bufferPoint;
        while (iterator.hasNext()) {
            bufferPoint = iterator.next();
            // The matching point is consumed here and goes to neither half. If nothing matches,
            // all points go to pre and post stays empty.
            if (bufferPoint.samePointOf(linePoint))
                break;
            pre.addPoint(bufferPoint);
        }
        while (iterator.hasNext()) {
            post.addPoint(iterator.next());
        }
        block();
        blockedReference = linePoint;
        virtualWays.addFirst(pre);
        virtualWays.addLast(post);
    }

    public Way getVirtualWay(LinePoint position) {
        if (position.samePointOf(blockedReference))
            return null;
        // A point lies before the block when its index in this full list is below pre's size. With
        // p0..p5 blocked at p2, pre holds p0 and p1, so p1 (index 1) maps to pre and p4 maps to
        // post.
        if (findPointIndex(position) < virtualWays.getFirst().points.size())
            return virtualWays.getFirst();
        else
            return virtualWays.getLast();
    }

    public void mirrorChanges() {
        // Needed after editing the live list returned by getPoints, because such edits change only
        // this side.
        parallel.points = new LinkedList<>(points);
        Collections.reverse(parallel.points);
    }

    public final double calculateDistance(LinePoint beg, LinePoint end) {
        ListIterator<LinePoint> iterator = points.listIterator();
        double distance = 0;
        // points must not be empty, or this next() throws.
        LinePoint begBuff = iterator.next();
        while (iterator.hasNext()) {
            // If beg is absent, begBuff ends on the last point and the result is 0.
            if (begBuff.samePointOf(beg))
                break;
            begBuff = iterator.next();
        }
        // Sums until end is reached or the list runs out: for A,B,C,D with beg B and end C, this
        // adds only |BC|.
        while (iterator.hasNext() && !begBuff.samePointOf(end)) {
            LinePoint endBuff = iterator.next();
            distance += begBuff.distanceTo(endBuff);
            begBuff = endBuff;
        }
        return distance;
    }

    public final double calculateDistanceFrom(LinePoint linePoint) {
        return calculateDistance(linePoint, points.getLast());
    }

    public final double calculateDistanceTo(LinePoint linePoint) {
        return calculateDistance(points.getFirst(), linePoint);
    }

    public final double calculateDistance() {
        return calculateDistance(points.getFirst(), points.getLast());
    }

    public void setLimits(LinePoint beg, LinePoint end) {
        this.beg = beg;
        this.end = end;
        // The twin gets the limits swapped.
        parallel.beg = end;
        parallel.end = beg;
    }

    public LinePoint getBeg() {
        return beg;
    }

    public LinePoint getEnd() {
        return end;
    }

    /**
     * Stored length from construction, not recomputed from points.
     */
    public double getDistance() {
        return distance;
    }

    public ListIterator<LinePoint> getIterator() {
        return points.listIterator();
    }

    public int getId() {
        return id;
    }

    public CheckPoint getTarget() {
        return target;
    }

    public CheckPoint getSource() {
        return source;
    }

    public int pointsCount() {
        return points.size();
    }

    public LinkedList<LinePoint> getPoints() {
        return points;
    }

    public boolean pointsUnloaded() {
        return points.isEmpty();
    }

    @Override
    public String toString() {
        // S marks the forward way and R its twin.
        StringBuilder builder = new StringBuilder(id + (direction ? "S" : "R") + "{");
        for (LinePoint point : points)
            builder.append(point);
        builder.append("}");
        return builder.toString();
    }
}
