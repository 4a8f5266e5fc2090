/*
 * Writes a BaseTrack as a GPX 1.1 file, and writes plain text files. writeFile loads the track's
 * points, then writes the metadata, all waypoints, and one track whose segments are split at day
 * points. It returns false when an IOException occurs. createFile writes text only when the target
 * file does not exist yet.
 */
package de.calvania.specialpro.test;

import android.text.TextUtils;
import android.util.Log;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.PointIdentifier;
import de.calvania.specialpro.models.routes.BaseTrack;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class VTMTrackFileBuilder {

    public static final String MODE_KML = "KML";
    public static final String MODE_GPX = "GPX";
    private static final Logger log = Logger.getLogger(VTMTrackFileBuilder.class);

    // escapes XML special characters; null stays null
    private static String escapeXml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * loadPoints must run first so that getWayPoints and getTrackPoints return data. The file is
     * named from getSafeFileName plus ".gpx", and an existing file is overwritten because append
     * is false.
     */
    public static boolean writeFile(String routeDirectory, BaseTrack route){

        route.loadPoints();

        try {


                File file = new File(routeDirectory,route.getSafeFileName().concat(".gpx"));
                log.info("Exporting route %s into %s", route.getName(), file);
                FileWriter fileWriter = new FileWriter(file,false);

                fileWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");

                fileWriter.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
                fileWriter.append("<metadata>");
                fileWriter.append("<name>");
                // Names pass through htmlEncode, so "A & B" is written as "A &amp; B".
                fileWriter.append(escapeXml(route.getName()));
                fileWriter.append("</name>");
                fileWriter.append("</metadata>");


                //waypoints needs to be included before the track
                for (GPXWayPoint wayPoint : route.getWayPoints()){
                    // Coordinates are written with String.valueOf; for example, 52.5 becomes
                    // "52.5".
                    fileWriter.append("<wpt lat=\"").append(String.valueOf(wayPoint.getLatitude())).append("\" lon=\"").append(String.valueOf(wayPoint.getLongitude())).append("\">");
                    String name = wayPoint.getName();
                    // isEmpty is true for both null and "", so an optional child element is left
                    // out when its value is missing.
                    if (!TextUtils.isEmpty(name)){
                        fileWriter.append("<name>").append(escapeXml(name)).append("</name>");
                    }
                    String description = wayPoint.getDescription();
                    if (!TextUtils.isEmpty(description)){
                        fileWriter.append("<desc>").append(escapeXml(description)).append("</desc>");
                    }
                    String link = wayPoint.getLink();
                    if (!TextUtils.isEmpty(link)){
                        fileWriter.append("<link>").append(escapeXml(link)).append("</link>");
                    }
                    String type = wayPoint.getType();
                    if (!TextUtils.isEmpty(type)){
                        fileWriter.append("<type>").append(escapeXml(type)).append("</type>");
                    }

                    fileWriter.append("</wpt>");


                }

                fileWriter.append("<trk>");
                fileWriter.append("<name>");
                fileWriter.append(escapeXml(route.getName()));
                fileWriter.append("</name>");
                fileWriter.append("<trkseg>");

                // Every point is cast to PointIdentifier; a MapPoint that does not implement it
                // throws ClassCastException, which is not caught here. Example: points A, B(day),
                // C give "<trkseg>A B</trkseg><trkseg>C</trkseg>". If the last point is a day
                // point, the file ends with an empty segment.
                for ( MapPoint point : route.getTrackPoints()){
                    PointIdentifier identifier = ((PointIdentifier) point);
                    fileWriter.append("<trkpt lat=\"").append(String.valueOf(point.getLatitude())).append("\" lon=\"").append(String.valueOf(point.getLongitude())).append("\"/>");
                    // A day point closes the open segment and starts a new one (VTMTrack.parse
                    // reads a segment's last point as the day point).
                    if (identifier.isDayPoint())
                        fileWriter.append("</trkseg><trkseg>");
                }

                fileWriter.append("</trkseg>");
                fileWriter.append("</trk>");
                fileWriter.append("</gpx>");

                fileWriter.flush();
                fileWriter.close();

        } catch (IOException e) {
            e.printStackTrace();
            log.error(e, "Error exporting route into %s", routeDirectory);
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the file was absent and fully written. An existing file returns false
     * and is left untouched, and an IOException also returns false.
     */
    public static boolean createFile(String directory, String info, String fileName) {

        File file = new File(directory,fileName);

        if (!file.exists()) {

            try{

                Log.i("log","entramos en la funcion de crear archivo");
                FileWriter fileWriter = new FileWriter(file,false);

                fileWriter.append(info);

                fileWriter.flush();
                fileWriter.close();
                Log.i("log","saliendo de la funcion de crear archivo");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        } else {

            return false;

        }
    }
}
