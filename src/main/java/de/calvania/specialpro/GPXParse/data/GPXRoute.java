/*
 * Holds one route's name and its route points. The point list is final and is returned without
 * copying, so points are added through the getter. TAG_RTE is the element name the parser handler
 * matches for a route.
 */
package de.calvania.specialpro.GPXParse.data;

import java.util.ArrayList;

/**
 * Маршрут (rte): имя и точки в порядке документа.
 */
public class GPXRoute
{
    private String mName = null;
    private final ArrayList<GPXRoutePoint> mRoutePoints = new ArrayList<GPXRoutePoint>();

    public static class XML
    {
        public final static String TAG_RTE = "rte";
    }

    /**
     * @return имя маршрута или null, если его нет
     */
    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        this.mName = name;
    }

    /**
     * Список точек маршрута, изменяемый.
     */
    public ArrayList<GPXRoutePoint> getRoutePoints()
    {
        return mRoutePoints;
    }
}
