package de.calvania.specialpro.models.ais;

import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

public final class AISUtils {

    private static final long CLEAR_COMPASS = 0x3FFFFFFFC000000FL;
    private static final int SIMPLE_COMPASS = -2; // bit mask: 0xFFFFFFFE

    public static final double IDLE_ICON_SCALE = 0.3;
    public static final double MOVABLE_ICON_SCALE = 0.4;

    public static final String AIS_URL = "https://vessel-data.example/";

    public static final String AIS_ROUTE_URL = "https://vessel-data.example/";
    public static final String TRACKER_URL = "https://vessel-data.example/";

    public static final double REQUEST_RATIO = 2.6457;

    /**
     * A null name becomes empty and leading or trailing spaces are dropped before building the
     * path.
     */
    public static String getAisNauticUrl(String name)  {
        String adjustedName = name != null ? name.trim() : "";
        return AIS_URL + "routes/gpx/" + adjustedName + ".gpx";
    }

    public static String getCharterTrackUrl(String name)  {
        String adjustedName = name != null ? name.trim() : "";
        // Upper-casing before the prefix check means "ch-12" becomes "CH-12", not "CH-CH-12".
        adjustedName = adjustedName.toUpperCase();

        if (!adjustedName.startsWith("CH-")) {
            adjustedName = "CH-" + adjustedName;
        }

        return AIS_URL + "routes/gpx/" + adjustedName + ".gpx";
    }


    /**
     * The reader must sit at the start of a JSON array. Each element is parsed into a marker one
     * at a time and the closing bracket is consumed; an empty array gives an empty collection.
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
     * The mask keeps bits 0-3 (scale id) and 30-61 and clears bits 4-29, so only the compass field
     * is replaced. Non-moving markers ignore the given compass.
     */
    public static long calcShapeId(AISMarker marker, int compass) {
        return marker.movingSymbol()
                ? (marker.shapeId() & CLEAR_COMPASS) | ((compass & SIMPLE_COMPASS) << 4)
                : marker.shapeId();
    }

}
