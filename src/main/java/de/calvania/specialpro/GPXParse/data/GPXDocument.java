/*
 * Holds the result of a GPX read: optional metadata plus way point, route and track lists. The
 * lists are final and their getters return them directly rather than copies, so the parser handler
 * fills the document by adding to the returned lists, and any caller can change them the same way.
 */
package de.calvania.specialpro.GPXParse.data;

import java.util.ArrayList;

/**
 * Прочитанный документ GPX: метаданные, точки, маршруты и треки в порядке документа.
 */
public class GPXDocument
{
    private GPXMetadata mMetadata = null;
    private final ArrayList<GPXWayPoint> mWayPoints = new ArrayList<GPXWayPoint>();
    private final ArrayList<GPXRoute> mRoutes = new ArrayList<GPXRoute>();
    private final ArrayList<GPXTrack> mTracks = new ArrayList<GPXTrack>();

    /**
     * @return метаданные или null, если в документе их нет
     */
    public GPXMetadata getMetadata()
    {
        return mMetadata;
    }

    public void setMetadata(GPXMetadata metadata)
    {
        this.mMetadata = metadata;
    }

    public ArrayList<GPXWayPoint> getWayPoints()
    {
        return mWayPoints;
    }

    public ArrayList<GPXRoute> getRoutes()
    {
        return mRoutes;
    }

    public ArrayList<GPXTrack> getTracks()
    {
        return mTracks;
    }
}
