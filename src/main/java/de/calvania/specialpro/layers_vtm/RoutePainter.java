/*
 * Draws route tracks on the map through one shared painter bound to a MapInterface; the static
 * methods forward to that instance when it exists and otherwise do nothing. paint() wraps each
 * track in a Route that owns a path layer, a style handler, and four icon sets placed on mark
 * layer slots 11, 12 and 9. A track under construction also gets a circle on the overlay layer.
 * Color, width and arrow settings are shared by all Routes; changing them rebuilds each handler's
 * styles and repaints every route by removing, refreshing and re-adding its layers and icons.
 */
package de.calvania.specialpro.layers_vtm;

import android.content.Context;
import android.text.TextUtils;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.handlers.MarkLayerHandler;
import de.calvania.specialpro.handlers.RouteSymbolHandler;
import de.calvania.specialpro.models.routes.DistanceLabeledPoint;
import de.calvania.specialpro.models.routes.InfoLinePoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.preferences.Settings;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.annotation.Nullable;

import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

public class RoutePainter {

    private static RoutePainter instance = null;

    //RoutePainter-Drawing-API
    public static RoutePainter from(MapInterface mapInterface) {

        // A different MapInterface, compared by reference, clears the old painter's routes from
        // its map and starts empty; its tracks are not carried over.
        if (instance == null) {
            instance = new RoutePainter(mapInterface);
        }
        else if (instance.mapInterface != mapInterface) {
            unload();
            instance = new RoutePainter(mapInterface);
        }

        return instance;
    }

    public static void unload() {

        if (instance != null) {
            instance.clearAll();
            instance = null;
        }
    }

    ///Identifies a track and returns it, if it was cached internal
    @Nullable
    public static VTMTrack getTrack(MarkerInterface item) {

        if (instance == null)
            return null;

        // Only mark and info icons are matched, so a POI or flag icon yields null.
        return instance.getTrackOf(item);
    }

    public static void reinitialize() {

        if (instance != null) {

            LinkedList<VTMTrack> tracks = new LinkedList<>();

            final MapInterface mapInterface = instance.mapInterface;

            // Copied before unload, because unload empties drawnRoutes.
            tracks.addAll(instance.drawnRoutes.keySet());

            unload();

            // The new instance rereads Settings and the arrow texture, so the repainted tracks
            // pick up current preferences.
            instance = new RoutePainter(mapInterface);

            for (VTMTrack oldTrack : tracks) {
                instance.paint(oldTrack);
            }
        }
    }

    public static void update() {

        if (instance != null) {
            // Radius first, so the repaint below passes the new size to tracks under construction.
            instance.updateGreatCircle();
            instance.updateLayers();
        }
    }

    public static void changeStyle(int color, int width, boolean usePattern) {

        if (instance != null) {

            // Only stores the values; drawn routes keep their styles until a later restyle such as
            // changeWidth or updateZoom.
            instance.setRouteStyle(color, width, usePattern);
        }
    }

    public static void changeWidth(int lineWidth) {

        if (instance != null) {

            instance.lineWidth = lineWidth;
            // Rebuilds every route's styles before the repaint applies them.
            instance.updateStyle();
            instance.updateLayers();
        }
    }

    public static void updateZoom(double zoom) {

        if (instance != null) {

            // Acts only when the value differs from the last one, so a first call with 0 does
            // nothing.
            instance.updateZoomLevel(zoom);
        }
    }

    public static void setLabelsEnabled(boolean enabled) {

        if (instance != null) {

            instance.setDistanceLabelsEnabled(enabled);
        }
    }

    /////Actual implementation

    private int color;
    private float lineWidth;
    private boolean useArrows;
    private boolean distanceLabelsEnabled;

