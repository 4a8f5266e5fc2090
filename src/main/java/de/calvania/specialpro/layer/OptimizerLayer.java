/*
 * Writes the pixel size of the whole map at the current zoom into MapActivity.mapSize, which other
 * layers use to project coordinates. For example, tile size 256 at zoom 10 gives 256 × 2^10 =
 * 262144.
 */
package de.calvania.specialpro.layer;

import de.calvania.specialpro.activities.MapActivity;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

public class OptimizerLayer extends Layer {
/*
  Dieses layer sollte vor allen anderen da sein damit die Maßstabfaktor stimmt
*/

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        MapActivity.mapSize= MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
    }

}
