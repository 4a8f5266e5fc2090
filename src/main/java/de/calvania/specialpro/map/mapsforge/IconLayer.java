/*
 * Holds icons for a mapsforge layer, draws those whose position lies in the visible box and routes
 * taps to the closest icon that was hit. Updates go through a double buffer. replaceItems and
 * removeAllItems fill buffer under its lock, set updateItems and request a redraw. The next draw
 * then copies buffer into items under both locks before painting. draw records mapSize and tap
 * handling reuses it, so hit-testing uses the zoom of the last draw.
 */
package de.calvania.specialpro.map.mapsforge;

import de.calvania.specialpro.models.map.MapPoint;

import java.util.ArrayList;
import java.util.Collection;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

final class IconLayer
        extends Layer
{
    private final Collection<Icon> buffer;
    private final Collection<Icon> items;
    private final boolean listenTaps;
    /**
     * This flag is volatile so draw sees it when it is set by update calls on other threads.
     */
    private volatile boolean updateItems;
    /**
     * This stays zero until the first draw.
     */
    private long mapSize;

    IconLayer(boolean listenTaps)
    {
        this.buffer = new ArrayList<>();
        this.items = new ArrayList<>();
        this.updateItems = false;

        this.listenTaps = listenTaps;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint)
    {
        mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());

        if (updateItems)
        {
            // The flag is cleared before copying, so an update that arrives during the copy sets
            // it again and is picked up on the following draw rather than lost.
            updateItems = false;
            // The locks are taken buffer first and then items, and getActivatedItem takes only
            // items, so the two paths cannot deadlock.
            synchronized (buffer)
            {
                synchronized (items)
                {
                    items.clear();
                    items.addAll(buffer);
                }
            }
        }

        for (Icon icon : items)
        {
            MapPoint position = icon.getPosition();
            // Only the anchor position is tested, so an icon whose point is just outside the box
            // is skipped even if part of its bitmap would show.
            if (boundingBox.contains(position.getLatitude(), position.getLongitude()))
                icon.draw(canvas, mapSize, topLeftPoint);
        }
    }

    @Override
    public boolean onLongPress(LatLong latLong, Point layerPoint, Point tapPoint)
    {
        if (listenTaps)
        {
            Icon icon = getActivatedItem(latLong);
            if (icon != null)
                return icon.longPress();
        }
        return false;
    }

    @Override
    public boolean onTap(LatLong latLong, Point layerPoint, Point tapPoint)
    {
        if (listenTaps)
        {
            Icon icon = getActivatedItem(latLong);
            if (icon != null)
                return icon.tap();
        }
        return false;
    }

    private Icon getActivatedItem(LatLong latLong)
    {
        int cx = (int)MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize);
        int cy = (int)MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize);

        // minDelta starts at Integer.MAX_VALUE and is passed to tapDelta, which returns it
        // unchanged on a miss. So only an icon whose circle contains the tap and is strictly
        // closer replaces the current choice, and null means nothing was hit.
        int minDelta = Integer.MAX_VALUE;
        Icon activatedIcon = null;

        synchronized (items)
        {
            for (Icon icon : items)
            {
                MapPoint position = icon.getPosition();
                int x = (int)MercatorProjection.longitudeToPixelX(position.getLongitude(), mapSize);
                int y = (int)MercatorProjection.latitudeToPixelY(position.getLatitude(), mapSize);
                Symbol symbol = icon.getSymbol();
                int delta = symbol.tapDelta(cx, cy, x, y, minDelta);
                // Because the comparison is strict, the earlier icon in the list wins when two
                // distances are equal.
                if (delta < minDelta)
                {
                    activatedIcon = icon;
                    minDelta = delta;
                }
            }
        }

        return activatedIcon;
    }

    void replaceItems(Collection<? extends Icon> items)
    {
        synchronized (buffer)
        {
            buffer.clear();
            buffer.addAll(items);
            // The flag is set inside the buffer lock, so a draw that sees it waits on that lock
            // until the new contents are complete.
            updateItems = true;
        }
        // The redraw request makes the swap happen; without it the new icons would wait for some
        // other redraw.
        requestRedraw();
    }

    void removeAllItems()
    {
        synchronized (buffer)
        {
            buffer.clear();
            updateItems = true;
        }
        requestRedraw();
    }
}
