/*
 * Draws markers for ElwisEvent entries taken from a list of maps, each holding the event under
 * "elwisEvent" and its Bitmap under "bitmap", and opens a details dialog when a marker is tapped.
 * Each draw rebuilds bitmapPointsList from the event's first coordinate, and onTap tests taps
 * against that list. Taps therefore hit only markers from the most recent draw, and onTap depends
 * on draw having stored zoomLevel. setData replaces the list that the next draw reads, and the
 * isDrawing flag makes draw skip its work while it is set.
 */
package de.calvania.specialpro.layer;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.models.elwis.ElwisEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

public class ElwisLayer extends Layer {
    /**
     * Each map must hold an ElwisEvent under "elwisEvent" and a Bitmap under "bitmap"; draw skips
     * entries that don't.
     */
    private List<HashMap<String, Object>> data;
    private boolean isDrawing;
    /**
     * Remembered from the last draw so onTap can convert a tap into the same pixel space as the
     * stored markers.
     */
    private byte zoomLevel;
    /**
     * Cleared and refilled on every draw, and empty until the first one; onTap iterates it to find
     * hits.
     */
    private List<BitmapPoint> bitmapPointsList;
    /**
     * Added to each marker's screen position in BitmapPoint.configureDrawable.
     */
    private int verticalOffset;
    private int horizontalOffset;

