/*
 * AIS stand-in (part of StubServer) over the vessels of stubs/data/vessel-data.example/ais.json:
 * GET vessel-data.example/getAisApp and ais-nautic.de/getAisApp ?latmin&lonmin&latmax&lonmax answer
 * the vessels inside that box as [{mmsi,latitude,longitude,cog,sog,sizel,sizew,rgb}];
 * GET ais-nautic.de/getVessel?mmsi=<n> answers [the vessel's details] ([] for an unknown mmsi).
 * A box or mmsi that does not parse -> 400; a data file that is no JSON (a test's overlay) goes
 * out as it is.
 */
package de.calvania.specialpro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AisStub implements HttpHandler {

    private static final String[] POSITION = {"mmsi", "latitude", "longitude", "cog", "sog", "sizel", "sizew", "rgb"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JSONArray answer = new JSONArray();
        try {
            JSONArray vessels = new JSONArray(new String(Files.readAllBytes(
                    StubServer.file("vessel-data.example", "/ais.json").toPath()), StandardCharsets.UTF_8));
            if (exchange.getRequestURI().getPath().startsWith("/getVessel")) {
                long mmsi = Long.parseLong(String.valueOf(query.get("mmsi")));
                for (int i = 0; i < vessels.length(); i++) {
                    if (vessels.getJSONObject(i).getLong("mmsi") == mmsi) answer.put(vessels.getJSONObject(i));
                }
            } else {
                double latmin = number(query, "latmin"), lonmin = number(query, "lonmin");
                double latmax = number(query, "latmax"), lonmax = number(query, "lonmax");
                for (int i = 0; i < vessels.length(); i++) {
                    JSONObject vessel = vessels.getJSONObject(i);
                    double lat = vessel.getDouble("latitude"), lon = vessel.getDouble("longitude");
                    if (lat < latmin || lat > latmax || lon < lonmin || lon > lonmax) continue;
                    JSONObject position = new JSONObject();
                    for (String key : POSITION) position.put(key, vessel.get(key));
                    answer.put(position);
                }
            }
        } catch (NumberFormatException e) {
            StubServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        } catch (JSONException e) {
            StubServer.send(exchange, 200, "application/json", Files.readAllBytes(StubServer.file("vessel-data.example", "/ais.json").toPath()));
            return;
        }
        StubServer.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static double number(Map<String, String> query, String name) {
        return Double.parseDouble(String.valueOf(query.get(name)));
    }
}