    /**
     * One Route per painted track; key order is unspecified, so repaint order is too.
     */
    private final HashMap<VTMTrack, Route> drawnRoutes = new HashMap<>();
    /**
     * Circle radius: the product of the chosen speed entry and the daily drive time entry.
     */
    private int greatCircleSize = 0;
    private final MapInterface mapInterface;
    private final RouteSymbolHandler symbolHandler;
    private final TextureItem routeTexture;
    private Style greatCircleStyle;
    /**
     * Settings arrays whose string entries are parsed as integers by index.
     */
    private final String[] speedValues, navTimeValues;
    /**
     * Last value passed to updateZoom; starts at 0.
     */
    private double zoomScale = 0;

    private RoutePainter(MapInterface mapInterface) {
        this.mapInterface = mapInterface;
        this.symbolHandler = new RouteSymbolHandler(mapInterface.getContext());

        Context context = mapInterface.getContext();
        speedValues = context.getResources().getStringArray(R.array.standard_speed_values);
        navTimeValues = context.getResources().getStringArray(R.array.max_drive_time_daily_values);

        // The arrow texture is mipmapped so it stays readable when scaled down.
        // This VTM's getBitmapAsset throws IOException; a missing asset still fails construction.
        try {
            routeTexture = new TextureItem(CanvasAdapter.getBitmapAsset("", "patterns/arrow0.png"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        routeTexture.mipmap = true;

        Settings settings = Settings.getInstance();
        distanceLabelsEnabled = settings.getAutoRouteKMLabelEnabled();

        // Width is read from a string array at the saved index and parsed as an integer; an
        // out-of-range index or a non-numeric entry throws here.
        setRouteStyle(settings.getARGBAutoRouteColor(),
                Integer.parseInt(mapInterface.getContext().getResources()
                        .getStringArray(R.array.autoroute_line_width_values)[settings.getAutoRouteLineWidthIndex()]),
                settings.getAutoRouteUseArrowsEnabled());

        // One circle style shared by the circles of all routes.
        greatCircleStyle = Style.builder()
                .fillColor(0x7700FF00)
                .strokeColor(0xFF00FF00)
                .strokeWidth(8)
                .stipple(8)
                .stippleColor(0x00FFFFFF)
                .stippleWidth(1)
                .build();

        // Computes the radius so the first paint already has it.
        updateGreatCircle();
    }

    /**
     * Holds the two styles a path can take: styleRoute with a fixed color, and styleAutoRoute with
     * the configured color for tracks under construction.
     */
    public abstract static class StyleHandler<S> {

        protected S styleAutoRoute, styleRoute;

        public S defaultStyle(){

            return styleRoute;
        }

        /**
         * Private, so only the two inner subclasses exist. The constructor already calls the
         * abstract builder, which reads painter fields such as useArrows and the texture.
         */
        private StyleHandler(float lineWidth, int color){

            update(lineWidth, color);
        }

        protected final void update(float lineWidth, int color){

            // Stipple spacing follows width: width 6 gives stipple 24, and the cast truncates, so
            // 2.6 gives 10.
            float width = 1 * lineWidth;
            int stipple = (int) (4 * width);

            styleRoute = buildRouteStyle(width, stipple, 0xAAFF0000);
            styleAutoRoute = buildRouteStyle(width, stipple, color);
        }

        protected abstract S buildRouteStyle(float lineWidth, int stipple, int color);
    }

    public class VectorStyleHandler extends StyleHandler<Style> {

        /**
         * Copies the painter's current width and color at creation; later changes reach it only
         * through update().
         */
        private VectorStyleHandler(){

            super(lineWidth, color);
        }

        @Override
        protected Style buildRouteStyle(float lineWidth, int stipple, int color) {

            // Arrows use the stippled route texture with the painter's color as stipple color,
            // while the parameter colors the stroke; otherwise the result is a plain solid line.
            if (useArrows) {

                return Style.builder()
                        .stipple(stipple)
                        .stippleWidth(1)
                        .stippleColor(RoutePainter.this.color)
                        .strokeWidth(lineWidth)
                        .texture(routeTexture)
                        .fixed(true)
                        .randomOffset(false)
                        .strokeColor(color)
                        .build();
            }
            else {

                return Style.builder()
                        .strokeWidth(lineWidth)
                        .strokeColor(color)
                        .build();
            }
        }
    }

    public class BitmapStyleHandler extends StyleHandler<LineStyle> {

        private BitmapStyleHandler(){

            super(lineWidth, color);
        }

        @Override
        protected LineStyle buildRouteStyle(float lineWidth, int stipple, int color) {

            // Same choice as the vector handler, but builds LineStyle for the bitmap path layer.
            if (useArrows) {

                return LineStyle.builder()
                        .stipple(stipple)
                        .stippleWidth(1)
                        .stippleColor(RoutePainter.this.color)
                        .strokeWidth(lineWidth)
                        .texture(routeTexture)
                        .fixed(true)
                        .randomOffset(false)
                        .strokeColor(color)
                        .build();
            }
            else {

                return LineStyle.builder()
                        .strokeWidth(lineWidth)
                        .strokeColor(color)
                        .build();
            }
        }
    }

    private void updateStyle() {

        // Re-stores the current values, then pushes width and color into each route's handler.
        // Path layers change only on the next Route.update, for example through a repaint.
        setRouteStyle(color, lineWidth, useArrows);

        synchronized (this) {

            for (Route route : drawnRoutes.values()) {

                route.styleHandler.update(lineWidth, color);
            }
        }
    }

    private void setRouteStyle(int color, float width, boolean usePattern) {

        this.color = color;
        this.lineWidth = width;
        this.useArrows = usePattern;
    }

    public void setDistanceLabelsEnabled(boolean enabled)
    {
        this.distanceLabelsEnabled = enabled;
    }

    public void refresh() {

        for (Route route :
                drawnRoutes.values()) {

            route.repaint();
        }
    }

    /**
     * One painted track: T is the path wrapper, L the VTM layer it wraps and S the style type, so
     * the wrapper and handler agree on style type.
     */
    private class Route<T extends ImprovedPathLayer<T, L, S>, L extends Layer, S> {

        //needed for repainting
        private final VTMTrack track;
        //icons
        private final HashSet<MarkerInterface> poiIcons, markIcons, flagIcons, infoIcons;

        /**
         * Kept across repaints, even when the path layer is rebuilt for a new map.
         */
        private final StyleHandler<S> styleHandler;
        /**
         * Map-bound references, replaced by repaint when the MapInterface hands out a different
         * map.
         */
        private Map map;
        private MarkLayerHandler markLayerHandler;
        private T pathLayer;
        private VectorLayer greatCircleLayer;

        public Route(VTMTrack track, MapInterface mapInterface, T pathLayer, StyleHandler<S> styleHandler) {

            this.track = track;

            //map references
            {
                this.map = mapInterface.getMap();
                markLayerHandler = mapInterface.getMarkLayerHandler();
                this.pathLayer = pathLayer;
                this.greatCircleLayer = mapInterface.getOverlayLayer();
                this.styleHandler = styleHandler;
            }

            //init icon sets
            {
                this.poiIcons = new LinkedHashSet<>();
                this.markIcons = new LinkedHashSet<>();
                this.flagIcons = new LinkedHashSet<>();
                this.infoIcons = new LinkedHashSet<>();
            }
        }

        private void updateStyle() {

            // Tracks under construction get the configured auto-route color; other tracks get the
            // fixed route style.
            if (track.isUnderConstruction()) {
                pathLayer.setStyle(styleHandler.styleAutoRoute);
            } else {
                pathLayer.setStyle(styleHandler.styleRoute);
            }
        }

        private void updatePoints() {

            // Reads the points under the track's lock, so the read does not interleave with other
            // code holding that lock.
            synchronized (track.lock) {

                pathLayer.setPoints(track.getTrackPoints());
            }
        }

        /**
         * Rebuilds all four sets from scratch. The old icons must already be off the map, because
         * removeFromMap uses the sets' contents.
         */
        private void updateIcons() {

            synchronized (track.lock) {

                poiIcons.clear();
                markIcons.clear();
                flagIcons.clear();
                infoIcons.clear();

                for (VTMLinePoint point :
                        track.getTrackPoints()) {

                    // Plain route points get no icon. Every other point gets a marker, plus a flag
                    // if it has one, and a distance label when labels are on and its distance is
                    // positive.
                    if (point.getPointType() == VTMLinePoint.PointType.ROUTE_SIMPLE_POINT)
                        continue;

                    markIcons.add(symbolHandler.getMarker(point));

                    if (point.hasCountryFlag()){
                        flagIcons.add(symbolHandler.getFlag(point));
                    }

                    if (distanceLabelsEnabled && point instanceof DistanceLabeledPoint && ((DistanceLabeledPoint) point).getDistance() > 0) {

                        markIcons.add(symbolHandler.getLabel((DistanceLabeledPoint) point));
                    }
                }

                for (GPXWayPoint gpxPoint :
                        track.getWayPoints()) {

                    MarkerItem iconPoint = symbolHandler.getMarker(gpxPoint);

                    poiIcons.add(iconPoint);

                    // A waypoint with a name also gets a label built from its marker.
                    if (!TextUtils.isEmpty(gpxPoint.getName())) {

                        poiIcons.add(symbolHandler.getLabel(iconPoint.getMarker(), gpxPoint));
                    }
                }

                for (InfoLinePoint infoPoint :
                        track.getInfoPoints()) {

                    MarkerItem iconPoint = symbolHandler.getMarker(infoPoint);

                    // Info points without a reference are skipped. Distance is in km: 0.005 shows
                    // nothing, 0.1 shows only the icon, and 0.5 shows the icon plus a label when
                    // labels are enabled.
                    if (infoPoint.getReference() != null) {
                        double distance = infoPoint.kilometersTo(infoPoint.getReference());
                        if (distance >= 0.01) {
                            infoIcons.add(iconPoint);

                            if (distance > 0.2 && distanceLabelsEnabled) {

                                infoIcons.add(symbolHandler.getLabel(infoPoint));
                            }
                        }
                    }
                }

                if(track.isUnderConstruction())
                {
                    // Builds the circle with the painter's current radius; only addToMap puts it
                    // on the overlay.
                    pathLayer.updateGreatCircle(greatCircleSize, greatCircleStyle);
                }
            }
        }

        /**
         * Refreshes the path layer and rebuilds the icon sets without touching the map; addToMap
         * shows the result.
         */
        public void update() {

            updateStyle();
            updatePoints();
            updateIcons();
        }

        public void removeFromMap() {

            // Undoes addToMap on the same slots; the circle is removed whenever one exists,
            // whatever the track's state.
            map.layers().remove(pathLayer.getPathLayer());

            CircleDrawable circle = pathLayer.getGreatCircle();
            if(circle != null)
            {
                greatCircleLayer.remove(circle);
                greatCircleLayer.update();
            }

            markLayerHandler.use(11).removeItems(poiIcons);
            markLayerHandler.use(11).removeItems(markIcons);
            markLayerHandler.use(12).removeItems(flagIcons);
            markLayerHandler.use(9).removeItems(infoIcons);
            map.updateMap(true);
        }

        public void addToMap() {

            // Inserted at index 5 of the map's layer list.
            map.layers().add(pathLayer.getPathLayer(), 5);

            if(track.isUnderConstruction()) {

                CircleDrawable circle = pathLayer.getGreatCircle();
                if (circle != null) {

                    greatCircleLayer.add(circle);
                    greatCircleLayer.update();
                }
            }

            // Slot 11 holds POI and mark icons, 12 holds flags and 9 holds info icons;
            // removeFromMap must use the same slots.
            markLayerHandler.use(11).addItems(poiIcons);
            markLayerHandler.use(11).addItems(markIcons);
            markLayerHandler.use(12).addItems(flagIcons);
            markLayerHandler.use(9).addItems(infoIcons);
            map.updateMap(true);
        }

        /**
         * Incremental append: only the new point's marker is added, and flags and distance labels
         * appear only after the next update.
         */
        public void addPoint(GeoPoint point) {

            pathLayer.addPoint(point);

            if (point instanceof VTMLinePoint) {

                VTMLinePoint vtmPoint = (VTMLinePoint) point;

                if(vtmPoint.getPointType() !=  VTMLinePoint.PointType.ROUTE_SIMPLE_POINT) {

                    MarkerItem marker = symbolHandler.getMarker(vtmPoint);
                    markIcons.add(marker);
                    markLayerHandler.use(11).addItem(marker);
                }
            }

            map.updateMap(true);
        }

        public boolean contains(MarkerInterface item){

            // POI and flag icons are not searched, so they do not resolve to a track.
            return markIcons.contains(item) || infoIcons.contains(item);
        }

        public VTMTrack getTrack(){

            return track;
        }

        public void repaint() {

            // Must run before update, because removal relies on the icon sets that update
            // rebuilds.
            removeFromMap();

            //update references
            {
                // A new map needs a fresh path layer from newLayer; the style handler carries
                // over.
                if(mapInterface.getMap() != map) {

                    map = mapInterface.getMap();
                    markLayerHandler = mapInterface.getMarkLayerHandler();
                    pathLayer = pathLayer.newLayer(mapInterface);
                    greatCircleLayer = mapInterface.getOverlayLayer();
                }
            }

            update();
            addToMap();
        }
    }

    private void clearAll(){

        synchronized (this) {

            for (Route route :
                    drawnRoutes.values()) {

                route.removeFromMap();
            }

            drawnRoutes.clear();
        }
    }

    private void updateGreatCircle() {

        //radius from average speed and maximum daily drive time
        greatCircleSize = Integer.valueOf(speedValues[Settings.getInstance().getAutoRouteAvgSpeedIndex()]) *
                Integer.valueOf(navTimeValues[Settings.getInstance().getAutoRouteAvgTimeIndex()]);
    }

    public void paint(VTMTrack track) {

        synchronized (this) {

            // An already painted track is only repainted and keeps its layer type, even if
            // useArrows has changed.
            Route existingRoute = drawnRoutes.get(track);
            if (existingRoute != null) {

                existingRoute.repaint();
                return;
            }

            Route<?,?,?> newRoute;
            // Arrows need the textured bitmap line; otherwise a vector line is used.
            if(useArrows) {

                newRoute = new Route<>(track, mapInterface, new BitmapPathLayer(mapInterface), new BitmapStyleHandler());
            }
            else {

                newRoute = new Route<>(track, mapInterface, new VectorPathLayer(mapInterface), new VectorStyleHandler());
            }

            // Update comes before addToMap, so the first display already has points, styles and
            // icons.
            newRoute.update();
            newRoute.addToMap();

            drawnRoutes.put(track, newRoute);
        }
    }

    public void addPoint(VTMTrack track, GeoPoint point) {

        // Not synchronized. The track must already be painted; otherwise get returns null and the
        // call throws.
        Route route = drawnRoutes.get(track);
        route.addPoint(point);
    }

    public void clear(VTMTrack track) {

        synchronized (this) {

            // Unknown tracks are ignored.
            if(drawnRoutes.containsKey(track)) {
                Route route = drawnRoutes.remove(track);
                route.removeFromMap();
            }
        }
    }

    private void updateLayers() {

        synchronized (this) {

            for (Route routeObj :
                    drawnRoutes.values()) {

                routeObj.repaint();
            }
        }
    }

    private void updateZoomLevel(double zoomScale) {

        if (this.zoomScale != zoomScale) {

            this.zoomScale = zoomScale;
            updateStyle();
            updateLayers();
        }
    }

    private VTMTrack getTrackOf(MarkerInterface item)
    {
        synchronized (this) {

            // Returns the track of the first matching route in map iteration order.
            for (Route route : drawnRoutes.values()) {
                if(route.contains(item)){

                    return route.getTrack();
                }
            }
        }

        return null;
    }
}
