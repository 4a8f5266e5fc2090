/*
 * Represents a geographic route point built on LatLong, with a type, a day number, an owning way,
 * a distance and a cached country. For screen work it converts coordinates to Mercator pixels at
 * the shared MapActivity.mapSize, either relative to an origin for path and canvas drawing or as
 * pixel distances between points. A drawable for the point's type is built lazily on first use and
 * then reused. The derivation methods project another point onto the segments next to this point
 * inside its way. When the projection falls within a segment, they insert the foot point into the
 * way's list and return a copy bound to that way.
 */
package de.calvania.specialpro.models.routes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.layer.autoroute.CheckPoint;
import de.calvania.specialpro.layer.autoroute.Drawables.BaseDrawable;
import de.calvania.specialpro.layer.autoroute.Drawables.GIFPointDrawable;
import de.calvania.specialpro.layer.autoroute.Drawables.PointDrawable;
import de.calvania.specialpro.layer.autoroute.Way;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.GeoPoint;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.PointIdentifier;

import java.util.ListIterator;
import java.util.Locale;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import static org.mapsforge.core.util.MercatorProjection.latitudeToPixelY;
import static org.mapsforge.core.util.MercatorProjection.longitudeToPixelX;

public class LinePoint extends LatLong implements MapPoint, PointIdentifier {

    /**
     * Degree-to-radian factor used by distanceTo.
     */
    private static final double PI_4 = Math.PI / 180;
    /**
     * Twice the mean Earth radius in kilometres, so distanceTo returns kilometres.
     */
    private static final double EARTH_RADIUS_2 = 2 * 6371.0;

    private PointType pointType;
    private int number;
    private Way parentWay;
    /**
     * Stays null until a drawing, sizing or text method first needs it and calls makeDrawable.
     */
    private BaseDrawable drawable = null;
    /**
     * Stored as given; distanceTo neither reads nor updates it.
     */
    private double distance;
    /**
     * Null until it is set, copied from another point, or filled in through getCountry.
     */
    private Country country;

    public LinePoint(CheckPoint checkPoint, PointType pointType) {
        this(checkPoint.latitude, checkPoint.longitude, pointType);
    }

    public LinePoint(Feature feature) {
        this(feature.getPosition().getLatitude(), feature.getPosition().getLongitude());
    }

    public LinePoint() {
        this(0.0, 0.0);
    }

    public LinePoint(LatLong latLong) {
        this(latLong.latitude, latLong.longitude);
    }

    /**
     * Copies only the coordinates and the country; the way, number and distance fall back to
     * defaults.
     */
    public LinePoint(LinePoint original, PointType pointType) {
        this(original.latitude, original.longitude, pointType);
        country = original.country;
    }

    public LinePoint(double latitude, double longitude) {
        this(latitude, longitude, PointType.ROUTE_SIMPLE_POINT);
    }

    public LinePoint(double latitude, double longitude, PointType pointType) {
        this(latitude, longitude, pointType, 0);
    }

    public LinePoint(double latitude, double longitude, PointType pointType, int number) {
        this(latitude, longitude, pointType, null, 0, number);
    }

    public LinePoint(LinePoint a, LinePoint b, double rate) {
        this(a, b, rate, null);
    }

    /**
     * Interpolates each coordinate linearly. Rate 0 gives a, rate 1 gives b, and rate 0.25 between
     * latitudes 10 and 14 gives 11. Values outside 0..1 extrapolate along the line.
     */
    public LinePoint(LinePoint a, LinePoint b, double rate, Way way) {
        this(a.latitude + (b.latitude - a.latitude) * rate,
                a.longitude + (b.longitude - a.longitude) * rate,
                PointType.ROUTE_SIMPLE_POINT, way, 0, 0);
    }

    public LinePoint(LatLong latLong, Way way) {
        this(latLong.latitude, latLong.longitude, PointType.ROUTE_SIMPLE_POINT, way, 0, 0);
    }

    public LinePoint(double latitude, double longitude, Way parentWay) {
        // Goes through the two-argument constructor, so the type becomes ROUTE_SIMPLE_POINT and
        // the way is assigned afterwards.
        this(latitude, longitude);
        this.parentWay = parentWay;
    }

