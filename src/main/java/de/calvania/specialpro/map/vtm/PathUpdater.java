/*
 * Owns one vector layer, added to the map at construction. draw replaces its contents with the
 * paths' line drawables, clear empties it, and each call ends with a layer update so the layer
 * redraws.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.core.LayerUpdater;

import java.util.Collection;

import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.map.Map;

/**
 * Draws routes into one path layer, each beside the others.
 */
final class PathUpdater
        implements LayerUpdater<Path> {
    private final PathLayer layer;

    PathUpdater(Map map) {
        layer = new PathLayer(map);
        map.layers().add(layer);
    }

    @Override
    public void draw(Collection<Path> paths) {
        layer.clear();

        for (Path p:
             paths) {
            JtsDrawable drawable = p.get();

            // Paths without a line, whose get returns null, fail this check and are skipped.
            if (drawable instanceof LineDrawable)
            {
                layer.add(drawable);
            }

        }

        layer.update();
    }

    @Override
    public void clear() {
        layer.clear();
        layer.update();
    }

    @Override
    public void redraw() {
        layer.update();
    }
}
