/*
 * Info point tied to an index on a route, read one database row at a time and convertible to a GPX
 * waypoint. build reads its position, feature type and country from a cursor row, while moveIndex
 * and copy shift the index when the route's start point changes.
 */
package de.calvania.specialpro.models.routes;

import android.database.Cursor;

import com.google.gson.Gson;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.ObstacleBuilder;
import de.calvania.specialpro.models.map.InfoPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

import org.oscim.core.GeoPoint;

public class IndexedInfoPoint extends InfoLinePoint implements DistanceLabeledPoint, InfoPoint {

    private int index;
    private final FeatureType type;

    private IndexedInfoPoint(GeoPoint geoPoint, String objectId, FeatureType type, int index, VTMLinePoint ref) {
        super(MapPointImpl.of(geoPoint), objectId, 0D, ref);
        this.index = index;
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public FeatureType getFeatureType() {
        return type;
    }

    /**
     * Advances the cursor by one row and returns null once no rows are left, so callers can loop
     * until null; columns are 0 index, 1 packed position, 2 obstacle JSON, 3 country code.
     */
    public static IndexedInfoPoint build(Gson gson, Cursor cursor) {
        if (cursor.moveToNext()) {
            String obstacleJson = cursor.getString(2);
            long geoPt = cursor.getLong(1);
            int index = cursor.getInt(0);
            String countryCode = cursor.getString(3);
            ObstacleBuilder.Min obstacle = gson.fromJson(obstacleJson, ObstacleBuilder.Min.class);
            // The high 32 bits become the first GeoPoint argument and the low 32 bits the second;
            // a value of (5 << 32) | 7 gives 5 and 7.
            GeoPoint geoPoint = new GeoPoint((int) (geoPt >> 32), (int) geoPt);
            // Built points have no reference point and a distance of 0.
            IndexedInfoPoint indexedInfoPoint = new IndexedInfoPoint(geoPoint, obstacle.id, FeatureType.fromCode(obstacle.type), index, null);
            indexedInfoPoint.setCountry(Country.resolve(countryCode));
            return indexedInfoPoint;
        }
        return null;
    }

    /**
     * Changes this point's index in place, so 120 with a new start of 100 becomes 20; copy does
     * the same shift on a new object.
     */
    public void moveIndex(int newRefStartIndex) {
        index -= newRefStartIndex;
    }

    public GPXWayPoint toGPX() {
        return FeatureUtils.toGPX(this, type, this, null);
    }

    /**
     * Passes itself as the position and keeps the same node id and reference point.
     */
    public IndexedInfoPoint copy(int newRefStartIndex) {
        return new IndexedInfoPoint(this, getNode(), type, index - newRefStartIndex, getReference());
    }
}
