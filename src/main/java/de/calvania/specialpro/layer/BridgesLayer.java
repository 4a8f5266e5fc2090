/*
 * Shows bridges from the local database within a configurable radius of the last location, from
 * zoom 13 on. Each bridge is drawn as a movable or fixed icon sized to fit its height label, and a
 * tap within an icon opens a dialog with the bridge's details. Loading, range selection and reload
 * triggers come from BaseLayer.
 */
package de.calvania.specialpro.layer;

import android.content.Context;

import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.DynamicDialog;
import de.calvania.specialpro.models.features.BridgeMark;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.List;

import org.mapsforge.core.graphics.Align;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class BridgesLayer extends BaseLayer<BridgeMark> {

    private Paint textPaint;
    private Bitmap movableBridgeIcon;
    private Bitmap fixedBridgeIcon;

    public BridgesLayer(Context context) {
        super(context);
    }

    @Override
    protected int[] configureRangesArray() {
        // Range choices in km; the bridges range setting is an index into this array.
        return context.getResources().getIntArray(R.array.array_bridges_layer_values);
    }

    @Override
    protected double minimalMovementDistanceToUpdateLayer() {
        // Half the selected range in meters; e.g. a 10 km range allows 5000 m of movement before a
        // reload.
        return getRangeAtIndex(getConfig().getBridgesLayerRange()) * 1000 / 2;
    }

    @Override
    protected boolean isLayerEnabled() {
        return getConfig().getBridgesLayerEnabled();
    }

    @Override
    protected byte getRequiredZoomLevel()
    {
        return 13;
    }

    @Override
    protected boolean needLocationToFill() {
        return true;
    }

    @Override
    protected List<BridgeMark> getLayerObjects() {
        // The query radius is in meters, e.g. a range of 10 gives 10000 around the last location.
        // needLocationToFill returning true means BaseLayer only loads once a location is known.
        return VTMLocalDataSource.getInstance().loadBridgeMarks(new MapPointImpl(getLastLocation()), getRangeAtIndex(getConfig().getBridgesLayerRange()) * 1000);
    }

    @Override
    protected void initializeLayerComponents() {
        // Called from the BaseLayer constructor, before this class's own constructor body runs.
        float scale = context.getResources().getDisplayMetrics().density;
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;

        textPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        textPaint.setTextSize(fontScale * 12);
        textPaint.setColor(ContextCompat.getColor(context, android.R.color.black));
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setStyle(Style.FILL);
        movableBridgeIcon = new AndroidBitmap(GraphicTools.nativeBitmap(context, R.drawable.bridge_movable, 1.0));
        fixedBridgeIcon = new AndroidBitmap(GraphicTools.nativeBitmap(context, R.drawable.bridge, 1.0));

        // Both icons become squares as wide as the label "88.88 m" plus 4 dp, so a height label
        // fits inside the icon.
        int scaledSize = (int) (textPaint.getTextWidth("88.88 m") + scale * 4);
        movableBridgeIcon.scaleTo(scaledSize, scaledSize);
        fixedBridgeIcon.scaleTo(scaledSize, scaledSize);
    }

    @Override
    protected int getLayerRange() {
        return getRangeAtIndex(getConfig().getBridgesLayerRange());
    }

    @Override
    protected Bitmap getIcon(BridgeMark bridgeMark) {
        return bridgeMark.isMovable() ? movableBridgeIcon : fixedBridgeIcon;
    }

    @Override
    protected void drawObject(BridgeMark bridgeMark, BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // A missing height shows nothing on a movable bridge and "?" on a fixed one.
        String label = bridgeMark.getHeightWithUnit();
        if (label == null) {
            if (bridgeMark.isMovable()) {
                label = "";
            } else {
                label = "?";
            }
        }

        MapPoint position = bridgeMark.getPosition();
        if (boundingBox.contains(position.getLatitude(), position.getLongitude())) {
            // Positions are computed as world pixels at the map size kept by MapActivity, then
            // shifted by topLeftPoint into canvas coordinates; the icon is centered there.
            int centerx = (int) MercatorProjection.longitudeToPixelX(position.getLongitude(), MapActivity.mapSize);
            int centery = (int) MercatorProjection.latitudeToPixelY(position.getLatitude(), MapActivity.mapSize);
            int pixelX = (int) ((double)centerx - topLeftPoint.x);
            int pixelY = (int) ((double)centery - topLeftPoint.y);
            Bitmap icon = getIcon(bridgeMark);
            canvas.drawBitmap(icon, pixelX - icon.getWidth() / 2, pixelY - icon.getHeight() / 2);
            // The baseline is moved down by half the text height so the label sits vertically
            // centered on the icon.
            canvas.drawText(label, pixelX, pixelY + (int) textPaint.getTextHeight(label) / 2, textPaint);
        }
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        try {
            // The map size is rebuilt from the last drawn zoom and the tile size, so the tap and
            // the bridge positions share one pixel space.
            long mapSize = MercatorProjection.getMapSize(getLastZoomLevel(), displayModel.getTileSize());
            int tapCornerX = (int) MercatorProjection.longitudeToPixelX(tapLatLong.longitude, mapSize);
            int tapCornerY = (int) MercatorProjection.latitudeToPixelY(tapLatLong.latitude, mapSize);

            // The squared pixel distance is compared with the squared half icon height. For
            // example, a 40 px icon gives a radius of 20, and a tap 12 px right and 15 px below
            // the center hits because 144 + 225 = 369 < 400. The first matching bridge in list
            // order wins.
            for (BridgeMark bridge : retrieveData()) {
                MapPoint position = bridge.getPosition();
                int centerx = (int) MercatorProjection.longitudeToPixelX(position.getLongitude(), mapSize);
                int centery = (int) MercatorProjection.latitudeToPixelY(position.getLatitude(), mapSize);
                // tap counts if it lies within the icon's radius
                if (Math.pow(tapCornerX - centerx, 2) + Math.pow(tapCornerY - centery, 2) < Math.pow(getIcon(bridge).getHeight() / 2, 2)) {
                    new DynamicDialog(context, FeatureUtils.loadReference(bridge)).show();
                    return true;
                }
            }
        } catch(Exception e) {

        }
        // Also reached when an exception interrupts the search, leaving the tap unhandled.
        return false;
    }

}
