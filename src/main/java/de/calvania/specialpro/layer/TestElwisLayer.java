/*
 * Map layer that shows waterway events from LocalDataSource as icons chosen by the event's message
 * title, and opens an ElwisDialog when an icon is tapped. Its overrides give BaseLayer an enabled
 * check, the data source, icon bitmaps loaded in initializeLayerComponents, and per-object
 * drawing. They also give an empty ranges array, a zero range and movement distance, and no need
 * for a location. onTap projects the tap and each event at the last zoom level and treats a tap
 * within half an icon height of an event as a hit on it.
 */
package de.calvania.specialpro.layer;

import android.content.Context;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.dialogs.ElwisDialog;
import de.calvania.specialpro.models.elwis.ElwisEvent;
import de.calvania.specialpro.modules.ElwisModule;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;

public class TestElwisLayer extends BaseLayer<ElwisEvent> {
    private Bitmap lockIcon;
    private Bitmap limitIcon;
    private Bitmap underConstructionIcon;

    public TestElwisLayer(Context context) {
        super(context);
    }

    @Override
    protected boolean isLayerEnabled() {
        // The layer counts as enabled only when both the Elwis config setting and
        // ElwisModule.isActive are true.
        return getConfig().getElwisEnabled() && ElwisModule.isActive();
    }

    @Override
    protected int[] configureRangesArray() {
        return new int[0];
    }

    @Override
    protected int getLayerRange() {
        return 0;
    }

    @Override
    protected double minimalMovementDistanceToUpdateLayer() {
        return 0;
    }

    @Override
    protected boolean needLocationToFill() {
        return false;
    }

    @Override
    protected List<ElwisEvent> getLayerObjects() {
        return LocalDataSource.getInstance().getElwisEvents();
    }

    @Override
    protected void initializeLayerComponents() {
        lockIcon = new AndroidBitmap(GraphicTools.nativeBitmap(context, R.drawable.lock_operation, 1.3f));
        limitIcon = new AndroidBitmap(GraphicTools.nativeBitmap(context, R.drawable.news_limitations, 1.3f));
        underConstructionIcon = new AndroidBitmap(GraphicTools.nativeBitmap(context, R.drawable.under_construction, 1.0f));
    }

    @Override
    protected Bitmap getIcon(ElwisEvent elwisEvent) {
        Bitmap icon;
        // Any title other than "lock" or "limit" gets the under-construction icon. A null title
        // makes this string switch throw a NullPointerException.
        switch (elwisEvent.getMessageTitle()){
            case "lock":
                icon = lockIcon;
                break;
            case "limit":
                icon = limitIcon;
                break;
            default:
                icon = underConstructionIcon;
                break;
        }
        return icon;
    }

    @Override
    protected void drawObject(ElwisEvent obj, BoundingBox box, byte zoom, Canvas cv, Point topLeft) {
        // Events outside the bounding box are not drawn. Positions are projected with the map size
        // held in MapActivity.mapSize, and the zoom argument is not used.
        if (box.contains(obj.getLatitude_(), obj.getLongitude_())) {
            int x = (int) MercatorProjection
                    .longitudeToPixelX(obj.getLongitude_(),
                            MapActivity.mapSize);
            int y = (int) MercatorProjection
                    .latitudeToPixelY(obj.getLatitude_(),
                            MapActivity.mapSize);
            double pixelX = x - topLeft.x;
            double pixelY = y - topLeft.y;
            Bitmap ico = getIcon(obj);
            // Both axes are offset by half the icon height. For example, an event at pixel (500,
            // 300) with topLeft (400, 200) and a 40-pixel-high icon is drawn at (80, 80).
            cv.drawBitmap(ico,
                    (int) pixelX - ico.getHeight() / 2,
                    (int) pixelY - ico.getHeight() / 2);
        }
    }

    @Override
    public boolean onTap(LatLong geoPoint, Point layerXY,
                         Point tapXY) {
        double moveX;
        double moveY;
        double radiusReachability;
        int pixelX;
        int pixelY;
        boolean myEvents = false;
        try {
            // The tap and each event are projected with the same map size, built from the last
            // zoom level, so their pixel distances can be compared directly.
            long mapSize = MercatorProjection.getMapSize(
                    getLastZoomLevel(), this.displayModel
                            .getTileSize());
            pixelX = (int) MercatorProjection.longitudeToPixelX(
                    geoPoint.longitude, mapSize);
            pixelY = (int) MercatorProjection.latitudeToPixelY(
                    geoPoint.latitude, mapSize);

            for (ElwisEvent m : retrieveData()) {

                int x = (int) MercatorProjection
                        .longitudeToPixelX(m.getLongitude_(),
                                mapSize);
                int y = (int) MercatorProjection
                        .latitudeToPixelY(m.getLatitude_(),
                                mapSize);

                // calculate the distance between the points
                moveX = Math.pow(pixelX- x, 2);
                moveY = Math.pow(pixelY - y, 2);
                // Compares squared distances to avoid a square root. With a 40-pixel icon the
                // squared radius is 400, so a tap 12 pixels across and 15 pixels down gives 144 +
                // 225 = 369 and counts as a hit. Only the first hit, in retrieveData order, opens
                // a dialog.
                radiusReachability = Math.pow(getIcon(m).getHeight()/2, 2);
                // check if we are close to an event, if so, open dialog
                // with event data
                if ((moveX + moveY) < radiusReachability) {
                    new ElwisDialog(context, m).show();
                    myEvents = true;
                    break;
                }
            }

        } catch (Exception e) {
            // Any exception during the scan reports the tap as not handled. A true result means a
            // dialog was opened.
            myEvents = false;
        }
        return myEvents;
    }
}
