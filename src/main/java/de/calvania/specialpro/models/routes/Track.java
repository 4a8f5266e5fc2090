/*
 * Holds one route as a TrackLine of LinePoints plus GPX waypoints, builds it from KML text, a GPX
 * document or local storage, and draws and hit-tests it on the map. fromGPX and parse fill the
 * line. drawPath rebuilds a shared Path on every draw and syncs the icon list through updateIcons,
 * which then calls refreshIcons to hide overlapping labels. onTap matches taps against tap objects
 * and icons. One static Timer shared by all instances advances a static ratio under ratioLock and
 * asks the map to redraw, which makes the start of every drawn line crawl. Start and finish are
 * cached, and reverse swaps them.
 */
package de.calvania.specialpro.models.routes;

import android.graphics.Color;
import android.util.Log;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.data.GPXSegment;
import de.calvania.specialpro.GPXParse.data.GPXTrack;
import de.calvania.specialpro.GPXParse.data.GPXTrackPoint;
import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.utils.CustomMapView;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.MathUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Track extends BaseTrack {

    private static final Logger log = Logger.getLogger(Track.class);

    /**
     * Logs the id, name, start, finish and every line point at info level. getStart and getFinish
     * build their cached points here if they are not yet set, so on an empty line this throws.
     */
    public void showTrack() {

                Log.i("log ","Entramos en el Track");
                Log.i("log ID:", String.valueOf(getId()));
                Log.i("log getDisplayName:", getName());
                Log.i("log Start:", " latitud: "+getStart().latitude+ " longitud: "+getStart().longitude);
                Log.i("log Finish:", " latitud: "+getFinish().latitude+ " longitud: "+getFinish().longitude);


                Log.i("log ","Entramos en el LinePoint");
                for (LinePoint i : getTrackLine().getLinePointList()) {
                    Log.i("log ID", String.valueOf(getId()));
                    Log.i(" logLatitude", Double.toString(i.getLatitude()));
                    Log.i(" logLongitude", Double.toString(i.getLongitude()));
        }

    }

    /**
     * Quick fix when a new track is calculated while the animator is active
     * @param list
     */
    public static void fixForAnimation(LinkedList<LinePoint> list) {
        /*
         * Filter the possible duplicated points in the beginning
         */
        while (list.size() > 1 &&
                list.get(0).samePointOf(list.get(1)))
            list.remove(1);
        /*
         * Filter the possible duplicated points in the end
         */
        while (list.size() > 1 &&
                list.getLast().samePointOf(list.get(list.size() - 2)))
            list.remove(list.size() - 2);
    }


    public void setIsTracking(boolean isTracking) {
        this.isTracking = isTracking;
    }

    public boolean isTracking() {
        return isTracking;
    }


    /**
     * Added to the shared ratio on every timer tick. Once the ratio reaches 0 it drops by 1, which
     * keeps it in [-1, 0). Starting from 0 the ticks give -0.85, -0.70, ... -0.10, then 0.05 wraps
     * to -0.95, so one cycle takes about seven ticks.
     */
    private static final double DISPLACEMENT_STEP = 0.15;
    /**
     * Length in pixels of the crawl at the line start. drawPath divides it by the pixel length of
     * the first segment to get the factor that ratio scales.
     */
    public static final float DISPLACEMENT_ANIM = 20; /*<- pixels */
    /**
     * Ticks per second of the shared timer, so the period passed to scheduleAtFixedRate is 1000 /
     * 1 = 1000 ms.
     */
    private static final int DISPLACEMENT_FPS = 1;

    /**
     * Reused by every drawPath call and cleared before each rebuild, so between frames it holds
     * the last drawn outline. undo also clears it.
     */
    private final Path pathFactory = AndroidGraphicFactory.INSTANCE.createPath();

    private int id=0;

    /**
     * Map zoom level seen at the last drawPath. A change triggers refreshIcons, because the pixel
     * distances it compares depend on zoom.
     */
    private int zoomLevel = 0;
    /**
     * Flipped by each reverse call, so after two reversals it reports false again.
     */
    private boolean reversed = false;
    private TrackLine trackLine;
    private List<GPXWayPoint> wayPoints;
    private LinePoint start;
    private LinePoint finish;

    /**
     * Number of line points that updateIcons has already scanned. drawPath compares the list size
     * with it to decide whether a rescan is needed, and undo resets it to 0 to force a full
     * rescan.
     */
    private int lastIconSize=0;
    private boolean isTracking=false;

    /**
     * Starts with an empty name, line and waypoint list. The shared waypoint paint is created only
     * by the first instance. The shared animation timer is started once, and only if a MapActivity
     * instance exists at that moment, so tracks built before the activity do not start it.
     */
    public Track() {
        name="";

        trackLine= new TrackLine();
        lastIconSize = 0;
        isTracking=false;

        wayPoints = new ArrayList<>();
        if (wayPointPaint==null){
            wayPointPaint = AndroidGraphicFactory.INSTANCE.createPaint();
            wayPointPaint.setColor(Color.BLACK);
            wayPointPaint.setStyle(Style.FILL);
            wayPointPaint.setTextSize(20);
            wayPointPaint.setStrokeWidth(1);
        }

        if (MapActivity.thisActivity != null) {
            // Holding ratioLock around the null check keeps two tracks built at the same time from
            // each creating and scheduling a timer.
            synchronized (ratioLock) {
            if (timer ==null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(animatorThread, 0, 1000 / DISPLACEMENT_FPS);
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }


    public TrackLine getTrackLine() {
        return trackLine;
    }

    public void setTrackLine(TrackLine trackLine) {
        this.trackLine = trackLine;
    }

    /**
     * Built on the first call from the first line point and typed ROUTE_START_POINT. If the cached
     * point lacks a country, it takes the current first point's country, so a start set before
     * countries were known picks one up later. Throws on an empty line because getFirstPoint does.
     */
    public LinePoint getStart() {
        if (start == null) {
            start = new LinePoint(getFirstPoint(), LinePoint.PointType.ROUTE_START_POINT);
        }
        if (!start.hasCountry()) {
            LinePoint alternativeStart = getFirstPoint();
            if (alternativeStart != null && alternativeStart.hasCountry())
                start.setCountry(alternativeStart.getCountry());
        }
        return start;
    }

    public void setStart(LinePoint start) {
        this.start = start;
    }

    /**
     * Same lazy construction as getStart, built from the last line point and typed
     * ROUTE_END_POINT, with the same country fallback.
     */
    public LinePoint getFinish() {
        if (finish == null) {
            finish = new LinePoint(getLastPoint(), LinePoint.PointType.ROUTE_END_POINT);
        }
        if (!finish.hasCountry()) {
            LinePoint alternativeFinish = getLastPoint();
            if (alternativeFinish != null && alternativeFinish.hasCountry())
                finish.setCountry(alternativeFinish.getCountry());
        }
        return finish;
    }

    public void setFinish(LinePoint finish) {
        this.finish = finish;
    }

    /**
     * Equal only if both lines have the same number of points and every pair matches exactly in
     * latitude and longitude, in the same order. A reversed copy therefore compares as different.
     */
    public static boolean comparePolylines(Polyline line1, Polyline line2) {
        int siz = line1.getLatLongs().size();
        if (siz != line2.getLatLongs().size())
            return false;
        List<LatLong> list1 = line1.getLatLongs();
        List<LatLong> list2 = line2.getLatLongs();
        for (int i = 0; i < siz; ++i) {
            if (list1.get(i).latitude != list2.get(i).latitude ||
                    list1.get(i).longitude != list2.get(i).longitude)
                return false;
        }
        return true;
    }

    /**
     * Returns the name with every occurrence of the marker string removed. isOwned tests for the
     * same marker.
     */
    public String getName_() {
        return (name.replace("/Di/Fe/Ren/Cia/", ""));
    }

    public boolean isOwned() {
        return (name.contains("/Di/Fe/Ren/Cia/"));
    }

    /**
     * Builds a track from KML text, using only the first LineString element and the first name
     * element found anywhere in the document. Returns null when the XML cannot be parsed or an
     * element is missing. For example, with no LineString, item(0) is null and n.getChildNodes()
     * throws a NullPointerException, which the last catch turns into null.
     */
    public static Track parse(String textKML) {

        Log.i("log", "String size: " + textKML.length());
        Track track = new Track();
        TrackLine trackLine = new TrackLine();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(textKML)));
            Element docElement = doc.getDocumentElement();
            NodeList Linestring = docElement.getElementsByTagName("LineString");
            NodeList multiGeometry = docElement.getElementsByTagName("MultiGeometry");
            NodeList Name = docElement.getElementsByTagName("name");


            Node n = Linestring.item(0);
            NodeList content = n.getChildNodes();
            int nodeListLineStringSize = Linestring.item(0).getChildNodes().getLength();
            int nodeListMultiGeometry = multiGeometry.getLength();

            Log.i("log"," nodeListLineStringSize " + nodeListLineStringSize);
            Log.i("log"," nodeListMultiGeometry " + nodeListMultiGeometry);

            if(Linestring.getLength() == 0) {
                return null;
            }
            track.setName(Name.item(0).getTextContent());

            // Walks the LineString's direct children and reads only coordinates nodes. KML tuples
            // are longitude,latitude[,altitude], so index 1 becomes the latitude and index 0 the
            // longitude: "8.1,49.2,0" gives a point at latitude 49.2, longitude 8.1.
            for (int i = 0; i < nodeListLineStringSize; i++) {
                Node node = content.item(i);
                Log.i("log", "nodos del primer for" + node.getNodeName());
                if (node.getNodeName().equalsIgnoreCase("coordinates")) {
                    String nodeString;

                    // Any MultiGeometry anywhere in the document switches to splitting by line.
                    // Only lines with exactly three fields become points, so blank lines and lines
                    // with other field counts are skipped.
                    if (nodeListMultiGeometry >0) {
                        Log.i("log", "vamos a esplir /n");
                        nodeString = node.getTextContent();
                        String[] str = nodeString.split("\n");
                        Log.i("log", "vamos a insertar los puntos");
                        for (String linePoint : str) {
                            String[] point = linePoint.split(",");
                            if (point.length == 3) {
                                LinePoint point2 = new LinePoint(Double.parseDouble(point[1]), Double.parseDouble(point[0]));
                                trackLine.getLinePointList().add(point2);
                            }
                            Log.i("log","terminamos los puntos");
                        }
                    } else {
                        Log.i("log","vamos a esplir esacio");


                        // Without MultiGeometry the text is trimmed and split on any run of
                        // whitespace. Every tuple is used, whether or not it carries an altitude.
                        nodeString = node.getTextContent();
                        String[] str = nodeString.trim().split("\\s+");
                        Log.i("log"," terminamos split");
                        Log.i("log","vamos a insertar los puntos");
                        for (String linePoint : str) {
                            String[] point = linePoint.split(",");
                            LinePoint point2 = new LinePoint(Double.parseDouble(point[1]), Double.parseDouble(point[0]));
                            trackLine.getLinePointList().add(point2);
                            Log.i("log","terminamos de insertar los puntos");
                        }
                    }
                }
            }
            // The parsed points replace the empty line made by the constructor. No start, finish
            // or icon points are typed here.
            track.setTrackLine(trackLine);
            return track;

        } catch (ParserConfigurationException e) {
            return null;
        } catch (SAXException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (NullPointerException npe) {
            return null;
        }
    }





    @Override
    public List<GPXWayPoint> getWayPoints() {
        return wayPoints;
    }

    public void setWayPoints(List<GPXWayPoint> wayPoints) {
        this.wayPoints = wayPoints;
    }

    public boolean hasPoints() {
        return (trackLine.getLinePointList().size() > 0);
    }


    /**
     * Appends the other track's point references to this line, then collapses repeated points at
     * both ends. Repeats where the two lines join are kept.
     */
    public void addFrom(Track another) {
        trackLine.getLinePointList().addAll(another.trackLine.getLinePointList());
        fixForAnimation(trackLine.getLinePointList());
    }

    /**
     * Scans only the points from index lastIconSize onward, so after the line grows each drawPath
     * costs only the new points. Start, day and end points are added to the icon list once each,
     * since contains guards against repeats, and their bitmaps are reloaded. Finishes by
     * recomputing text visibility.
     */
    public void updateIcons() {
        int siz = trackLine.getLinePointList().size();
        int i = lastIconSize;
        while (i < siz) {
            LinePoint lp = trackLine.getLinePointList().get(i);
            switch (lp.getPointType()) {
                case ROUTE_START_POINT:
                case ROUTE_DAY_POINT:
                case ROUTE_END_POINT:
                    if (!trackLine.getIconPointList().contains(lp)) {
                        trackLine.getIconPointList().add(lp);
                        lp.reloadBitmap();
                    }
            }
            ++i;
        }
        lastIconSize = siz;
        refreshIcons();
    }

    /**
     * Decides for each tap point whether its text is shown. The text is hidden when another point
     * in the icon or tap lists that is a day or end point lies within four drawable widths
     * horizontally and one drawable height vertically, as measured by pixelsXTo and pixelsYTo. The
     * set merges both lists so a point that is in both is checked once.
     */
    public void refreshIcons() {
        HashSet<LinePoint> s = new HashSet<>(
                trackLine.getIconPointList().size() +
                        trackLine.getTapPointList().size()
        );
        s.addAll(trackLine.getIconPointList());
        s.addAll(trackLine.getTapPointList());
        /*
         * Make it faster by only checking the points that need text
         */

        for (LinePoint l1 : trackLine.getTapPointList()) {
            /*
             * Check drawables
             */
            boolean hasOverlay = false;
            for (LinePoint l2 : s) {
                // Skips the point itself and every point that is neither a day nor an end point,
                // so start points and ordinary tap points never hide text.
                if (l1 == l2 ||
                        (
                                !(l2.getPointType() == LinePoint.PointType.ROUTE_DAY_POINT ||
                                        l2.getPointType() == LinePoint.PointType.ROUTE_END_POINT)
                        ))
                    continue;
                double x = l1.pixelsXTo(l2);
                double y = l1.pixelsYTo(l2);
                // For example, with a drawable 10 px wide and 12 px high, a day point 30 px away
                // horizontally and 5 px vertically hides the text, since 30 < 40 and 5 < 12.
                if (x < 4 * l1.drawableWidth() && y < l1.drawableHeight()) {
                    hasOverlay = true;
                    break;
                }
            }
            if (hasOverlay) {
                l1.disableText();
            } else {
                l1.enableText();
            }
        }
    }

    /**
     * Rebuilds the shared path from the line and draws it with the given paint. With fewer than
     * two points the path is not rebuilt, so whatever it already holds is drawn. The icon lists
     * are synced when the point count has changed, and label overlap is recomputed when the map
     * zoom has changed.
     */
    public void drawPath(Canvas canvas, Point origin, Paint pl) {
        LinkedList<LinePoint> list2 = trackLine.getLinePointList();
        int listSize = list2.size();

        if (listSize > 1) {
            // reset the path
            pathFactory.clear();

			/*
             * Create the "fade-in"
			 */
            if (list2.get(0).samePointOf(list2.get(1))) {
                Log.d("Anim", "Bad Start");
            }
            // Pixel length of the first segment. When the first two points coincide it is 0 and
            // the factor stays 0, so the line starts at its first point.
            double siz = list2.get(0).pixelsTo(list2.get(1));
            double relativeDisplacement = 0;
            if (siz > 0) {
                relativeDisplacement = DISPLACEMENT_ANIM / siz;
            }
            // The move-to point is built from the first two points with factor ratio *
            // relativeDisplacement, which lies between -20/siz and 0. With a 100 px first segment
            // and ratio -0.5, the factor is -0.1. ratio is read under the same lock the timer uses
            // to update it.
            synchronized (ratioLock) {
                LinePoint moveTo = new LinePoint(list2.get(0), list2.get(1), ratio * relativeDisplacement);
                moveTo.moveDraw(pathFactory, origin);
            }

            // Every point, including the first, is then appended through lineDraw after the
            // move-to point.
            for (int i = 0; i < listSize; ++i) {
                list2.get(i).lineDraw(pathFactory, origin);
            }
        }

        // update icons behind the canvas
        if (listSize != lastIconSize) {
            /* TODO Create a queue to update the icons */
            updateIcons();
        }
        // draw the entire path
        canvas.drawPath(pathFactory, pl);

        // unlikely
        if (zoomLevel != MapActivity.thisActivity.mLastZoomLevel) {
            zoomLevel = MapActivity.thisActivity.mLastZoomLevel;
            refreshIcons();
        }
    }


    /**
     * Shared by all tracks and created by the first constructor call.
     */
    private static Paint wayPointPaint = null;

    /**
     * Draws tap points first, then waypoints, then route icons, so icons are painted on top of the
     * others.
     */
    public void drawPoints(Canvas canvas, Point origin) {
        LinkedList<LinePoint> tappableList = trackLine.getTapPointList();
        for (int i = 0; i < tappableList.size(); ++i) {
            tappableList.get(i).draw(canvas, origin);
        }

        for (int i = 0; i < wayPoints.size(); ++i) {
            wayPoints.get(i).draw(canvas, origin);
        }

        LinkedList<LinePoint> draws = trackLine.getIconPointList();

        for (int i = 0; i < draws.size(); ++i) {
            draws.get(i).draw(canvas, origin);
        }
    }

    /**
     * Resolves a tap in two passes over squared pixel distances. The first pass checks tap
     * objects, each hit only inside its own drawableRadius2. The second checks route icons other
     * than the first line point, and because both passes share minimumDistance, an icon must also
     * be closer than the best tap object hit. An icon hit wins and goes to the activity with the
     * long-press flag and distance. Otherwise the matched object's feature is loaded by id.
     * Returns true whenever either pass matched, even if the feature could not be loaded.
     */
    public boolean onTap(LinePoint tap, boolean isLongPress, double distanceAlongRoute) {
        double clickRadius2; //radius for normal

        HashMap<LinePoint, String> waterObjectMap = trackLine.getTapObjectMap();
        Set<LinePoint> set = waterObjectMap.keySet();
        double minimumDistance = Double.MAX_VALUE;
        LinePoint matchingPoint = null;

        /*
         * Try to match the user click with one of the water objects
         * Here we might get into trouble when the user clicks in
         * two objects at a time. TODO - Test this "feature"
         */
        for (LinePoint p : set) {

            clickRadius2 = tap.pixels2To(p);    // squared pixel distance between the tap and the point
            boolean isInside;
            if (clickRadius2 < p.drawableRadius2()) {
				isInside = true;
            } else {
                isInside = false;
            }
            if (isInside && clickRadius2 < minimumDistance) {
                minimumDistance = clickRadius2;
                matchingPoint = p;
            }
        }


        /**
         * Check the route points to see if they are tappable
         * or if not, draw a new information window
         */
        LinePoint concretePoint = null;
        for (LinePoint p : trackLine.getIconPointList()) {
            if (p == trackLine.getFirstLinePoint()) {
                continue;
            }
            double tappedRadius2 = tap.pixels2To(p);
            // For example, a tap object hit at 9 px² and an icon at 4 px² selects the icon. An
            // icon at 16 px² is ignored, and the tap object is used.
            if (tappedRadius2 < p.drawableRadius2() && tappedRadius2 < minimumDistance) {
                minimumDistance = tappedRadius2;
                concretePoint = p;
            }
        }
        if(concretePoint != null) {
            MapActivity.thisActivity.triggerIconPressed(concretePoint, trackLine, isLongPress, distanceAlongRoute);
            return true;
        }

        if (matchingPoint != null) {
            // The map value is the feature node id passed to the local data source.
            String matchingWaterObjectId = waterObjectMap.get(matchingPoint);
            Feature waterObject = VTMLocalDataSource.getInstance().loadFeatureByNode(matchingWaterObjectId);
            if (waterObject == null) {
                Log.e("AutoRoute", "the waterObject was not loaded. this is weird. id: " + waterObjectMap.get(matchingPoint));
            } else {
                // TODO reduce coupling
                MapActivity.thisActivity.triggerTapIconPressed(waterObject);
            }
            return true;
        }
        return false;
    }

    /**
     * Converts only the first GPX track, one line point per track point, joining all segments in
     * order. The first point of segment 0 is a start point and the last point of the final segment
     * an end point; the last point of every other segment is a numbered day point. All of these go
     * into the icon list. Each day or end point stores the kilometres covered since the previous
     * such point, including any gap between segments, so segments of 3 km and 5 km give 3 and 5.
     */
    public static Track fromGPX(GPXDocument gpxdoc) {
        Track track = new Track();
        TrackLine line = new TrackLine();
        track.setTrackLine(line);
        LinkedList<LinePoint> list = line.getLinePointList();
        LinkedList<LinePoint> draws = line.getIconPointList();

        GPXTrack gtrack = gpxdoc.getTracks().get(0);

        track.setName(gtrack.getName());


        ArrayList<GPXSegment> segments = gtrack.getSegments();
        double distance = 0;
        LinePoint current;
        GPXTrackPoint point = segments.get(0).getTrackPoints().get(0);

        // Seeded with the first track point, so the first distance added is 0.
        LinePoint last = new LinePoint(
                point.getLatitude(),
                point.getLongitude()
        );
        int siz = segments.size();
        int fin = siz - 1;
        double routePointCounter = 0;
        for (int k = 0; k < siz; ++k) {
            GPXSegment segment = segments.get(k);
            ArrayList<GPXTrackPoint> points = segment.getTrackPoints();
            // Index of the segment's last point, so points 1 to j-1 are the middle points. A
            // one-point segment adds its single track point twice, once as first and once as last.
            int j = points.size() - 1;

            point = points.get(0);
            if (k == 0) {
                /*
                 * First Point
                 */
                current = new LinePoint(
                        point.getLatitude(),
                        point.getLongitude(),
                        LinePoint.PointType.ROUTE_START_POINT
                );
                draws.add(current);
            } else {
                /*
                 * Normal Point
                 */
                current = new LinePoint(
                        point.getLatitude(),
                        point.getLongitude()
                );
            }
            distance += MathUtils.distanceInKilometers(last, current);
            list.add(current);
            last = current;
            for (int i = 1; i < j; ++i) {
                point = points.get(i);
                current = new LinePoint(
                        point.getLatitude(),
                        point.getLongitude()
                );
                distance += MathUtils.distanceInKilometers(last, current);
                list.add(current);
                last = current;
            }
            point = points.get(j);
            if (k == fin) {
                /*
                 * Last Point
                 */
                current = new LinePoint(
                        point.getLatitude(),
                        point.getLongitude(),
                        LinePoint.PointType.ROUTE_END_POINT
                );
            } else {
                /*
                 * Day Point
                 */
                current = new LinePoint(
                        point.getLatitude(),
                        point.getLongitude(),
                        LinePoint.PointType.ROUTE_DAY_POINT
                );
                // Day numbers come from the line's counter, so they run 1, 2, ... in segment
                // order.
                current.setNumber(line.getNextDayPointNumber());
            }
            list.add(current);
            draws.add(current); // remember that the draws are important!
            distance += MathUtils.distanceInKilometers(last, current);
            // routePointCounter holds the running total at the previous day point, so the
            // difference is the length of this leg.
            current.setDistance(distance - routePointCounter);
            routePointCounter = distance;

            last = current;
        }
        // The document's waypoints are stored and then filtered by type.
        track.setWayPoints(gpxdoc.getWayPoints());

        /*
         * Remove meaningless points
         */
        track.removeNonAutoRouteGPX();

        return track;
    }


    @Override
    public void loadPoints() {
        // Loads the line from local storage by id, but only while the line is empty, so repeated
        // calls load once. Any failure, including a dereference of a null result, is logged and
        // leaves the line empty.
        if (trackLine.getLinePointList().isEmpty()) {
            VTMLocalDataSource vdb = VTMLocalDataSource.getInstance();
            try {

                   Track dbTrack = vdb.loadTrack(this.id);

                setTrackLine(dbTrack.getTrackLine());
            } catch (Throwable e) {
                log.error(e, "Unable to load route points from local storage");
                e.printStackTrace();
            }
        }
    }

    @Override
    public LinkedList<? extends MapPoint> getTrackPoints() {
        return trackLine.getLinePointList();
    }

    /**
     * Removes waypoints whose type is listed in GPXWayPoint.IGNORED_TYPES. Waypoints with a null
     * or empty type are always kept. Removal goes through the iterator so the walk over the list
     * is not disturbed.
     */
    @Override
    public void removeNonAutoRouteGPX() {
        Iterator<GPXWayPoint> i = wayPoints.iterator();
        while (i.hasNext()) {
            String type = i.next().getType();
            if (type != null && type.length() > 0) {

                if (GPXWayPoint.IGNORED_TYPES.contains(type))
                    i.remove();
            }
        }
    }

    @Override
    public void save() {
        VTMLocalDataSource.getInstance().storeTrack(this);
    }

    /**
     * Animator Thread
     */

    private static double ratio = 0;
    private static Timer timer = null;
    /**
     * Guards ratio and timer creation. The redraw request below is also made while holding it.
     */
    private static final Object ratioLock = new Object();
    /**
     * Runs on the timer thread once a second. It advances ratio by DISPLACEMENT_STEP, wraps it
     * back below 0, and asks the map to redraw its layers unless the activity is missing,
     * finishing or has no map. This moves the crawl at every line start by one step per tick.
     */
    private static TimerTask animatorThread = new TimerTask() {
        @Override
        public void run()  {
            synchronized (ratioLock) {
                ratio += DISPLACEMENT_STEP;
                if (ratio >= 0) {
                    ratio -= 1;
                }
                if (MapActivity.thisActivity != null) {
                    CustomMapView m = MapActivity.thisActivity.getMap();
                    if (!MapActivity.thisActivity.isFinishing() && m != null) {
                        MapActivity.thisActivity.getMap().getLayerManager().redrawLayers();
                    }
                }
            }
        }
    }; //<-- TimerTask definition ends, followed by the semicolon


    /**
     * Cuts the line back to cutPoint through TrackLine.undo, which also discards the icon list.
     * Resetting lastIconSize makes the next drawPath rescan every point and rebuild the icons, and
     * clearing the path drops the old outline.
     */
    public void undo(LinePoint cutPoint) {
        trackLine.undo(cutPoint);
        /* Force the update */
        lastIconSize = 0;
        pathFactory.clear();
    }

    /**
     * Swaps the cached start and finish objects and reverses the waypoints and the line. The
     * line's own reverse retypes the end points and shifts the leg distances.
     */
    public void reverse() {
        LinePoint temp = start;
        start = finish;
        finish = temp;
        Collections.reverse(wayPoints);
        trackLine.reverse();
        reversed = !reversed;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Both throw NoSuchElementException on an empty line, and getStart, getFinish and showTrack
     * inherit that.
     */
    public LinePoint getFirstPoint() {
        return trackLine.getLinePointList().getFirst();
    }
    public LinePoint getLastPoint() {
        return trackLine.getLinePointList().getLast();
    }


}
