/*
 * Draws water-level gauge events on a mapsforge map as scaled bitmap icons and opens an alert with
 * a gauge's readings when its icon is tapped. The BaseLayer hooks connect the steps:
 * initializeLayerComponents builds the icons and captures boatInfo, getLayerObjects loads and
 * parses the events, drawObject places each visible icon, and onTap hit-tests the retrieved data.
 * getIcon picks an icon from each event's water status, which is computed against the stored
 * boatInfo. isLayerEnabled reports true only when the gauge setting is on and ElwisModule is
 * active.
 */
package de.calvania.specialpro.layer;

import android.content.Context;
import android.util.Log;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.dialogs.SimpleAlertDialog;
import de.calvania.specialpro.layers_vtm.Boat.BoatInfo;
import de.calvania.specialpro.models.pegel.PegelEvent;
import de.calvania.specialpro.modules.ElwisModule;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.HashMap;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidBitmap;

public class TestPegelLayer extends BaseLayer<PegelEvent> {

    /**
     * Multiplies the user's gauge scale setting, so a user scale of 5 gives 0.5 passed to
     * generateIcon.
     */
    private static final float SCALE_FACTOR = 0.1f;
    /**
     * Icons are grouped by low, normal and high level, each with plain, danger and check variants,
     * plus one unknown icon. All of them are assigned in initializeLayerComponents, which must run
     * before getIcon or drawing.
     */
    private Bitmap lowWaterLevelSymbol;
    private Bitmap lowDangerWaterLevelSymbol;
    private Bitmap lowCheckWaterLevelSymbol;
    private Bitmap normalWaterLevelSymbol;
    private Bitmap normalDangerWaterLevelSymbol;
    private Bitmap normalCheckWaterLevelSymbol;
    private Bitmap highWaterLevelSymbol;
    private Bitmap highDangerWaterLevelSymbol;
    private Bitmap highCheckWaterLevelSymbol;
    private Bitmap unknownWaterLevelSymbol;

    /**
     * Boat state snapshot that getIcon passes to event.getStatus; it is re-read in refresh and in
     * initializeLayerComponents.
     */
    private BoatInfo boatInfo;

    public TestPegelLayer(Context context) {
        super(context);
    }

    @Override
    public void refresh() {
        // Re-read before super.refresh so anything the superclass does with icons during the
        // refresh already sees the current boat state.
        boatInfo = BoatInfo.get();
        super.refresh();
    }

    @Override
    protected boolean isLayerEnabled(){
        return Settings.getInstance().getPegelEnabled() && ElwisModule.isActive();
    }

    @Override
    protected List<PegelEvent> getLayerObjects() {
        // Each event is parsed in place, and the same list from loadEvents is returned.
        List<PegelEvent> temp = PegelModule.loadEvents();
        for(PegelEvent event : temp){
            event.parse();
        }
        return temp;
    }

    @Override
    protected void initializeLayerComponents() {
        boatInfo = BoatInfo.get();
        // The scale is read once here, so a changed user scale only takes effect when the icons
        // are generated again.
        float scaleFactor = Settings.getInstance().getPegelUserScale() * SCALE_FACTOR;
        lowWaterLevelSymbol = generateIcon(R.drawable.waterlevel_low, scaleFactor);
        lowDangerWaterLevelSymbol = generateIcon(R.drawable.waterlevel_low_danger, scaleFactor);
        lowCheckWaterLevelSymbol = generateIcon(R.drawable.waterlevel_low_check, scaleFactor);
        normalWaterLevelSymbol = generateIcon(R.drawable.waterlevel_ok, scaleFactor);
        normalDangerWaterLevelSymbol = generateIcon(R.drawable.waterlevel_ok_danger, scaleFactor);
        normalCheckWaterLevelSymbol = generateIcon(R.drawable.waterlevel_ok_check, scaleFactor);
        highWaterLevelSymbol = generateIcon(R.drawable.waterlevel_high, scaleFactor);
        highDangerWaterLevelSymbol = generateIcon(R.drawable.waterlevel_high_danger, scaleFactor);
        highCheckWaterLevelSymbol = generateIcon(R.drawable.waterlevel_high_check, scaleFactor);
        unknownWaterLevelSymbol = generateIcon(R.drawable.waterlevel_unknown, scaleFactor);
    }

    @Override
    protected Bitmap getIcon(PegelEvent event) {
        // Use boatInfo here, to make sure to comply boat status used during creation of ePegelEvents
        PegelEvent.Status status = event.getStatus(boatInfo);
        // Unlisted statuses reach default, which logs the value and falls back to the unknown
        // icon. Both inaccurate-collision and unknown-unsafe states share the low danger icon.
        switch (status.getWaterStatus()){
            case UNKNOWN_WATER_LEVEL:
                return unknownWaterLevelSymbol;
            case SAFE_LOW_WATER_LEVEL:
                return lowWaterLevelSymbol;
            case UNSAFE_LOW_WATER_LEVEL:
            case INACCURATE_COLLISION_WARNING: // Unknown warnings are always danger
            case UNKNOWN_UNSAFE_STATE:// Unknown warnings are always danger
                return lowDangerWaterLevelSymbol;
            case SAFE_WATER_LEVEL:
                return normalWaterLevelSymbol;
            case UNSAFE_WATER_LEVEL:
                return normalDangerWaterLevelSymbol;
            case SAFE_HIGH_WATER_LEVEL:
                return highWaterLevelSymbol;
            case UNSAFE_HIGH_WATER_LEVEL:
                return highDangerWaterLevelSymbol;
            case INACCURATE_SAFE_WARNING:
                return normalCheckWaterLevelSymbol;
            case UNKNOWN_SAFE_WATER_LEVEL:
                return highCheckWaterLevelSymbol;
            default:
                Log.e("Pegel", "Invalid status "+status.getWaterStatus());
                return unknownWaterLevelSymbol;
        }

    }

