/*
 * Track download stand-in of www.gpsies.com (part of StubServer): GET /download.do?fileId=<id>&...
 * answers stubs/data/www.gpsies.com/files/<id>.gpx as an attachment named <id>.gpx
 * (Content-Disposition filename*=UTF-8''<id>.gpx); an unknown or missing id -> 404.
 */
package de.calvania.specialpro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GpsiesStub implements HttpHandler {

    private static final Pattern FILE_ID = Pattern.compile("(?:^|&)fileId=([A-Za-z0-9_-]+)(?:&|$)");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Matcher m = FILE_ID.matcher(query == null ? "" : query);
        File file = m.find() ? StubServer.file("www.gpsies.com", "/files/" + m.group(1) + ".gpx") : null;
        if (file == null || !file.isFile()) {
            StubServer.send(exchange, 404, "text/plain", "no such track".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + file.getName());
        StubServer.send(exchange, 200, "application/gpx+xml", Files.readAllBytes(file.toPath()));
    }
}