    /**
     * ElwisLayer constructor.
     *
     * @param data             to show in the map.
     * @param horizontalOffset offset applied to horizontal drawn position of the symbol
     * @param verticalOffset   offset applied to the vertical drawn position of the symbol
     */
    public ElwisLayer(List<HashMap<String, Object>> data, int horizontalOffset, int verticalOffset) {
        this.verticalOffset = verticalOffset;
        this.horizontalOffset = horizontalOffset;
        this.data = data;
        this.isDrawing = false;
        this.bitmapPointsList = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes effect only at the next draw; markers from the old list stay tappable until then.
     */
    public void setData(List<HashMap<String, Object>> data) {
        this.data = data;
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Stored before the guard, so onTap sees the latest zoom even when this draw is skipped.
        this.zoomLevel = zoomLevel;

        if (!this.isDrawing) {
            this.isDrawing = true;

            // map size at the current zoom level
            long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

            Iterator itr = data.iterator();
            // Clearing first keeps only this pass's markers tappable.
            bitmapPointsList.clear();

            while (itr.hasNext()) {
                HashMap<String, Object> entry = (HashMap<String, Object>) itr.next();
                // The catch is per entry, so a missing key, a wrong type or an empty coordinate
                // array skips just that entry and logs its stack trace.
                try {
                    ElwisEvent elwisEvent = new ElwisEvent((ElwisEvent) entry.get("elwisEvent"));
                    // Only the first element of the event's coordinate arrays anchors the marker.
                    LatLong point = new LatLong(elwisEvent.getLatitude()[0], elwisEvent.getLongitude()[0]);

                    Bitmap bitmap = (Bitmap) entry.get("bitmap");
                    BitmapPoint bitmapPoint = new BitmapPoint(point, bitmap, elwisEvent);
                    // Computes the marker's canvas centre; the drawBitmap call then subtracts half
                    // the bitmap size so the image is centred there.
                    bitmapPoint.configureDrawable(mapSize, topLeftPoint);
                    bitmapPointsList.add(bitmapPoint);

                    // draw on canvas
                    canvas.drawBitmap(bitmapPoint.bitmap,
                            (int) (bitmapPoint.centerX - bitmapPoint.halfBitmapWidth),
                            (int) (bitmapPoint.centerY - bitmapPoint.halfBitmapHeight));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reset after the loop so the next draw proceeds.
            this.isDrawing = false;
        }
    }

    @Override
    public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point layerXY, org.mapsforge.core.model.Point tapXY) throws NullPointerException {
        boolean hit = false;
        try {
            // Check every item; each touched one opens its dialog and sets the flag
            for (BitmapPoint pointItem : bitmapPointsList) {
                // The tap is converted to absolute pixels at the stored zoom, matching
                // longitudeInPixels and latitudeInPixels, which exclude topLeftPoint and the
                // offsets.
                int centerX = (int) MercatorProjection.longitudeToPixelX(geoPoint.longitude, MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize()));
                int centerY = (int) MercatorProjection.latitudeToPixelY(geoPoint.latitude, MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize()));
                double radius = pointItem.halfBitmapHeight;


                // Hit test is a circle with radius half the bitmap height. With a 40-pixel-high
                // bitmap the radius is 20, so a tap 12 right and 10 down gives 144 + 100 = 244 <
                // 400, a hit.
                if (Math.pow(centerX - pointItem.longitudeInPixels, 2) + Math.pow(centerY - pointItem.latitudeInPixels, 2) < Math.pow(radius, 2)) {

                    // The layout is inflated through the static MapActivity.thisActivity, so that
                    // activity must exist when a tap lands.
                    LayoutInflater inflater = MapActivity.thisActivity.getLayoutInflater();
                    View layout = inflater.inflate(R.layout.elwis_emergent_information, null);


                    TextView txtCopyRight2 = (TextView) layout.findViewById(R.id.copyRight2);
                    txtCopyRight2.setText(txtCopyRight2.getContext().getString(R.string.copy_right2, Calendar.getInstance().get(Calendar.YEAR)));

                    TextView from = (TextView) layout.findViewById(R.id.from);
                    TextView author = (TextView) layout.findViewById(R.id.author);
                    TextView source = (TextView) layout.findViewById(R.id.source);
                    TextView countryCode = (TextView) layout.findViewById(R.id.countryCode);
                    TextView numMessage = (TextView) layout.findViewById(R.id.numMessage);
                    TextView reasonCode = (TextView) layout.findViewById(R.id.reasonCode);
                    TextView date = (TextView) layout.findViewById(R.id.date);
                    TextView time = (TextView) layout.findViewById(R.id.time);
                    TextView title = (TextView) layout.findViewById(R.id.direction);
                    TextView code = (TextView) layout.findViewById(R.id.code);
                    TextView targetGroupCode = (TextView) layout.findViewById(R.id.targetGroup);
                    TextView messageValid = (TextView) layout.findViewById(R.id.messageValid);
                    TextView messageExpire = (TextView) layout.findViewById(R.id.messageExpire);
                    TextView details = (TextView) layout.findViewById(R.id.details);
                    TextView furtherInformation = (TextView) layout.findViewById(R.id.furtherInformation);
                    TextView coordinatesFrom = (TextView) layout.findViewById(R.id.TitlecoordinatesFrom);

                    from.setText(pointItem.elwisEvent.getFrom());
                    author.setText(pointItem.elwisEvent.getAuthor());
                    source.setText(pointItem.elwisEvent.getSource());

                    int resID = 0;
                    // DE, NL and PL map to localized names; any other code is shown raw. A null
                    // code makes the String switch throw NullPointerException, which the outer
                    // catch logs, ending the loop.
                    switch (pointItem.elwisEvent.getCountryCode()) {
                        case "DE":
                            resID = R.string.germany;
                            break;
                        case "NL":
                            resID = R.string.netherlands;
                            break;
                        case "PL":
                            resID = R.string.poland;
                            break;
                    }


                    if (pointItem.elwisEvent.getTargetGroupCode().equals("ALL"))
                        ;
                    // A title of "limit" selects the limitation text; any other value selects the
                    // obstruction text. The choice feeds both the code field and the dialog title.
                    int titleId = pointItem.elwisEvent.getMessageTitle().equals("limit") ? R.string.limitation : R.string.obstru;
                    if (resID != 0)
                        countryCode.setText(resID);
                    else
                        countryCode.setText(pointItem.elwisEvent.getCountryCode());
                    numMessage.setText(pointItem.elwisEvent.getNumMessage());
                    // Reason code, direction and target group come from fixed string resources,
                    // not from the event.
                    reasonCode.setText(R.string.reason_code_work);
                    date.setText(pointItem.elwisEvent.getDateIssue());
                    time.setText(pointItem.elwisEvent.getTimeIssue());
                    title.setText(R.string.target_gruoup_all);
                    code.setText(titleId);
                    targetGroupCode.setText(R.string.target_gruoup_all);

                    messageValid.setText(pointItem.elwisEvent.getMessageValidFrom());
                    messageExpire.setText(pointItem.elwisEvent.getMessageValidExpire());
                    details.setText(pointItem.elwisEvent.getDetails());
                    try {
                        // The further-information value is wrapped as an HTML link and made
                        // clickable; if that throws, the plain value is shown instead.
                        furtherInformation.setText(Html.fromHtml("<a href=\"" + pointItem.elwisEvent.getFurtherInformation() + "\">" + pointItem.elwisEvent.getFurtherInformation() + "</a>"));
                        furtherInformation.setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception e) {
                        furtherInformation.setText(pointItem.elwisEvent.getFurtherInformation());
                    }
                    coordinatesFrom.setText(pointItem.elwisEvent.getLatString() + " " + pointItem.elwisEvent.getLonString());

                    // A separate title view carries the close button, which is wired to the dialog
                    // after creation.
                    LayoutInflater inflaterTitle = MapActivity.thisActivity.getLayoutInflater();
                    View viewgroupTitle = inflaterTitle.inflate(R.layout.elwis_emergent_title, null);
                    TextView tvTitleName = (TextView) viewgroupTitle.findViewById(R.id.title);
                    tvTitleName.setText(titleId);

                    ImageButton btnClose = (ImageButton) viewgroupTitle.findViewById(R.id.btnClose);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.thisActivity);
                    builder.setCustomTitle(viewgroupTitle);

                    builder.setView(layout);
                    // Set for every matching marker, so overlapping markers each open their own
                    // dialog.
                    hit = true;
                    builder.setCancelable(true);

                    // Created before wiring the close button so the listener can capture this
                    // final reference.
                    final AlertDialog seekbarDialog = builder.create();
                    seekbarDialog.show();

                    btnClose.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            seekbarDialog.dismiss();
                        }
                    });
                }
            }

        } catch (java.util.ConcurrentModificationException | NullPointerException e) {
            // Because draw clears and refills the same list, a change during this loop can raise
            // ConcurrentModificationException. That exception and NullPointerException end the
            // loop, and hit keeps whatever value it had.
            e.printStackTrace();
        }
        return hit;
    }

    /**
     * Per-marker holder that pairs an event with its bitmap and the pixel positions computed for
     * the current draw.
     */
    private class BitmapPoint {
        public Point topLeftPoint;
        public int latitudeInPixels;
        /**
         * Absolute X pixel of the point at the draw's map size; onTap compares taps against it.
         */
        public int longitudeInPixels;
        public int halfBitmapHeight;
        public int halfBitmapWidth;
        public LatLong point;    // Latitude and Longitude of the point associated to the Bitmap
        public Bitmap bitmap;        // Bitmap illustrating the POI shown on a map
        public long mapSize;
        public int centerX;
        public int centerY;
        public int centerXIcon;
        public int centerYIcon;
        public ElwisEvent elwisEvent;

        public BitmapPoint(LatLong point, Bitmap bitmap, ElwisEvent elwisEvent) {
            this.point = point;
            this.bitmap = bitmap;
            this.elwisEvent = elwisEvent;
        }

        /**
         * Converts the point to absolute pixels, then to canvas pixels plus the layer offsets. The
         * half-size terms are multiplied by zero and add nothing. For example, pixel X 5000,
         * top-left X 4800 and horizontalOffset 0 give centerX 200, and a 32-wide bitmap is drawn
         * from X 184.
         */
        public void configureDrawable(long mapSize, Point topLeftPoint) {
            // Store map size at the current zoom level
            this.mapSize = mapSize;

            // Transform latitude/longitude to pixel position at this zoom level
            this.longitudeInPixels = (int) MercatorProjection.longitudeToPixelX(point.longitude, mapSize);
            this.latitudeInPixels = (int) MercatorProjection.latitudeToPixelY(point.latitude, mapSize);

            // Get half the bitmap size in horizontal and vertical direction
            halfBitmapWidth = bitmap.getWidth() / 2;
            // Integer division rounds down, so a 31-pixel height gives 15, which is also the tap
            // radius.
            halfBitmapHeight = bitmap.getHeight() / 2;

            // compute position with offset
            this.centerX = (int) (((double) longitudeInPixels - topLeftPoint.x)
                    + ((double) halfBitmapWidth * 0) + horizontalOffset);
            this.centerY = (int) (((double) latitudeInPixels - topLeftPoint.y)
                    + ((double) halfBitmapHeight * 0) + verticalOffset);

        }
    }

}