    /**
     * Events outside the bounding box are skipped. The others are projected to absolute pixels
     * with MapActivity.mapSize, then shifted by topLeftPoint into canvas coordinates.
     */
    @Override
    protected void drawObject(PegelEvent event, BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        //Transform latitude and longtitude to canvas position
        if (!boundingBox.contains(event.getLatitude(), event.getLongitude()))
            return;
        int pix = (int) MercatorProjection.longitudeToPixelX(event.getLongitude(), MapActivity.mapSize);
        int piy = (int) MercatorProjection.latitudeToPixelY(event.getLatitude(), MapActivity.mapSize);
        double cx = pix - topLeftPoint.x;
        double cy = piy - topLeftPoint.y;
        Bitmap icon = getIcon(event);
        // Half the height is subtracted on both axes to centre the icon on the point. A
        // 40-pixel-high icon at canvas (100, 60) is drawn from (80, 40).
        canvas.drawBitmap(icon, ((int)cx)-(icon.getHeight())/2, ((int)cy)-(icon.getHeight())/2);
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        try {


            // The map size comes from the last zoom level and tile size, so tap and event
            // positions are compared in the same pixel space.
            long mapSize = MercatorProjection.getMapSize(getLastZoomLevel(), this.displayModel.getTileSize());
            int pix = (int) MercatorProjection.longitudeToPixelX(tapLatLong.longitude, mapSize);
            int piy = (int) MercatorProjection.latitudeToPixelY(tapLatLong.latitude, mapSize);
            for (PegelEvent event : retrieveData()) {
                //Check if this event is tapped (squared distance against squared icon radius)
                int ix = (int) MercatorProjection.longitudeToPixelX(event.getLongitude(), mapSize);
                int iy = (int) MercatorProjection.latitudeToPixelY(event.getLatitude(), mapSize);
                // Squared distance is compared with the squared half icon height, which avoids a
                // square root. For height 40 the threshold is 20² = 400; a tap 12 px right and 15
                // px down gives 144 + 225 = 369, which counts as a hit. The half height uses
                // integer division.
                double dist = Math.pow(pix - ix, 2) + Math.pow(piy - iy, 2);
                if (dist < Math.pow(getIcon(event).getHeight() / 2, 2)) {
                    //show tap alert
                    PegelEvent.Status status = event.getStatus();
                    Context context = MapActivity.thisActivity;
                    //Check if mnn value is present
                    StringBuilder mnnvaluesBuilder = new StringBuilder();
                    HashMap<PegelEvent.PegelUnit, String> mnnvalues = event.getValues(context);
                    // Set when the water-depth value contains "+NN". In that case the dialog shows
                    // the mnn_alert text in place of the status and tendency messages.
                    boolean onlyMNN = false;
                    for (PegelEvent.PegelUnit unit : mnnvalues.keySet()) {
                        if (unit == PegelEvent.PegelUnit.WATER_DEPTH) {
                            if (mnnvalues.get(unit).contains("+NN")) {
                                onlyMNN = true;
                            }
                        }
                    }
                    if (!onlyMNN) {
                        mnnvaluesBuilder.append(context.getString(status.getWaterStatus().getMessage()));
                        mnnvaluesBuilder.append('\n');
                        mnnvaluesBuilder.append(context.getString(status.getWaterLevelTendency().getMessage()));
                        mnnvaluesBuilder.append('\n');

                        // Values are appended in HashMap iteration order, which has no defined
                        // sequence.
                        for (PegelEvent.PegelUnit unit : mnnvalues.keySet()) {
                            mnnvaluesBuilder.append(mnnvalues.get(unit));
                            mnnvaluesBuilder.append('\n');
                        }
                    } else {
                        mnnvaluesBuilder.append(context.getString(R.string.mnn_alert));
                        mnnvaluesBuilder.append("\n");
                        for (PegelEvent.PegelUnit unit : mnnvalues.keySet()) {
                            mnnvaluesBuilder.append(mnnvalues.get(unit));
                            mnnvaluesBuilder.append('\n');
                        }
                    }
                    // The first event within the radius gets the dialog and the method returns
                    // true, so later overlapping events are not checked.
                    SimpleAlertDialog dialog = new SimpleAlertDialog(
                            context,
                            event.getTitle(),
                            mnnvaluesBuilder.toString()
                    );
                    dialog.setIcon(status.getWaterLevelTendency().getIconResource());
                    dialog.show();
                    return true;
                }
            }
        } catch (Exception e) {

        }
        // Reached when no event is close enough, or when any exception during the scan is caught
        // and discarded.
        return false;
    }

    private Bitmap generateIcon(int resourceId, float scaleFactor){
        // GraphicTools loads and scales the native Android bitmap, and AndroidBitmap wraps it as a
        // mapsforge Bitmap for the canvas.
        return new AndroidBitmap(GraphicTools.nativeBitmap(context, resourceId, scaleFactor));
    }

    @Override
    protected int[] configureRangesArray() {
        // Together with the zero range and zero movement distance below, and needLocationToFill
        // returning false, these overrides declare no position-based range settings for the layer.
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
}
