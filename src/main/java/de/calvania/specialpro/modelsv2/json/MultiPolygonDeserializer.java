/*
 * Turns a GeoJSON geometry object into a WaterObjectGeometry for Gson. The type member selects how
 * deeply the coordinates array nests. Every shape is flattened into a list of point lists: a Point
 * becomes one single-point polygon and a LineString one polygon. Each ring of a Polygon or line of
 * a MultiLineString becomes its own polygon, and every ring of every MultiPolygon part is appended
 * to the same list. Coordinates are read as longitude then latitude and stored as GeoPoint16b.
 */
package de.calvania.specialpro.modelsv2.json;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.calvania.specialpro.modelsv2.objects.GeoPoint16b;
import de.calvania.specialpro.modelsv2.objects.MultiPolygon;
import de.calvania.specialpro.modelsv2.objects.MultiPolygonEditable;
import de.calvania.specialpro.modelsv2.objects.PolygonEditable;
import de.calvania.specialpro.modelsv2.objects.PolygonEditableImpl;
import de.calvania.specialpro.modelsv2.objects.WaterObjectGeometry;

import java.lang.reflect.Type;

public final class MultiPolygonDeserializer implements JsonDeserializer<MultiPolygon> {

    @Override
    public MultiPolygon deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        final WaterObjectGeometry multiPolygon = new WaterObjectGeometry();
        final JsonObject jo = je.getAsJsonObject();
        final String coordinateType = jo.get("type").getAsString();

        switch (coordinateType) {
            case "Point":
                // coordinates == [Float,Float]
                this.parsePoint(jo.getAsJsonArray("coordinates"), multiPolygon);
                return multiPolygon;
            case "LineString":
                // coordinates == [[Float,Float],[Float,Float],...]
                this.parseLine(jo.getAsJsonArray("coordinates"), multiPolygon);
                break;
            case "Polygon":
            case "MultiLineString":
                // coordinates == [[[Float,Float],[Float,Float],...]]
                this.parsePolygon(jo.getAsJsonArray("coordinates"), multiPolygon);
                break;
            case "MultiPolygon":
                // coordinates == [[[[Float,Float],[Float,Float]],[[Float,Float],[Float,Float]],...]]
                this.parseMultiPolygon(jo.getAsJsonArray("coordinates"), multiPolygon);
                break;
            default:
                // Unknown types are only logged; the result is then an empty geometry rather than
                // an exception.
                Log.e("PARSE", "deserialize: type: " + coordinateType);
        }

        return multiPolygon;
    }

    private void parsePoint(final JsonArray jsonPoint, final PolygonEditable polygon) {
        // GeoJSON puts longitude first, so index 1 is the latitude: [13.4, 52.5] becomes latitude
        // 52.5, longitude 13.4; values beyond the first two are ignored.
        polygon.addPoint(new GeoPoint16b(jsonPoint.get(1).getAsDouble(), jsonPoint.get(0).getAsDouble()));
    }

    private void parsePoint(final JsonArray jsonArray, final MultiPolygonEditable multiPolygon) {
        // wraps the single point in its own polygon
        final PolygonEditableImpl polygon = new PolygonEditableImpl();
        this.parsePoint(jsonArray, polygon);
        multiPolygon.addPolygon(polygon);
    }

    private void parseLine(final JsonArray jsonLine, final MultiPolygonEditable multiPolygon) {
        final PolygonEditableImpl polygon = new PolygonEditableImpl();
        for (final JsonElement point : jsonLine) {
            // Each element must be a JSON array, or the cast throws ClassCastException out of
            // deserialize.
            this.parsePoint((JsonArray) point, polygon);
        }
        multiPolygon.addPolygon(polygon);
    }

    private void parsePolygon(final JsonArray jsonPolygon, final MultiPolygonEditable multiPolygon) {
        for (final JsonElement line : jsonPolygon) {
            // Rings or lines are not grouped: each becomes a separate polygon in the shared
            // result, so holes cannot be told apart from outer rings.
            this.parseLine((JsonArray) line, multiPolygon);
        }
    }

    private void parseMultiPolygon(final JsonArray jsonMultiPolygon, final MultiPolygonEditable multiPolygon) {
        for (final JsonElement polygon : jsonMultiPolygon) {
            // Part boundaries are lost as well; two parts with two rings each yield four polygons.
            this.parsePolygon((JsonArray) polygon, multiPolygon);
        }
    }

}
