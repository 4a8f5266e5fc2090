/*
 * Draws distance marks as text labels around the user's last known location, filling in the hooks
 * that BaseLayer calls. The range comes from the configured index into the bridges-layer range
 * array. getLayerObjects loads the marks within range * 1000 of the last location, and the layer
 * asks to be refreshed after the user moves half that distance. initializeLayerComponents builds
 * the paint that drawObject uses, and getIcon supplies no bitmap, so each mark is drawn only as
 * its name.
 */
package de.calvania.specialpro.layer;

import android.content.Context;

import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Layer displaying distance marks near the user's location.
 */
public class DistanceMarksLayer extends BaseLayer<DistanceMark> {

    /**
     * Stays null until initializeLayerComponents assigns it.
     */
    private Paint textPaint; //Paint to draw the name text for each distance mark

    public DistanceMarksLayer(Context context) {
        super(context);
    }

    @Override
    protected int getLayerRange() {
        return getRangeAtIndex(getConfig().getDistanceMarksRangeIndex());
    }

    @Override
    protected byte getRequiredZoomLevel() {
        return 12; //Require the map to be zoomed to level 12
    }

    @Override
    protected boolean needLocationToFill() {
        return true; //Can not calculate distances to the distance marks if the user's location is not known.
    }

    @Override
    protected boolean isLayerEnabled() {
        return getConfig().getDistanceMarksEnabled();
    }

    @Override
    protected double minimalMovementDistanceToUpdateLayer() {
        // A configured range of 3 gives 3 * 1000 / 2 = 1500, which is half the load radius used in
        // getLayerObjects.
        return getRangeAtIndex(getConfig().getDistanceMarksRangeIndex()) * 1000 / 2; //2 := Half distance marks range 
    }

    @Override
    protected int[] configureRangesArray() {
        // Distance marks reuse the range values defined for the bridges layer, so changing that
        // resource changes both layers.
        return context.getResources().getIntArray(R.array.array_bridges_layer_values); //use bridges layer values..
    }

    @Override
    protected List<DistanceMark> getLayerObjects() {
        // The 1000.0 factor makes the radius a double before it is passed on, so this product is
        // computed in floating point.
        return VTMLocalDataSource.getInstance().loadDistanceMarks(new MapPointImpl(getLastLocation()), getRangeAtIndex(getConfig().getDistanceMarksRangeIndex()) * 1000.0);
    }

    @Override
    protected Bitmap getIcon(DistanceMark feature) {
        return null;
    }

    @Override
    protected void initializeLayerComponents() {
        // scaledDensity includes the user's font-size setting, so at a value of 2 the 12-unit text
        // becomes 24 pixels.
        float mUserDensity = context.getResources().getDisplayMetrics().scaledDensity;

        textPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        textPaint.setTextSize(12 * mUserDensity);
        textPaint.setColor(ContextCompat.getColor(context, R.color.textColorPrimary));
        textPaint.setStyle(Style.FILL);
    }

    @Override
    protected void drawObject(DistanceMark feature, BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {

        MapPoint featuresPoint = feature.getPosition();

        if (boundingBox.contains(featuresPoint.getLatitude(), featuresPoint.getLongitude())) {
            // Despite the names, latitudeInPixels holds the X pixel from the longitude and
            // longitudeInPixels holds the Y pixel from the latitude, both absolute at
            // MapActivity.mapSize rather than the zoomLevel argument.
            int latitudeInPixels = (int) MercatorProjection.longitudeToPixelX(featuresPoint.getLongitude(), MapActivity.mapSize);
            int longitudeInPixels = (int) MercatorProjection.latitudeToPixelY(featuresPoint.getLatitude(), MapActivity.mapSize);
            // Subtracting topLeftPoint turns absolute pixels into canvas pixels, and the label is
            // then shifted 15 right and 5 down. For example, absolute X 1000 with top-left X 900
            // puts the text at X 115.
            canvas.drawText(FeatureUtils.getDistanceMarkName(context, feature), (int) ((double) latitudeInPixels - (double) topLeftPoint.x + 15),
                    (int) ((double) longitudeInPixels - (double) topLeftPoint.y + 5), textPaint);
        }
    }

}
