/*
 * Draws a list of entries, each a map holding a "point" LatLong and a "bitmap", as bitmaps centred
 * on their projected map positions and shifted by a fixed pixel offset given at construction. The
 * list comes from the constructor or setData. draw projects each point with the Mercator map size
 * for the current zoom, converts it to canvas coordinates relative to topLeftPoint, and draws only
 * bitmaps whose rectangle meets the canvas.
 */
package de.calvania.specialpro.layer;

import java.util.HashMap;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

public class SeamarksLayer extends Layer{

    private List<HashMap<String, Object>> mData;
    private int x;
    private int y;
    /**
     * Set while a draw pass runs; a call to draw during a pass returns without drawing anything.
     */
    private boolean drawing;

    public SeamarksLayer(List<HashMap<String, Object>> data, int XOffset, int YOffset) {
        mData = data;
        x = XOffset;
        y = YOffset;
        drawing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void setData(List<HashMap<String, Object>> data) {
        mData = data;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (!drawing) {
            drawing = true;
            final long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
            for (HashMap<String, Object> p : mData) {
                try {
                    // An entry with a missing value is skipped, and a value of another type throws
                    // a cast error that the catch below absorbs, so the loop moves on to the next
                    // entry.
                    final LatLong ll = (LatLong) p.get("point");

                    Bitmap bitmap = (Bitmap) p.get("bitmap");
                    if (ll == null || bitmap == null) {
                        continue;
                    }

                    // Centres the bitmap horizontally: a projected x of 1000, a topLeftPoint.x of
                    // 900 and a width of 20 give 90, and an offset of 5 then gives left 95 and
                    // right 115.
                    final double pixelX = MercatorProjection.longitudeToPixelX(ll.longitude, mapSize) - topLeftPoint.x - bitmap.getWidth() / 2;
                    final int left = (int) (pixelX + x);
                    final double pixelY = MercatorProjection.latitudeToPixelY(ll.latitude, mapSize) - topLeftPoint.y - bitmap.getHeight() / 2;
                    final int top = (int) (pixelY + y);

                    final int right = (int) (left) + bitmap.getWidth();
                    final int bottom = (int) (top) + bitmap.getHeight();
                    final Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
                    Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
                    if (canvasRectangle.intersects(bitmapRectangle)) {
                        canvas.drawBitmap(bitmap, left, top);
                    }
                } catch (Exception e) {
                }

            }
            drawing = false;
        }
    }
}
