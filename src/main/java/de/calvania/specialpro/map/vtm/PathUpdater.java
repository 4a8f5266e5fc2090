package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.core.LayerUpdater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.map.Map;

/**
 * Draws routes into one path layer.
 */
final class PathUpdater
        implements LayerUpdater<Path> {
    private final PathLayer2 layer;
    /** The routes drawn, each added to the layer beside the others. */
    private final List<LineDrawable> drawn = new ArrayList<>();

    PathUpdater(Map map) {
        layer = new PathLayer2(map);
        map.layers().add(layer);
    }

    @Override
    public void draw(Collection<Path> paths) {
        // Cleared first so that routes dropped since the last draw disappear.
        removeDrawn();

        for (Path p:
             paths) {
            JtsDrawable drawable = p.get();

            // Paths with no line drawable, such as routes under two points whose get() is null,
            // are skipped.
            if (drawable instanceof LineDrawable)
            {
                layer.add(drawable);
                drawn.add((LineDrawable) drawable);
            }

        }

        layer.update();
    }

    @Override
    public void clear() {
        removeDrawn();
        layer.update();
    }

    private void removeDrawn() {
        for (LineDrawable drawable : drawn) {
            layer.remove(drawable);
        }
        drawn.clear();
    }

    @Override
    public void redraw() {
        layer.update();
    }
}
