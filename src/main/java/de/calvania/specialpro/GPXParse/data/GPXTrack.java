/*
 * Holds a track's name and segments. The segment list is final and is returned without copying, so
 * the parser handler adds each finished segment through the getter. TAG_TRK is the element name
 * matched for a track.
 */
package de.calvania.specialpro.GPXParse.data;

import java.util.ArrayList;

/**
 * Трек (trk): имя и сегменты в порядке документа.
 */
public class GPXTrack
{
    private String mName = null;
    private final ArrayList<GPXSegment> mSegments = new ArrayList<GPXSegment>();

    public static class XML
    {
        public final static String TAG_TRK = "trk";
    }

    /**
     * @return имя трека или null, если его нет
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
     * Список сегментов, изменяемый.
     */
    public ArrayList<GPXSegment> getSegments()
    {
        return mSegments;
    }
}
