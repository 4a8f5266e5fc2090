/*
 * Spherical-earth helpers on latitude and longitude in degrees. Distances come from a haversine
 * routine that returns half the central angle, which the meter and kilometer variants scale by the
 * earth's diameter. Other helpers compute a destination from distance and azimuth, the initial
 * bearing, and straight-line interpolation. smoothLine smooths a point sequence on integer
 * microdegree coordinates. The file also has a nearest-item search, a heading-triangle containment
 * test, lenient string-to-number parsing, and shortest-direction angle interpolation.
 */
package de.calvania.specialpro.utils;

import android.location.Location;
import android.text.TextUtils;

import de.calvania.specialpro.models.features.Positionable;
import de.calvania.specialpro.models.map.MapPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.oscim.core.GeoPoint;

public final class MathUtils {

    /**
     * Equatorial radius; the doubled values are diameters because fastDistance yields half the
     * central angle.
     */
    private static final double EARTH_METERS = 6378137.0;
    private static final double EARTH_METERS_2 = EARTH_METERS * 2;
    private static final double EARTH_KILOMETERS = 6378.137;
    private static final double EARTH_KILOMETERS_2 = EARTH_KILOMETERS * 2;


    public static double fastDistance(final MapPoint p1, final MapPoint p2) {
        return fastDistance(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    // Half of the central angle between both positions (multiply by the earth's diameter for the distance)
    public static double fastDistance(final double lat1, final double lon1, final double lat2, final double lon2){
        final double earthRadius = 1;
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLng = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle, and atan2(√a, √(1−a)) gives half that angle in
        // radians. For two equator points 1 degree apart, a ≈ 7.615e-5 and c ≈ 0.0087266.
        final double a =
                (Math.sin(dLat / 2) * Math.sin(dLat / 2)) +
                        (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                                (Math.sin(dLng / 2) * Math.sin(dLng / 2)));
        final double c = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return earthRadius * c;
    }

    /**
     * Each overload just unpacks coordinates and delegates to the four-double version.
     */
    public static double distanceInMeters(final Location p1, final Location p2) {
        return distanceInMeters(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    public static double distanceInMeters(final MapPoint p1, final Location p2) {
        return distanceInMeters(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    public static double distanceInMeters(final MapPoint p1, final MapPoint p2) {
        return distanceInMeters(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    public static double distanceInMeters(final double lat1, final double lon1, final double lat2, final double lon2){
        // Continuing the 1-degree equator example: 2 × 6378137 × 0.0087266 ≈ 111,319 m.
        return EARTH_METERS_2 * fastDistance(lat1, lon1, lat2, lon2);
    }

    public static double distanceInKilometers(final MapPoint p1, final MapPoint p2) {
        return distanceInKilometers(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    public static double distanceInKilometers(final double lat1, final double lon1, final double lat2, final double lon2){
        // Same scaling in kilometers; 1 degree along the equator gives about 111.32 km.
        return EARTH_KILOMETERS_2 * fastDistance(lat1, lon1, lat2, lon2);
    }

    /**
     * Great-circle destination on a sphere of the equatorial radius. distance is in meters and
     * azimuth in degrees clockwise from north, since cos(az) drives latitude. x is the angular
     * distance in radians; moving 111,319 m at azimuth 0 raises the latitude by about 1 degree.
     */
    public static GeoPoint derivePosition(final MapPoint position, final double distance, final double azimuth) {
        double lat1 = Math.toRadians(position.getLatitude());
        double lon1 = Math.toRadians(position.getLongitude());
        double x = distance / EARTH_METERS;
        double az = Math.toRadians(azimuth);

        double lat2 = Math.asin(Math.sin(lat1 ) * Math.cos(x) + Math.cos(lat1) * Math.sin(x) * Math.cos(az));
        // Adding 3 * PI, taking the modulo and subtracting PI wraps the longitude. For example, 170
        // degrees plus 20 gives 730 % 360 - 180 = -170. Java's % keeps the sign of the dividend,
        // so the extra 2 * PI keeps the sum positive before the modulo.
        double lon2 =
                (lon1
                        + Math.atan2(
                        Math.sin(az) * Math.sin(x) * Math.cos(lat1), Math.cos(x) - Math.sin(lat1) * Math.sin(lat2)
                )
                        + 3 * Math.PI
                )
                        % (2 * Math.PI)
                        - Math.PI;
        // Latitude comes from asin, so it stays in [-90, 90]; the wrapped longitude falls in
        // [-180, 180).
        return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Same math as the MapPoint overload, reading from an Android Location.
     */
    public static GeoPoint derivePosition(final Location position, final double distance, final double azimuth) {
        double lat1 = Math.toRadians(position.getLatitude());
        double lon1 = Math.toRadians(position.getLongitude());
        double x = distance / EARTH_METERS;
        double az = Math.toRadians(azimuth);

        double lat2 = Math.asin(Math.sin(lat1 ) * Math.cos(x) + Math.cos(lat1) * Math.sin(x) * Math.cos(az));
        double lon2 =
                (lon1
                        + Math.atan2(
                        Math.sin(az) * Math.sin(x) * Math.cos(lat1), Math.cos(x) - Math.sin(lat1) * Math.sin(lat2)
                )
                        + 3 * Math.PI
                )
                        % (2 * Math.PI)
                        - Math.PI;
        return new GeoPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Initial great-circle bearing from source to target, in degrees clockwise from north.
     */
    public static double bearing(final LatLong source, final LatLong target) {
        double longDiff = Math.toRadians(target.getLongitude() - source.getLongitude());
        double lat1 = Math.toRadians(source.getLatitude());
        double lat2 = Math.toRadians(target.getLatitude());

        double y = Math.sin(longDiff) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(longDiff);
        // atan2 returns degrees in (-180, 180]; adding 360 and taking the modulo maps them to [0,
        // 360), so -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Straight-line interpolation in degree space: t = 0 gives source, t = 1 gives target, t = 0.5
     * the midpoint.
     */
    public static GeoPoint bezierPoint(final MapPoint source, final MapPoint target, final double t) {
        return new GeoPoint(
                source.getLatitude()  + (target.getLatitude()  - source.getLatitude())  * t,
                source.getLongitude() + (target.getLongitude() - source.getLongitude()) * t
        );
    }

    public static <T extends GeoPoint> Collection<GeoPoint> smoothLine(final Collection<T> points) {
        // An empty input yields an empty list, not null.
        if (points.isEmpty()) return new ArrayList<>();

        final List<GeoPoint> packed = new ArrayList<>();
        LinkedList<GeoPoint> smoothLine = new LinkedList<>();

        // packed keeps the first point, then adds the integer midpoint of each consecutive pair,
        // so n input points give n packed points.
        T last = null;
        for (final T next : points) {
            if (last == null) {
                last = next;
                packed.add(last);
            }
            else {
                packed.add(new GeoPoint(
                        (last.latitudeE6 + next.latitudeE6) / 2,
                        (last.longitudeE6 + next.longitudeE6) / 2
                ));
                last = next;
            }
        }
        // A five-point window is needed for each smoothed point, so shorter lines come back as the
        // packed points only.
        if (packed.size() < 5) {
            return packed;
        }
        smoothLine.add(packed.get(0));
        // With 6 packed points, last2 is 4, so windows start at 0 and 1. The result is packed[0],
        // two smoothed points and packed[5].
        final int last2 = packed.size() - 2;
        for (int i = 2; i < last2; i++) {
            smoothLine.add(smoothPoint(packed.subList(i - 2, i + 3)));
        }
        smoothLine.add(packed.get(last2 + 1));
        return smoothLine;
    }

    /**
     * Averages the window, then averages that mean with the center point, weighting the center.
     * For latitudes 0, 0, 10, 0, 0 the mean is 2 and the result is (2 + 10) / 2 = 6. Integer
     * division truncates, and five E6 values stay well within int range.
     */
    private static GeoPoint smoothPoint(final List<GeoPoint> section) {
        final int count = section.size();
        final int center = count / 2;
        int latSum = 0;
        int lonSum = 0;
        for (GeoPoint point: section) {
            latSum += point.latitudeE6;
            lonSum += point.longitudeE6;
        }
        latSum /= count;
        lonSum /= count;

        latSum = (latSum + section.get(center).latitudeE6) / 2;
        lonSum = (lonSum + section.get(center).longitudeE6) / 2;
        return new GeoPoint(latSum, lonSum);
    }

    /**
     * Computes two cubic control points around the segment p1–p2, using the midpoints of the
     * neighboring segments. The result is {ctrl1 lat, ctrl1 lon, ctrl2 lat, ctrl2 lon}, narrowed
     * to float.
     */
    private static float[] getControlPoint(GeoPoint p0, GeoPoint p1, GeoPoint p2, GeoPoint p3){
        double _p0_x = p0.getLatitude();
        double _p1_x = p1.getLatitude();
        double _p2_x = p2.getLatitude();
        double _p3_x = p3.getLatitude();
        double _p0_y = p0.getLongitude();
        double _p1_y = p1.getLongitude();
        double _p2_y = p2.getLongitude();
        double _p3_y = p3.getLongitude();

        double xc1 = (_p0_x + _p1_x) * 0.5f;
        double yc1 = (_p0_y + _p1_y) * 0.5f;
        double xc2 = (_p1_x + _p2_x) * 0.5f;
        double yc2 = (_p1_y + _p2_y) * 0.5f;
        double xc3 = (_p2_x + _p3_x) * 0.5f;
        double yc3 = (_p2_y + _p3_y) * 0.5f;

        double len1 = Math.sqrt((_p1_x - _p0_x) * (_p1_x - _p0_x) + (_p1_y - _p0_y) * (_p1_y - _p0_y));
        double len2 = Math.sqrt((_p2_x - _p1_x) * (_p2_x - _p1_x) + (_p2_y - _p1_y) * (_p2_y - _p1_y));
        double len3 = Math.sqrt((_p3_x - _p2_x) * (_p3_x - _p2_x) + (_p3_y - _p2_y) * (_p3_y - _p2_y));

        // k1 and k2 split the midpoint-to-midpoint lines in proportion to segment lengths. If p0,
        // p1 and p2 coincide, len1 + len2 is 0 and k1 becomes NaN.
        double k1 = len1 / (len1 + len2);
        double k2 = len2 / (len3 + len2);

        double xm1 = xc1 + (xc2 - xc1) * k1;
        double ym1 = yc1 + (yc2 - yc1) * k1;

        double xm2 = xc2 + (xc3 - xc2) * k2;
        double ym2 = yc2 + (yc3 - yc2) * k2;

        // Resulting control points. smooth_value is the smoothing coefficient, in range [0...1].
        double smooth_value = 0.1;
        // Each point is shifted by (p1 − xm1) so the control point sits relative to p1 itself;
        // smooth_value pulls it 10% toward the middle midpoint.
        float ctrl1_x = (float) (xm1 + (xc2 - xm1) * smooth_value + _p1_x - xm1);
        float ctrl1_y = (float) (ym1 + (yc2 - ym1) * smooth_value + _p1_y - ym1);

        float ctrl2_x = (float) (xm2 + (xc2 - xm2) * smooth_value + _p2_x - xm2);
        float ctrl2_y = (float) (ym2 + (yc2 - ym2) * smooth_value + _p2_y - ym2);
        float[] controlArray = {ctrl1_x, ctrl1_y, ctrl2_x, ctrl2_y};

        return controlArray;
    }

    /**
     * Linear scan returning the item whose position is nearest to source. An empty collection
     * gives null, and on equal distances the first item wins because the comparison is strict.
     */
    public static <T extends Positionable> T closestPositionable(final MapPoint source, final Collection<T> points) {
        Positionable foundPositionable = null;
        double minDistance = Double.MAX_VALUE;
        for (final T point: points) {
            final double distance = distanceInMeters(point.getPosition(), source);
            if (distance < minDistance) {
                minDistance = distance;
                foundPositionable = point;
            }
        }
        //noinspection unchecked
        return (T) foundPositionable;
    }

    /**
     * Same scan over points themselves: null for an empty collection, first match on ties.
     */
    public static <T extends MapPoint> T closestPoint(final MapPoint source, final Collection<T> points) {
        MapPoint found = null;
        double minDistance = Double.MAX_VALUE;
        for (final T point: points) {
            final double distance = distanceInMeters(point, source);
            if (distance < minDistance) {
                minDistance = distance;
                found = point;
            }
        }
        //noinspection unchecked
        return (T) found;
    }

    /**
     * Checks whether target lies inside the triangle spanned from origin
     * 60 degrees to either side of the heading, with the given side length.
     */
    public static boolean isHeadedTo(final MapPoint origin, final MapPoint target, final double distance, double heading) {
        // heading is reused to hold the left edge wrapped into [0, 360). For heading 30, the edges
        // are 330 and 90; for heading 330, they are 270 and 30.
        final double minAngle = heading - 60;
        final double maxAngle = heading + 60;

        heading = minAngle < 0 ? minAngle + 360 : minAngle;
        final double angleFrom = Math.toRadians(maxAngle > 360 ? maxAngle - 360 : maxAngle);
        final double angleTo = Math.toRadians(heading);

        final GeoPoint p0 = new GeoPoint(origin.getLatitude(),  origin.getLongitude());
        // cos of the angle offsets latitude and sin offsets longitude, so 0 degrees points north.
        // distance is added directly to the degree values.
        final GeoPoint p1 = new GeoPoint(origin.getLatitude() + Math.cos(angleTo)   * distance, origin.getLongitude() + Math.sin(angleTo)   * distance);
        final GeoPoint p2 = new GeoPoint(origin.getLatitude() + Math.cos(angleFrom) * distance, origin.getLongitude() + Math.sin(angleFrom) * distance);

        return pointIsInTriangle(target, p0, p1, p2);
    }

    /**
     * Returns true if point lies strictly inside the triangle pt1 - pt2 - pt3,
     * using barycentric sign tests.
     */
    private static boolean pointIsInTriangle(final MapPoint point, final GeoPoint pt1, final GeoPoint pt2, final GeoPoint pt3) {
        double dir1 =
                pt1.getLatitude()  * pt3.getLongitude() -
                        pt1.getLongitude() * pt3.getLatitude() +
                        (pt3.getLatitude() - pt1.getLatitude()) * point.getLongitude() +
                        (pt1.getLongitude() - pt3.getLongitude()) * point.getLatitude();
        double dir2 =
                pt1.getLongitude() * pt2.getLatitude() -
                        pt1.getLatitude() * pt2.getLongitude() +
                        (pt1.getLatitude() - pt2.getLatitude()) * point.getLongitude() +
                        (pt2.getLongitude() - pt1.getLongitude()) * point.getLatitude();


        // dir1 and dir2 are the point's signed weights against two triangle edges. Opposite signs
        // put the point outside, so dir3 is skipped.
        if ((dir1 < 0) != (dir2 < 0)) {
            return false;
        }
        double dir3 =
                -pt2.getLatitude() * pt3.getLongitude() +
                        pt1.getLatitude()  * (pt3.getLongitude() - pt2.getLongitude()) +
                        pt1.getLongitude() * (pt2.getLatitude()  - pt3.getLatitude()) +
                        pt2.getLongitude() * pt3.getLatitude();
        // dir3 is twice the triangle's signed area. Flipping all signs when it is negative makes
        // the test work for either vertex order, and a point on an edge gives zero and fails the
        // strict checks.
        if (dir3 < 0){
            dir1 = -dir1;
            dir2 = -dir2;
            dir3 = -dir3;
        }
        return dir1 > 0 && dir2 > 0 && dir1 + dir2 < dir3;
    }

    /**
     * Null, empty or unparsable text gives 0, so "12.5" gives 12.5 and "abc" gives 0.
     */
    public static float toFloat(final String distance) {
        if (!TextUtils.isEmpty(distance)) {
            try {
                return Float.valueOf(distance);
            } catch (final Throwable ignore) {}
        }
        return 0;
    }

    /**
     * Like toFloat but returns null on failure, letting callers tell "no value" from 0.
     */
    public static Float toFloatObject(final String distance) {
        if (!TextUtils.isEmpty(distance)) {
            try {
                return Float.valueOf(distance);
            } catch (final Throwable ignore) {}
        }
        return null;
    }

    /**
     * Integer.valueOf rejects decimals, so "3.5" yields 0, as do null and empty text.
     */
    public static int toInteger(final String distance) {
        if (!TextUtils.isEmpty(distance)) {
            try {
                return Integer.valueOf(distance);
            } catch (final Throwable ignore) {}
        }
        return 0;
    }


    /**
     * Interpolates between two yaw angles the short way around. For yaw0 = 350, yaw1 = 10 and frac
     * = 0.5, yaw1 becomes 370 and the result is (350 + 360 + 10) % 360 = 0.
     */
    public static int bezierAngle(final int yaw0, int yaw1, float frac) {
        //rotate the shorter direction
        if (Math.abs(yaw0 - yaw1) > 180) {
            if (yaw0 > yaw1) {
                yaw1 += 360;
            } else {
                yaw1 -= 360;
            }
        }
        // The extra 360 keeps the dividend non-negative for angles in [0, 360), since Java's %
        // keeps the dividend's sign.
        return (yaw0 + 360 + (int)(frac * (yaw1 - yaw0))) % 360;
    }

    public static boolean positionEquals(MapPoint p1, MapPoint p2) {
        // Exact double comparison, so positions equal only when both coordinates match bit for
        // bit.
        return p1.getLatitude() == p2.getLatitude() && p1.getLongitude() == p2.getLongitude();
    }

    /**
     * A null target is matched by identity and others by equals(); the first matching index is
     * returned, or -1 if there is none.
     */
    public static <T> int indexOf(T[] array, T o) {
        int i;
        if (o == null) {
            for (i = 0; i < array.length; i++)
                if (array[i] == null)
                    return i;
        } else {
            for (i = 0; i < array.length; i++)
                if (o.equals(array[i]))
                    return i;
        }
        return -1;
    }

    public static double area(double a, double b) {
        // Returns the sum of squares; a = 3 and b = 4 give 25.
        return a * a + b * b;
    }
}
