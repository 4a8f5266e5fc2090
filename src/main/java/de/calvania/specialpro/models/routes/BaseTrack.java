/*
 * Base for a named route track whose subclasses supply waypoints and map points and handle saving,
 * loading and clean-up; the only shared logic turns the name into a file name.
 */
package de.calvania.specialpro.models.routes;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.models.map.MapPoint;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseTrack {
    protected String name = "";

    private static final String RESERVED_CHARS_PATTERN = "[|\\\\?*<\":>+\\[\\]/']";

    public String getName() {
        return name;
    }

    /**
     * An empty name is replaced by the hash code, so a nameless track still gets a non-empty file
     * name; then each reserved character becomes "_", so "a/b:c" gives "a_b_c".
     */
    public final String getSafeFileName() {
        String name = getName();
        if (name.isEmpty()) {
            name += hashCode();
        }
        return name.replaceAll(RESERVED_CHARS_PATTERN, "_");
    }

    public abstract List<? extends GPXWayPoint> getWayPoints();

    public abstract LinkedList<? extends MapPoint> getTrackPoints();

    public abstract void save();

    public abstract void loadPoints();

    public abstract void removeNonAutoRouteGPX();
}