    /**
     * Every other constructor ends here; the shorter forms pass 0 for the number and the distance.
     */
    public LinePoint(double latitude, double longitude, PointType pointType, Way parentWay, double distance, int number) {
        super(latitude, longitude);
        this.pointType = pointType;
        this.parentWay = parentWay;
        this.number = number;
        this.distance = distance;
    }

    // ----------------------- Drawables -----------------------

    public void reloadBitmap() {
        if (drawable == null) makeDrawable();
        drawable.reloadBitmap();
    }

    public void moveDraw(Path path, Point origin) {
        // Projects to Mercator pixels at the current map size and shifts so that origin becomes
        // (0,0); truncation to int happens only when the value is handed to the path.
        double x = longitudeToPixelX(longitude, MapActivity.mapSize) - origin.x;
        double y = latitudeToPixelY(latitude, MapActivity.mapSize) - origin.y;
        path.moveTo((int) x, (int) y);
    }

    /**
     * Uses the same projection as moveDraw but extends the current subpath instead of starting a
     * new one.
     */
    public void lineDraw(Path path, Point origin) {
        double x = longitudeToPixelX(longitude, MapActivity.mapSize) - origin.x;
        double y = latitudeToPixelY(latitude, MapActivity.mapSize) - origin.y;

        path.lineTo((int) x, (int) y);
    }

    public void draw(Canvas canvas, Point origin) {
        if (drawable == null) makeDrawable();

        drawable.draw(canvas, origin, latitude, longitude);
    }

