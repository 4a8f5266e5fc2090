/*
 * Pairs a VTM path layer with its point list and an optional circle around the last point. The
 * self-referencing type parameter lets newLayer return the concrete subclass, so callers can
 * rebuild the layer for another map.
 */
package de.calvania.specialpro.layers_vtm;

import de.calvania.specialpro.handlers.MapInterface;

import java.util.List;

import javax.annotation.Nullable;

import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Style;

public abstract class ImprovedPathLayer<L extends ImprovedPathLayer<L,T,S>, T extends Layer, S>
{
    private final List<? extends GeoPoint> points;
    private final T pathLayer;
    @Nullable private CircleDrawable drawable = null;

    public ImprovedPathLayer(T pathLayer, List<? extends GeoPoint> points)
    {
        this.points = points;
        this.pathLayer = pathLayer;
    }

    public abstract void setStyle(S s);

    public void updateGreatCircle(double radius, Style style)
    {
        // The negated test also clears the circle on NaN; for example radius 0 or an empty list
        // leaves no circle.
        if(points.isEmpty() || !(radius > 0))
        {
            drawable = null;
            return;
        }

        // Uses the list given to the constructor; the field is private and final, so setPoints
        // cannot swap it.
        GeoPoint lastPoint = points.get(points.size() - 1);
        drawable = new CircleDrawable(lastPoint, radius, style);
    }

    @Nullable
    public CircleDrawable getGreatCircle()
    {
        return drawable;
    }

    public abstract void setPoints(List<? extends GeoPoint> points);

    public T getPathLayer()
    {
        return pathLayer;
    }

    public abstract void addPoint(GeoPoint newPoint);

    public abstract L newLayer(MapInterface mapInterface);
}
