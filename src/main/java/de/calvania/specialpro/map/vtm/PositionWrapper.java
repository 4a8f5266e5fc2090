/*
 * Answers zoom and visible-area queries from the map position and viewport it was last given;
 * MapAdapter replaces both on each position event.
 */
package de.calvania.specialpro.map.vtm;

import de.calvania.specialpro.mapsim.map.BoundingBox;
import de.calvania.specialpro.mapsim.map.MapInfo;

import org.oscim.core.Box;
import org.oscim.core.MapPosition;
import org.oscim.map.ViewController;

final class PositionWrapper
        implements MapInfo {
    private final Box box = new Box();
    private MapPosition mapPosition;
    private ViewController viewport;

    PositionWrapper(MapPosition mapPosition, ViewController viewport) {
        this.mapPosition = mapPosition;
        this.viewport = viewport;
    }

    void setMapPosition(MapPosition mapPosition, ViewController viewport) {
        this.mapPosition = mapPosition;
        this.viewport = viewport;
    }

    @Override
    public int getZoomLevel() {
        return mapPosition.getZoomLevel();
    }

    @Override
    public BoundingBox getBoundingBox() {
        // Fills the reused box with the viewport's current bounds, converts it with map2mercator,
        // then passes its corners in the order min x, min y, max x, max y.
        viewport.getBBox(box, 0);
        box.map2mercator();

        return BoundingBox.createSafe(box.xmin, box.ymin, box.xmax, box.ymax);
    }
}