    public void makeDrawable() {
        // Replaces any existing drawable according to pointType. setPointType does not call this,
        // so a type change only shows after the next explicit call. Start, check and default
        // points pass null as the point, while the others pass this point.
        switch (pointType) {
            case ROUTE_START_POINT:
                drawable = new PointDrawable(MapActivity.thisActivity, null) {
                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.redButtonBitmap;
                    }
                };
                break;
            case ROUTE_DAY_POINT:
                drawable = new PointDrawable(MapActivity.thisActivity, this) {
                    private Paint paint = new Paint();

                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.blackCircle;
                    }

                    @Override
                    public void draw(android.graphics.Canvas canvas) {
                        super.draw(canvas);

                        paint.setColor(Color.WHITE);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(32);

                        // The day number is drawn in white over the black circle. Two-digit
                        // numbers start 9 pixels further left so they stay roughly centred.
                        if (point.getNumber() > 9) canvas.drawText(String.valueOf(point.getNumber()), 239, 268, paint);
                        else canvas.drawText(String.valueOf(point.getNumber()), 248, 268, paint);
                    }
                };
                break;
            case ROUTE_END_POINT:
                drawable = new PointDrawable(MapActivity.thisActivity, this) {
                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.redButtonBitmap;
                    }
                };
                break;
            case ROUTE_CHECK_POINT:
                drawable = new PointDrawable(MapActivity.thisActivity, null) {
                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.crossBitmap;
                    }
                };
                break;
            case ROUTE_TAP_POINT:
                drawable = new PointDrawable(MapActivity.thisActivity, this) {
                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.tapFrames.get(0);
                    }

                    @Override
                    protected void paintConfig(Paint paint) {
                        paint.setColor(Color.BLUE);
                        paint.setTextSize(32);
                    }
                };
                break;
            case ROUTE_BLINKING_TAP_POINT:
                // Animated variant that adds every tap frame and passes 2000 as its interval
                // argument; the first frame also serves as the base bitmap.
                drawable = new GIFPointDrawable(MapActivity.thisActivity, this, 2000) {
                    @Override
                    protected void setFrames(Context context, Bitmap bitmap) {
                        for (Bitmap item : MapActivity.tapFrames)
                            addBitmap(item);
                    }

                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.tapFrames.get(0);
                    }

                    @Override
                    protected void paintConfig(Paint paint) {
                        paint.setColor(Color.BLUE);
                        paint.setTextSize(32);
                    }
                };
                break;
            case ROUTE_TARGET_CHECK_POINT:
                drawable = new PointDrawable(MapActivity.thisActivity, this) {
                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.innerCircleBitmap;
                    }
                };
                break;
            default:
                drawable = new PointDrawable(MapActivity.thisActivity, null) {
                    @Override
                    protected Bitmap loadBitmap(Context context) {
                        return MapActivity.pointBitmap;
                    }
                };
        }
    }

    // ------------------- Getters and converters -------------------

    public double pixels2To(LinePoint p) {
        // squared pixel distance to another line point
        double x1, x2, y1, y2;
        // The squared form lets callers compare distances without a square root. Results scale
        // with MapActivity.mapSize, so they are only comparable at the same map size.
        x1 = longitudeToPixelX(longitude, MapActivity.mapSize);
        y1 = latitudeToPixelY(latitude, MapActivity.mapSize);
        x2 = longitudeToPixelX(p.longitude, MapActivity.mapSize);
        y2 = latitudeToPixelY(p.latitude, MapActivity.mapSize);

        double dx = x1 - x2;
        double dy = y1 - y2;

        return dx * dx + dy * dy;
    }

    public double pixelsTo(LinePoint p) {
        // calculate the pixel distance from another linePoint
        return Math.sqrt(pixels2To(p));
    }

    public double drawableRadius2() {
        if (drawable == null) makeDrawable();

        return drawable.getRadius2();
    }

    public double drawableWidth() {
        if (drawable == null) makeDrawable();

        return drawable.getWidth();
    }

    public double drawableHeight() {
        if (drawable == null) makeDrawable();

        return drawable.getHeight();
    }

    public double pixelsXTo(LinePoint c) {
        // Absolute horizontal pixel offset; the sign flip below acts like Math.abs.
        double x = longitudeToPixelX(longitude, MapActivity.mapSize) - longitudeToPixelX(c.longitude, MapActivity.mapSize);
        return x < 0 ? -x : x;
    }

    public double pixelsYTo(LinePoint c) {
        // Absolute vertical pixel offset, computed the same way as pixelsXTo.
        double y = latitudeToPixelY(latitude, MapActivity.mapSize) - latitudeToPixelY(c.latitude, MapActivity.mapSize);

        return y < 0 ? -y : y;
    }

    public double pixels2To(GPXWayPoint p) {
        // squared pixel distance to a GPX way point
        double x1, x2, y1, y2;
        x1 = longitudeToPixelX(longitude, MapActivity.mapSize);
        y1 = latitudeToPixelY(latitude, MapActivity.mapSize);
        x2 = longitudeToPixelX(p.getLongitude(), MapActivity.mapSize);
        y2 = latitudeToPixelY(p.getLatitude(), MapActivity.mapSize);

        double dx = x1 - x2;
        double dy = y1 - y2;

        return dx * dx + dy * dy;
    }

    public static double pixels2Between (LatLong latLong, double latitude, double longitude) {
        // squared pixel distance between the given coordinates and a position
        double x1, x2, y1, y2;
        // Static form for a bare coordinate pair, so no LinePoint instance is needed.
        x1 = longitudeToPixelX(longitude, MapActivity.mapSize);
        y1 = latitudeToPixelY(latitude, MapActivity.mapSize);
        x2 = longitudeToPixelX(latLong.getLongitude(), MapActivity.mapSize);
        y2 = latitudeToPixelY(latLong.getLatitude(), MapActivity.mapSize);

        double dx = x1 - x2;
        double dy = y1 - y2;

        return dx * dx + dy * dy;
    }

    public static LinePoint cast(GeoPoint point) {
        // Copies only the coordinates, so the result is a ROUTE_SIMPLE_POINT with no way or
        // country.
        return new LinePoint(point.latitude, point.longitude);
    }

    public void setDrawableAngle(double angle) {
        if (drawable == null) makeDrawable();
        drawable.setAngle(angle);
    }

    public void drawLimitCircle(Canvas canvas, Point origin, String[] standardSpeeds, String[] dailyDrivePercentages, Configuration configuration) {
        int x = (int) (longitudeToPixelX(longitude, MapActivity.mapSize) - origin.x);
        int y = (int) (latitudeToPixelY(latitude, MapActivity.mapSize) - origin.y);

        // Multiplies the two configured entries selected by the configuration indices.
        // Integer.valueOf throws NumberFormatException on non-integer text, and an out-of-range
        // index throws ArrayIndexOutOfBoundsException. For example, entries 80 and 10 give 800,
        // which becomes 800000 metres below.
        int diameterKm = Integer.valueOf(standardSpeeds[configuration.getStandardSpeed()]) * Integer.valueOf(dailyDrivePercentages[configuration.getMaxDriveDaily()]);

        org.mapsforge.core.graphics.Paint limitPaint = AndroidGraphicFactory.INSTANCE.createPaint();
        limitPaint.setColor(Color.GREEN);
        limitPaint.setStrokeWidth(8);
        limitPaint.setStyle(Style.STROKE);
        limitPaint.setDashPathEffect(new float[]{15, 25});
        org.mapsforge.core.graphics.Paint mowtonRegion = AndroidGraphicFactory.INSTANCE.createPaint();
        mowtonRegion.setColor(Color.parseColor("#2000FF00"));
        mowtonRegion.setStyle(Style.FILL);

        // Converts kilometres to metres and then to pixels at this latitude, since Mercator scale
        // depends on latitude; the result is used as the circle radius.
        int limitRadius = (int) MercatorProjection.metersToPixels(diameterKm * 1000, latitude, MapActivity.mapSize);
        // Skips both draws when the circle lies entirely outside the canvas.
        if (!(new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight())).intersectsCircle(x, y, limitRadius)) {
            return;
        }

        // Draws a dashed green outline and then a translucent green fill with the same centre and
        // radius.
        canvas.drawCircle(x, y, limitRadius, limitPaint);
        canvas.drawCircle(x, y, limitRadius, mowtonRegion);
    }

    public void disableText() {
        if (drawable == null) makeDrawable();
        drawable.disableText();
    }

    public void enableText() {
        if (drawable == null) makeDrawable();
        drawable.enableText();
    }

    public String position() {
        // Prints projected pixel coordinates with x first, unlike toString, which prints latitude
        // first.
        return "(" + longitudeToPixelX(longitude, MapActivity.mapSize) + "," + latitudeToPixelY(latitude, MapActivity.mapSize) + ")";
    }

    // ---------- Algorithmic methods ----------

    public LinePoint derivePosition(LinePoint p) {
        // Makes sure the way's point list is populated before it is iterated.
        parentWay.loadPoints();

        ListIterator<LinePoint> listIterator = parentWay.getIterator();

        LinePoint before = null, next = null;
        while (listIterator.hasNext()) {
            LinePoint item = listIterator.next();
            // Matches by exact coordinates, so the first point in the way with identical values is
            // taken.
            if (samePointOf(item)) {
                if (listIterator.hasNext()) {
                    // Peeks at the following point, then steps back so the cursor sits just after
                    // the matched item again; placeDerivedPoint relies on this cursor position for
                    // insertion.
                    next = listIterator.next();
                    listIterator.previous();
                }
                return placeDerivedPoint(p, listIterator, before, item, next);
            }
            before = item;
        }
        // Thrown as an Error, so catch blocks that handle only Exception do not intercept it.
        throw new Error(String.format(Locale.ROOT, "Couldn't find point %s in way %d", this, parentWay.getId()));
    }

    private static LinePoint placeDerivedPoint(LinePoint p, ListIterator<LinePoint> listIterator, LinePoint before, LinePoint current, LinePoint next) {
        // Tries the before→current segment first. If p projects at or before current (rate <= 1),
        // the cursor moves back between before and current so any insert lands there. Otherwise
        // the current→next segment is used, with the cursor already between those two. With
        // neither neighbour, the matched point itself is returned.
        double rate;
        if (before != null) {
            rate = getDerivedRatio(before, current, p);
            if (rate <= 1) {
                listIterator.previous();
                return before.createDerivedPoint(current, rate, listIterator);
            }
        }
        if (next != null) {
            rate = getDerivedRatio (current, next, p);
            return current.createDerivedPoint(next, rate, listIterator);
        }
        return current;
    }

    public boolean isDayPoint() {
        return pointType == PointType.ROUTE_DAY_POINT;
    }

    private LinePoint createDerivedPoint(LinePoint p, double rate, ListIterator<LinePoint> listIterator) {
        // Rate below 0 snaps to this segment start, and rate above 1 keeps the segment end p. Only
        // a rate within 0..1 creates, inserts and mirrors an interpolated point.
        if (rate < 0) p = this;
        else if (rate > 1) ;
        else {
            p = new LinePoint(this, p, rate, parentWay);
            // ListIterator.add inserts at the cursor, which is why the cursor was placed between
            // the segment ends beforehand.
            listIterator.add(p);
            parentWay.mirrorChanges();
        }
        // In every case the caller gets a fresh ROUTE_SIMPLE_POINT copy bound to parentWay, not
        // the list entry itself.
        return new LinePoint(p, parentWay);
    }

    private static double getDerivedRatio(LinePoint a, LinePoint b, LinePoint p) {
        // Finds where p's perpendicular foot falls along a→b using the law of cosines on raw
        // degree differences: 0 at a and 1 at b. For a=(0,0), b=(0,2) and p=(0,1): ac=1, bc=1,
        // ab=2, giving (1-1+4)/8=0.5. For p=(0,3): (9-1+4)/8=1.5.
        double ac = (Math.hypot(a.latitude - p.latitude, a.longitude - p.longitude));
        double bc = (Math.hypot(b.latitude - p.latitude, b.longitude - p.longitude));
        double ab = (Math.hypot(a.latitude - b.latitude, a.longitude - b.longitude));
        // A zero-length segment would make the ratio divide by zero.
        if (ab == 0) {
            throw new Error("A point can't be derived to a same location point");
        }

        return (ac * ac - bc * bc + ab * ab) / (2 * ab * ab);
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public Way getWay() {
        return parentWay;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Country getCountry() {
        if (country == null) {
            // Asks the local data source only when no country is cached. Any Throwable is printed
            // and swallowed, and whatever country holds afterwards is returned, which may still be
            // null.
            VTMLocalDataSource dataSource = VTMLocalDataSource.getInstance();
            try {
                dataSource.calculateCountry(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return country;
    }

    public boolean hasCountryFlag() {
        return pointType == PointType.ROUTE_START_POINT || pointType == PointType.ROUTE_END_POINT;
    }

    public boolean hasCountry() {
        return country != null;
    }

    public final double distanceTo(LatLong p) {
        // Haversine great-circle distance in kilometres, using 0.5 - cos(dLat)/2 in place of
        // sin²(dLat/2). Two points one degree of latitude apart give about 111.2 km.
        return EARTH_RADIUS_2 * Math.asin(Math.sqrt(0.5 - Math.cos(PI_4 * (p.latitude - latitude)) / 2 + Math.cos(PI_4 * latitude) * Math.cos(PI_4 * p.latitude) * (1 - Math.cos(PI_4 * (p.longitude - longitude))) / 2));
    }

    public boolean samePointOf(LinePoint point) {
        // Compares exact doubles, so any rounding difference makes two points unequal.
        return latitude == point.latitude && longitude == point.longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public PointType getPointType() {
        return pointType;
    }

    public void setPointType(PointType pointType) {
        this.pointType = pointType;
    }

    public void setPointType(int index) {
        // The index is the enum ordinal, so its meaning follows the declaration order of
        // PointType; an out-of-range index throws ArrayIndexOutOfBoundsException.
        this.pointType = PointType.values()[index];
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void blockPass() {
        // Delegates to the way, passing this point as the block location.
        parentWay.newBlockOn(this);
    }

    public void processBlock() {
        // While the current way reports being blocked, switches to the virtual way it offers for
        // this point, and stops when none is returned. Only the way reference changes, never the
        // coordinates.
        while (parentWay.isBlocked()) {
            Way newWay = parentWay.getVirtualWay(this);
            if (newWay == null) break;
            else parentWay = newWay;
        }
    }

    public String toString() {
        // Six decimals, latitude first; Locale.ROOT keeps the decimal separator a dot in every
        // locale.
        return String.format(Locale.ROOT, "(%.6f,%.6f)", getLatitude(), getLongitude());
    }

    /**
     * makeDrawable has no dedicated case for ROUTE_SIMPLE_POINT or ROUTE_BLOCK_POINT, so both use
     * the default point bitmap.
     */
    public enum PointType {
        ROUTE_START_POINT,
        ROUTE_DAY_POINT,
        ROUTE_END_POINT,
        ROUTE_SIMPLE_POINT,

        ROUTE_CHECK_POINT,
        ROUTE_TARGET_CHECK_POINT,
        ROUTE_TAP_POINT,
        ROUTE_BLINKING_TAP_POINT,

        ROUTE_BLOCK_POINT
    }

}
