/*
 * Static helpers for vessel data. They build route-file URLs from a name, copy, compare and grow
 * VTM bounding boxes in place, and stream JSON arrays into marker or object collections.
 * calcShapeId rebuilds a marker's icon key with a different course, taking the bit layout that
 * AISMarkerImpl.shapeId creates.
 */
package de.calvania.specialpro.models.ais;

import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.oscim.core.Box;

public final class AISUtils {

    /**
     * Keeps bits 0 to 3, which hold the scale id, and bits 30 to 61, which hold the colour. It
     * clears bits 4 to 29, where the compass sits, so a new compass can be ORed in.
     */
    private static final long CLEAR_COMPASS = 0x3FFFFFFFC000000FL;
    private static final int SIMPLE_COMPASS = -2; // bit mask: 0xFFFFFFFE

    public static final double IDLE_ICON_SCALE = 0.3;
    public static final double MOVABLE_ICON_SCALE = 0.4;

    public static final String AIS_URL = "https://vessel-data.example/";

    public static final String AIS_ROUTE_URL = "https://vessel-data.example/";
    public static final String TRACKER_URL = "https://vessel-data.example/";

    public static final double REQUEST_RATIO = 2.6457;

    /**
     * The name is trimmed, and null becomes empty, which gives AIS_URL + "routes/gpx/.gpx".
     */
    public static String getAisNauticUrl(String name)  {
        String adjustedName = name != null ? name.trim() : "";
        return AIS_URL + "routes/gpx/" + adjustedName + ".gpx";
    }

    /**
     * Trims, upper-cases and adds the "CH-" prefix only when it is not already there. Both " ab12
     * " and "ch-ab12" give ".../routes/gpx/CH-AB12.gpx".
     */
    public static String getCharterTrackUrl(String name)  {
        String adjustedName = name != null ? name.trim() : "";
        adjustedName = adjustedName.toUpperCase();

        if (!adjustedName.startsWith("CH-")) {
            adjustedName = "CH-" + adjustedName;
        }

        return AIS_URL + "routes/gpx/" + adjustedName + ".gpx";
    }

    /**
     * Copies other's extents into box (VTM's Box has no set).
     */
    public static void set(Box box, Box other) {
        box.xmin = other.xmin;
        box.xmax = other.xmax;
        box.ymin = other.ymin;
        box.ymax = other.ymax;
    }

    /**
     * Compares the doubles with ==, so boxes that differ by any rounding error count as unequal.
     */
    public static boolean equalsTo(Box box, Box other) {
        return box.xmin == other.xmin && box.xmax == other.xmax
                && box.ymin == other.ymin && box.ymax == other.ymax;
    }

    /**
     * Scales width and height of box by ratio around its centre: 2 doubles each side length.
     */
    public static void expand(Box box, double ratio) {
        // A box spanning 0 to 10 with ratio 2 has a half-width of 10 and a centre of 5, and
        // becomes -5 to 15. A ratio below 1 shrinks the box.
        double halfWidth = (box.xmax - box.xmin) * ratio / 2;
        double halfHeight = (box.ymax - box.ymin) * ratio / 2;
        double centerX = (box.xmin + box.xmax) / 2;
        double centerY = (box.ymin + box.ymax) / 2;
        box.xmin = centerX - halfWidth;
        box.xmax = centerX + halfWidth;
        box.ymin = centerY - halfHeight;
        box.ymax = centerY + halfHeight;
    }

    /**
     * Expects the reader to be positioned at a JSON array. An element that is not an object, or
     * one that lacks a required key, throws and stops the read, and no partial collection is
     * returned.
     */
    public static Collection<AISMarker> markersFromJson(JsonReader reader) throws IOException {
        final Collection<AISMarker> result = new LinkedList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            result.add(new AISMarkerImpl(Streams.parse(reader).getAsJsonObject()));
        }
        reader.endArray();

        return result;
    }

    public static Collection<AISObject> objectsFromJson(JsonReader reader) throws IOException {
        final Collection<AISObject> result = new LinkedList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            result.add(new AISObjectImpl(Streams.parse(reader).getAsJsonObject()));
        }
        reader.endArray();

        return result;
    }

    /**
     * Only moving markers carry a compass, so any other marker's key is returned unchanged. With
     * compass 91 the new field is (91 & -2) << 4 = 90 << 4 = 1440.
     */
    public static long calcShapeId(AISMarker marker, int compass) {
        return marker.movingSymbol()
                ? (marker.shapeId() & CLEAR_COMPASS) | ((compass & SIMPLE_COMPASS) << 4)
                : marker.shapeId();
    }

}
