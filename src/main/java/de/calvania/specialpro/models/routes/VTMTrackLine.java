package de.calvania.specialpro.models.routes;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

import org.mapsforge.core.model.LatLong;

/**
 * A route line under construction: line points, tapped points with their labels, icon points and a
 * running day-point count.
 */
public class VTMTrackLine {

    private LinkedList<VTMLinePoint> linePointList = new LinkedList<>();
    private LinkedList<VTMLinePoint> tapPointList = new LinkedList<>();
    private LinkedList<VTMLinePoint> iconPointList = new LinkedList<>();
    private HashMap<VTMLinePoint, String> tapMap = new HashMap<>();

    private int dayPointCount = 0;

    public LinkedList<VTMLinePoint> getLinePointList() {
        return linePointList;
    }

    public LinkedList<VTMLinePoint> getTapPointList() {
        return tapPointList;
    }

    public LinkedList<VTMLinePoint> getIconPointList() {
        return iconPointList;
    }

    public HashMap<VTMLinePoint, String> getTapObjectMap() {
        return tapMap;
    }

    public VTMLinePoint getLastLinePoint() {
        return linePointList.getLast();
    }

    public boolean existRouteStartPoint() {
        return linePointList.size() > 0;
    }

    /**
     * Pre-increment, so the first call returns 1.
     */
    public int getNextDayPointNumber() {
        return ++dayPointCount;
    }

    public boolean existRouteDayPoint() {
        return dayPointCount > 0;
    }

    public void reverse() {

    }

    /**
     * Removes line points after the given one, compared by identity. The point must be in the
     * list, or removeLast eventually throws on an empty list. Also drops the last tapped point and
     * its label, empties the icon points and lowers the day count if that point was a day point.
     */
    public void undo(VTMLinePoint vtmLinePoint) {
        while (linePointList.getLast() != vtmLinePoint) {
            linePointList.removeLast();
        }
        VTMLinePoint removed = tapPointList.removeLast();
        tapMap.remove(removed);
        iconPointList = new LinkedList<>();
        if (removed.isDayPoint()) {
            --dayPointCount;
        }
    }

    public VTMLinePoint getFirstLinePoint() {
        Log.d("Route", "count " + dayPointCount);
        return linePointList.getFirst();
    }

    public boolean existRouteEndPoint() {
        return false;
    }

    public int closestPointIndex(LatLong tapLatLong) {
        return -1;
    }

}
