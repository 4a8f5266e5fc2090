/*
 * Keeps a route, its style and the line drawn for it. updatePoints rebuilds the line from the
 * route's current points, so the line shows route changes only after updatePoints runs.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.models.tracks.Route;

import java.util.Collection;

import org.oscim.layers.vector.geometries.JtsDrawable;

final class PathImpl implements Path {

    private Route route;
    private PathStyle wrapper;
    private LineGeometry drawable;


    PathImpl(Route route, PathStyle wrapper) {
        this.route = route;
        this.wrapper = wrapper;

        updatePoints();

    }

    @Override
    public JtsDrawable get() {
        return drawable;
    }

    @Override
    public void setStyle(de.calvania.specialpro.mapsim.symbols.PathStyle wrapper) {
        this.wrapper = (PathStyle)wrapper;

        // If there is no line yet, the new style is only stored, and it is used when updatePoints
        // next builds one.
        if(drawable != null)
            drawable.setStyle(this.wrapper.getStyle());
    }

    @Override
    public void updatePoints() {

        Collection points = route.getPoints();

        // A line needs at least two points
        if(points.size() >= 2)
            drawable = new LineGeometry(points, wrapper.getStyle());
        else
            drawable = null;
    }
}
