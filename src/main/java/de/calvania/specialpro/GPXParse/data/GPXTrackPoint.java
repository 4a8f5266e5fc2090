/*
 * Differs from its base point only in its type and in the trkpt element name that the parser
 * handler matches.
 */
package de.calvania.specialpro.GPXParse.data;

/**
 * Точка трека (trkpt).
 */
public class GPXTrackPoint extends GPXBasePoint
{
    public GPXTrackPoint(double latitude, double longitude)
    {
        super(latitude, longitude);
    }

    public static class XML
    {
        public final static String TAG_TRKPT = "trkpt";
    }
}
