/*
 * Holds the ordered points of a route, plus the subsets shown as tappable objects and as route
 * icons, a map from tappable points to feature ids, and a counter that numbers day points. Track
 * fills and draws these lists. undo and reverse keep the counter and point types in step with the
 * lists, and the distance helpers walk the point list in order.
 */
package de.calvania.specialpro.models.routes;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import org.mapsforge.core.model.LatLong;

public class TrackLine {

    /**
     * Last day number handed out. getNextDayPointNumber pre-increments it, so numbers start at 1,
     * and undo decrements it when it removes a day point.
     */
    private int dayPointCount = 0;

    private LinkedList<LinePoint> linePointList = new LinkedList<>();
    private LinkedList<LinePoint> tapPointList = new LinkedList<>();
    private LinkedList<LinePoint> iconPointList = new LinkedList<>();

    /**
     * Keys are tap points; values are the feature node ids that Track.onTap loads.
     */
    private HashMap<LinePoint,String> tapMap = new HashMap<>();

    public LinkedList<LinePoint> getLinePointList() {
        return linePointList;
    }

    public LinkedList<LinePoint> getTapPointList() {
        return tapPointList;
    }

    public LinkedList<LinePoint> getIconPointList() {
        return iconPointList;
    }

    public HashMap<LinePoint, String> getTapObjectMap() {
        return tapMap;
    }

    public LinePoint getLastLinePoint() {
        return linePointList.getLast();
    }

    /**
     * True as soon as any point exists; the first point's type is not checked.
     */
    public boolean existRouteStartPoint() {
        return linePointList.size()>0;
    }

    public boolean existRouteEndPoint() {
        return linePointList.size()>0 &&
                linePointList.getLast().getPointType() == LinePoint.PointType.ROUTE_END_POINT;
    }

    public int getNextDayPointNumber() {
        return ++dayPointCount;
    }

    public boolean existRouteDayPoint() {
        return dayPointCount > 0;
    }

    /**
     * cutPoint must be in the list, matched by identity: points are removed from the end until it
     * is last. The most recent tap point is also dropped with its map entry, and the icon list is
     * replaced by an empty one for Track to rebuild.
     */
    public void undo(LinePoint cutPoint) {
        while(linePointList.getLast()!=cutPoint) {
            linePointList.removeLast();
        }
        LinePoint removed = tapPointList.removeLast();
        tapMap.remove(removed);
        iconPointList = new LinkedList<>();
        if (removed.getPointType() == LinePoint.PointType.ROUTE_DAY_POINT) {
            --dayPointCount;
        }
    }

    /**
     * The types at the first and last positions stay in place, so the new first point becomes the
     * start and the new last point the end. Leg distances move one marked point along. For stored
     * distances 0, 3, 5 on start, day and end, the reversed order first holds 5, 3, 0 and ends
     * with 0, 5, 3, matching legs of 5 and 3. Day points are renumbered from 1 in the new order.
     */
    public void reverse() {
        LinePoint.PointType pt1 = linePointList.getFirst().getPointType();
        LinePoint.PointType pt2 = linePointList.getLast().getPointType();

        Collections.reverse(tapPointList);
        Collections.reverse(iconPointList);
        Collections.reverse(linePointList);

        dayPointCount = 0;
        linePointList.getFirst().setPointType(pt1);
        linePointList.getLast().setPointType(pt2);
        double last_distance = 0;
        for (int i = 0; i < linePointList.size(); ++i) {
            LinePoint lp = linePointList.get(i);
            switch(lp.getPointType()) {
                // Falls through, so day points also get the distance shift after renumbering.
                case ROUTE_DAY_POINT:
                    lp.setNumber(getNextDayPointNumber());
                case ROUTE_START_POINT:
                case ROUTE_END_POINT:
                    /* Reverse must handle ROUTE_DAY_POINT information
                       Distances on points represent the previous part of the
                       routes distance, reversing means swapping distances from
                       point to point */
                    Log.d("AutoRoute", "Point type: " + lp.getPointType());
                    double current_distance = lp.getDistance();
                    lp.setDistance(last_distance);
                    last_distance = current_distance;
                    lp.makeDrawable();
            }
        }
    }

    public LinePoint getFirstLinePoint() {
        Log.d("Route", "count " + dayPointCount);
        return linePointList.getFirst();
    }

    /* get the index of the linepoint that is closest to the given latlong
       return -1 if there is no suitable candidate */
    public int closestPointIndex(LatLong position) {

        // Keeps the first point with the smallest distanceTo result below 0.3. Returns -1 on an
        // empty list or when no point is that close.
        ListIterator<LinePoint> it = linePointList.listIterator();


        double mdistance = Double.MAX_VALUE;
        double dist;


        int i;
        int mindist_idx = -1;
        while(it.hasNext()) {
            i = it.nextIndex();
            LinePoint lp = it.next();
            dist = lp.distanceTo(position);
            if (dist < mdistance && dist < 0.3) {
                mdistance = dist;
                mindist_idx = i;
            }
        }
        return mindist_idx;
    }

    /**
     * Starts from distanceTo and subtracts the legs from the first point up to index
     * closestPointIndex + 1, then adds the distance from that point to closestPoint. With index 1
     * it subtracts legs P0-P1 and P1-P2 and adds P2 to closestPoint. Returns 0 if offRouteStart is
     * met on the way. The list must be non-empty.
     */
    public double remainingDistance(LatLong closestPoint, int closestPointIndex, double distanceTo, LinePoint offRouteStart) {
        double remaining = distanceTo;
        ListIterator<LinePoint> it = linePointList.listIterator();
        LinePoint curr, last = it.next();
        while(it.hasNext() && it.nextIndex() <= closestPointIndex+1) {
            curr = it.next();
            if (curr==offRouteStart) {
                return 0.0;
            }
            remaining -= curr.distanceTo(last);
            last = curr;
        }
        remaining += last.distanceTo(closestPoint);
        return remaining;
    }

    /**
     * Sums leg lengths from the first point until destination, matched by identity, is reached. If
     * destination is not in the list, the whole line length is returned.
     */
    public double distanceTo(LinePoint destination) {
        if(linePointList.isEmpty()) {
            return 0.0;
        }
        double dist = 0;
        ListIterator<LinePoint> it = linePointList.listIterator();
        LinePoint curr, last = it.next();
        while(it.hasNext() && last != destination) {
            curr = it.next();
            dist += curr.distanceTo(last);
            last = curr;
        }
        return dist;
    }
}
