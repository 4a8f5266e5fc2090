/*
 * Differs from its base point only in its type and in the rtept element name that the parser
 * handler matches.
 */
package de.calvania.specialpro.GPXParse.data;

/**
 * Точка маршрута (rtept).
 */
public class GPXRoutePoint extends GPXBasePoint
{
    public GPXRoutePoint(double latitude, double longitude)
    {
        super(latitude, longitude);
    }

    public static class XML
    {
        public final static String TAG_RTEPT = "rtept";
    }
}
