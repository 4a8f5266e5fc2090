/*
 * Draws a path on the map through a vector path layer, passing point and style changes straight on
 * to the wrapped layer obtained from getPathLayer(). The private constructor hands the wrapped
 * layer and its own point list to the base class.
 */
package de.calvania.specialpro.layers_vtm;

import de.calvania.specialpro.handlers.MapInterface;

import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;

public final class VectorPathLayer extends ImprovedPathLayer<VectorPathLayer,
        PathLayer, Style> {

    public VectorPathLayer(MapInterface mi) {
        this(new PathLayer(mi.getMap(), 1));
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
    public void setStyle(Style style) {
        getPathLayer().setStyle(style);
    }

    /**
     * Builds an independent layer of the same kind for another map interface.
     */
    @Override
    public VectorPathLayer newLayer(MapInterface mi) {
        return new VectorPathLayer(new PathLayer(mi.getMap(), 1));
    }

    private VectorPathLayer(PathLayer mapsForgePathLayer) {
        super(mapsForgePathLayer, mapsForgePathLayer.getPoints());
    }

}
