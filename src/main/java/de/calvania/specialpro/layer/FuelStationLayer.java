/*
 * Draws one shared fuel-station icon at each gas-station feature as a BaseLayer subclass. The
 * layer is not tied to the user's location: it needs no location, has no ranges, a range of 0 and
 * a movement threshold of 0. getLayerObjects loads features with no centre and radius 0.
 * initializeLayerComponents scales the icon from the user's setting once, and drawObject and
 * getIcon reuse that bitmap. Taps are never consumed.
 */
package de.calvania.specialpro.layer;

import android.content.Context;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;

/**
 * Layer displaying fuel stations on the map.
 */
public class FuelStationLayer extends BaseLayer<Feature> {
    /**
     * Created once in initializeLayerComponents and shared by every feature.
     */
    private Bitmap fuelIcon; //Fuel station icon

    public FuelStationLayer(Context context) {
        super(context);
    }

    @Override
    protected int[] configureRangesArray() {
        // No selectable ranges, consistent with getLayerRange returning 0.
        return new int[0];
    }

    @Override
    protected int getLayerRange() {
        return 0;
    }

    @Override
    protected byte getRequiredZoomLevel() {
        return 10; //Require the map to be zoomed to level 10
    }


    @Override
    protected boolean isLayerEnabled() {
        return Settings.getInstance().getGasLayerEnabled();
    }

    @Override
    protected double minimalMovementDistanceToUpdateLayer() {
        // Zero threshold, since the features loaded do not depend on the user's position.
        return 0;
    }

    @Override
    protected boolean needLocationToFill() {
        return false;
    }

    @Override
    protected List<Feature> getLayerObjects() {
        // Passes no centre and a zero radius, matching needLocationToFill returning false.
        return VTMLocalDataSource.getInstance().loadGasStationsMarks(null, 0);
    }

    @Override
    protected void initializeLayerComponents() {
        float userMapScale = Settings.getInstance().getGasUserScale();
        // The icon is scaled by the user's gas-layer scale setting from Settings.
        fuelIcon = new AndroidBitmap(GraphicTools.nativeBitmap(context, R.mipmap.ic_gas_station, userMapScale));
    }

    @Override
    protected Bitmap getIcon(Feature feature) {
        return fuelIcon;
    }

    @Override
    public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) {
        // Returning false leaves taps for other layers.
        return false;
    }

    @Override
    protected void drawObject(Feature feature, BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        MapPoint featuresPoint = feature.getPosition();

        if (boundingBox.contains(featuresPoint.getLatitude(), featuresPoint.getLongitude())) {
            // latitudeInPixels actually holds the X pixel computed from the longitude, and
            // longitudeInPixels the Y pixel from the latitude.
            int latitudeInPixels = (int) MercatorProjection.longitudeToPixelX(featuresPoint.getLongitude(), MapActivity.mapSize);
            int longitudeInPixels = (int) MercatorProjection.latitudeToPixelY(featuresPoint.getLatitude(), MapActivity.mapSize);
            // Half the icon height is subtracted on both axes; a 48-pixel-high icon is shifted 24
            // left and 24 up from the point.
            canvas.drawBitmap(fuelIcon, (int) ((double) latitudeInPixels - (double) topLeftPoint.x) - (fuelIcon.getHeight() / 2),
                    (int) ((double) longitudeInPixels - (double) topLeftPoint.y) - (fuelIcon.getHeight() / 2));
        }
    }
}
