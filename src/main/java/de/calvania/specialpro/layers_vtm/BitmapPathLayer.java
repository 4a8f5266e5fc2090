/*
 * Adapts a VTM PathLayer to the ImprovedPathLayer wrapper, passing points and line styles straight
 * through to the wrapped layer.
 */
package de.calvania.specialpro.layers_vtm;

import de.calvania.specialpro.handlers.MapInterface;

import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.theme.styles.LineStyle;

public final class BitmapPathLayer extends ImprovedPathLayer<BitmapPathLayer, PathLayer, LineStyle> {
    public BitmapPathLayer(MapInterface mapInterface) {
        this(new PathLayer(mapInterface.getMap(), 1));
    }

    private BitmapPathLayer(PathLayer pathLayer) {
        // The base class receives the wrapped layer together with the point list returned by its
        // getPoints.
        super(pathLayer, pathLayer.getPoints());
    }

    @Override
    public BitmapPathLayer newLayer(MapInterface mapInterface) {
        // Builds a separate wrapper and PathLayer on the given interface's map, created the same
        // way as in the public constructor.
        return new BitmapPathLayer(new PathLayer(mapInterface.getMap(), 1));
    }


    @Override
    public void addPoint(GeoPoint point) {
        getPathLayer().addPoint(point);
    }

    @Override
    public void setPoints(List<? extends GeoPoint> geoPoints) {
        getPathLayer().setPoints(geoPoints);
    }

    @Override
    public void setStyle(LineStyle style) {
        getPathLayer().setStyle(style);
    }
}
