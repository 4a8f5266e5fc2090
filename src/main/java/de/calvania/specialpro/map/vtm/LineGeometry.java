/*
 * A line drawable built from the app's map points. It starts with no geometry and builds a JTS
 * LineString from the points, which setPoints can replace later.
 */
package de.calvania.specialpro.map.vtm;

import com.vividsolutions.jts.geom.LineString;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.Collection;
import java.util.Collections;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;

final class LineGeometry extends LineDrawable
{
    public LineGeometry(Collection<? extends MapPoint> points, Style style)
    {
        // VTM's LineDrawable takes no MapPoints: start empty, then build the line here.
        super(Collections.<GeoPoint>emptyList(), style);
        setPoints(points);
    }

    public void setPoints(Collection<? extends MapPoint> points) {

        // With fewer than two points there is no line, so the geometry is dropped rather than kept
        // from an earlier call.
        if (points.size() < 2)
        {
            geometry = null;
            return;
        }

        // Coordinates alternate longitude then latitude, x before y. Three points fill six slots:
        // x0, y0, x1, y1, x2, y2.
        double[] coordinates  = new double[points.size() *2];

        int i = 0;
        for (MapPoint p : points)
        {
            coordinates[i++] = p.getLongitude();
            coordinates[i++] = p.getLatitude();
        }

        geometry = new LineString(coordFactory.create(coordinates, 2), geomFactory);
    }
}
