/*
 * Holds the points of one track segment in a final list that the parser handler appends to through
 * the getter. TAG_TRKSEG is the element name it matches.
 */
package de.calvania.specialpro.GPXParse.data;

import java.util.ArrayList;

/**
 * Сегмент трека (trkseg): точки в порядке документа.
 */
public class GPXSegment
{
    private final ArrayList<GPXTrackPoint> mTrackPoints = new ArrayList<GPXTrackPoint>();

    public static class XML
    {
        public final static String TAG_TRKSEG = "trkseg";
    }

    /**
     * Список точек сегмента, изменяемый.
     */
    public ArrayList<GPXTrackPoint> getTrackPoints()
    {
        return mTrackPoints;
    }
}
