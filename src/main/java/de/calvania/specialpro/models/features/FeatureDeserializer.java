/*
 * Gson deserializer that turns a GeoJSON-style object with id, properties and geometry into the
 * shared editable feature. Properties are loaded first so that the type can be computed. Waterways
 * that are not locks then get their full geometry parsed, and every other feature gets only its
 * first coordinate as its position. Coordinates are read in longitude, latitude order and turned
 * into latitude-first points.
 */
package de.calvania.specialpro.models.features;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

import java.lang.reflect.Type;
import java.util.Map;

public class FeatureDeserializer implements JsonDeserializer<FeatureEditable> {
    @Override
    public FeatureEditable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jobject = json.getAsJsonObject();
        FeatureEditable feature = FeatureBuilder.getInstance();
        feature.setNode(jobject.get("id").getAsString());
        for (Map.Entry<String, JsonElement> entry : jobject.get("properties").getAsJsonObject().entrySet()) {
            // Each property value is taken in its string form; a value that Gson cannot turn into
            // a string makes this throw.
            feature.addProperty(entry.getKey(), entry.getValue().getAsString());
        }
        JsonObject geometryJobject =  jobject.get("geometry").getAsJsonObject();
        // Must run after the properties loop, because the type tests read those properties.
        FeatureType type = feature.calculateType();
        if (FeatureType.WATERWAY.matches(feature) && !FeatureType.LOCK.matches(feature)) {
            String geometryType = geometryJobject.get("type").getAsString();
            Geometry geometry;
            switch (geometryType) {
                // A point serves only as the source of the position; setGeometry is not called, so
                // the geometry stays null from getInstance.
                case "Point":
                    geometry = parsePoint(geometryJobject.getAsJsonArray("coordinates"));
                    break;
                case "LineString":
                    geometry = parseLine(geometryJobject.getAsJsonArray("coordinates"));
                    feature.setGeometry(geometry);
                    break;
                // Both types are arrays of coordinate lists, so each inner list becomes one
                // polygon of a multi-polygon.
                case "Polygon":
                case "MultiLineString":
                    geometry = parsePolygon(geometryJobject.getAsJsonArray("coordinates"));
                    feature.setGeometry(geometry);
                    break;
                case "MultiPolygon":
                    geometry = parseMultiPolygon(geometryJobject.getAsJsonArray("coordinates"));
                    feature.setGeometry(geometry);
                    break;
                default:
                    // Logs the computed feature type, not the geometry type, before failing.
                    Log.e("PARSE", "deserialize: type: " + type);
                    throw new IllegalArgumentException("unknown polygon " + geometryType);
            }
            feature.setPosition(geometry.getPosition());
        } else {
            // Non-waterways and locks keep no geometry; for a Polygon [[[lon,lat],...]] the first
            // [lon,lat] pair becomes the position.
            feature.setPosition(parsePosition(geometryJobject.getAsJsonArray("coordinates")));

        }
        return feature;
    }

    // Descends into nested coordinate arrays and takes the first point.
    private static MapPoint parsePosition(JsonArray coordinates) {
        // Follows the first element down until it holds numbers: [[[8.1,50.2]]] reduces to
        // [8.1,50.2], which gives lat 50.2 and lon 8.1.
        while (coordinates.get(0).isJsonArray()) {
            coordinates = coordinates.get(0).getAsJsonArray();
        }
        double lon = coordinates.get(0).getAsDouble();
        double lat = coordinates.get(1).getAsDouble();
        return new MapPointImpl(lat, lon);
    }

    private static Geometry parsePoint(JsonArray coordinates) {
        double lon = coordinates.get(0).getAsDouble();
        double lat = coordinates.get(1).getAsDouble();
        return new GeometryPoint(lat, lon);
    }

    private static Geometry parseLine(JsonArray coordinates) {
        GeometryPolygon polygon = new GeometryPolygon();
        for(int i = 0; i < coordinates.size(); i++)
            polygon.addPoint(createPoint(coordinates.get(i).getAsJsonArray()));
        return polygon;
    }

    private static Geometry parsePolygon(JsonArray coordinates) {
        GeometryMultiPolygon polygon = new GeometryMultiPolygon();
        for(int i = 0; i < coordinates.size(); i++){
            createLine(coordinates.get(i).getAsJsonArray(), polygon.addPolygon());
        }
        return polygon;
    }

    private static Geometry parseMultiPolygon(JsonArray coordinates) {
        GeometryMultiPolygon polygon = new GeometryMultiPolygon();
        for(int i = 0; i < coordinates.size(); i++){
            // Each polygon's rings become separate entries, so a MultiPolygon of two polygons with
            // two rings each yields four.
            JsonArray line = coordinates.get(i).getAsJsonArray();
            for (int x = 0; x < line.size(); x++)
            createLine(line.get(x).getAsJsonArray(), polygon.addPolygon());
        }
        return polygon;
    }

    private static MapPoint createPoint(JsonArray coordinates) {
        double lon = coordinates.get(0).getAsDouble();
        double lat = coordinates.get(1).getAsDouble();
        return new MapPointImpl(lat, lon);
    }

    private static void createLine(JsonArray coordinates, PolygonEditable polygon) {
        for(int i = 0; i < coordinates.size(); i++)
            polygon.addPoint(createPoint(coordinates.get(i).getAsJsonArray()));
    }
}
