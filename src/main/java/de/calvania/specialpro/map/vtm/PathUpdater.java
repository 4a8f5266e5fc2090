package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.core.LayerUpdater;

import java.util.Collection;

import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.map.Map;

/**
 * Draws routes into one path layer.
 */
final class PathUpdater
        implements LayerUpdater<Path> {
    private final PathLayer2 layer;

    PathUpdater(Map map) {
        layer = new PathLayer2(map);
        map.layers().add(layer);
    }

    @Override
    public void draw(Collection<Path> paths) {
        // Cleared first so that routes dropped since the last draw disappear.
        layer.clearPath();

        for (Path p:
             paths) {
            JtsDrawable drawable = p.get();

            // Paths with no line drawable, such as routes under two points whose get() is null,
            // are skipped.
            if (drawable instanceof LineDrawable)
            {
                layer.addPoints((LineDrawable) drawable);
            }

        }

        layer.update();
    }

    @Override
    public void clear() {
        layer.clearPath();
        layer.update();
    }

    @Override
    public void redraw() {
        layer.update();
    }
}
