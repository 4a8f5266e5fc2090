/*
 * Builds MarkerItems for route points, GPX waypoints, distance labels and country flags, each
 * carrying its source object and its position. Symbols are sized by the user's route scale, which
 * the constructor reads once from Settings. The start, end and info symbols are built once and
 * shared, while numbered day symbols are created on first use and then reused for each day number.
 */
package de.calvania.specialpro.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.routes.DayPoint;
import de.calvania.specialpro.models.routes.DistanceLabeledPoint;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;

import java.util.HashMap;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public final class RouteSymbolHandler {

    /**
     * Format string resource applied to a point's distance in distance labels.
     */
    private final String autoRouteLabelFormat;
    private final HashMap<Integer, MarkerSymbol> blackSymbols;
    private final HashMap<String, MarkerSymbol> flagSymbols;
    private final MarkerSymbol startPointSymbol;
    private final MarkerSymbol endPointSymbol;
    private final MarkerSymbol infoPointSymbol;
    private final Bitmap dayPointBitmap;
    /**
     * Route scale from Settings, fixed for the lifetime of this handler; symbol and text sizes are
     * multiplied by it.
     */
    private final float scale;

    public RouteSymbolHandler(Context context) {
        blackSymbols = new HashMap<Integer, MarkerSymbol>();
        flagSymbols = new HashMap<String, MarkerSymbol>();
        autoRouteLabelFormat = context.getString(R.string.formatted_distance);
        scale = Settings.getInstance().getRouteUserScale();

        startPointSymbol = GraphicTools.createSymbol(context, R.drawable.autoroute_green_point, scale);
        endPointSymbol = GraphicTools.createSymbol(context, R.drawable.autoroute_red_point, scale);
        infoPointSymbol = GraphicTools.createSymbol(context, R.drawable.autoroute_tap_point_1, scale);

        // Kept as a bitmap rather than a symbol because each day number is drawn onto it later.
        dayPointBitmap = GraphicTools.nativeBitmap(context, R.drawable.autoroute_black_point, scale);
    }


    public MarkerItem getMarker(VTMLinePoint vtmLinePoint) {
        MarkerItem markerItem = new MarkerItem(vtmLinePoint, "", "", vtmLinePoint);
        switch (vtmLinePoint.getPointType()) {
            case ROUTE_DAY_POINT:
                int day = ((DayPoint) vtmLinePoint).getNumber();
                // Cached by day number. For example, day 3 at scale 1.5 gets the black point
                // bitmap with "3" in white at text size 72, built once and shared by later day-3
                // points.
                if (!blackSymbols.containsKey(day))
                    blackSymbols.put(day, GraphicTools.createSymbol(dayPointBitmap, String.valueOf(day), Color.WHITE, 48 * scale));
                markerItem.setMarker(blackSymbols.get(day));
                break;
            case ROUTE_START_POINT:
                markerItem.setMarker(startPointSymbol);
                break;
            case ROUTE_END_POINT:
                markerItem.setMarker(endPointSymbol);
                break;
            case ROUTE_INFO_POINT:
            case ROUTE_COMPAT_INFO_POINT:
                markerItem.setMarker(infoPointSymbol);
                break;
            // Any other point type leaves the item's marker unset.
            default:
                break;
        }
        return markerItem;
    }

    public MarkerItem getMarker(GPXWayPoint gpxWayPoint) {
        MarkerItem markerItem = new MarkerItem(gpxWayPoint, "", gpxWayPoint.getName(), gpxWayPoint);
        // Builds a new symbol on every call from the waypoint's own icon, at 60% of the route
        // scale.
        markerItem.setMarker(GraphicTools.createSymbol(Application.getInstance(), gpxWayPoint.getIconResource(), scale * 0.6));
        return markerItem;
    }

    public MarkerItem getLabel(MarkerSymbol sym, GPXWayPoint gpxWayPoint) {
        MarkerItem markerItem = new MarkerItem(gpxWayPoint, "", "", gpxWayPoint);
        // Draws the waypoint's name in black, at a text size of 32 times the scale, together with
        // the bitmap of the given symbol.
        markerItem.setMarker(GraphicTools.createSymbolLabel(GraphicTools.unwrap(sym.getBitmap()), gpxWayPoint.getName(), Color.BLACK, 32 * scale));
        return markerItem;
    }

    public MarkerItem getLabel(DistanceLabeledPoint distanceLabeledPoint) {
        MarkerItem markerItem = new MarkerItem(distanceLabeledPoint, "", "", (GeoPoint) distanceLabeledPoint);
        // Text size is 32 times the scale, for example 48 at scale 1.5.
        markerItem.setMarker(GraphicTools.createSymbolLabel(String.format(autoRouteLabelFormat, distanceLabeledPoint.getDistance()), Color.BLACK, 32 * scale));
        return markerItem;
    }

    public MarkerItem getFlag(VTMLinePoint vtmLinePoint) {
        MarkerItem markerItem = new MarkerItem(vtmLinePoint, "", "", vtmLinePoint);
        String code = vtmLinePoint.getCountry().getCountryCode();
        // Looks up a flag symbol by country code. On a miss, the symbol is built from the
        // country's flag resource with its hotspot at the lower left corner.
        MarkerSymbol symbol = flagSymbols.get(code);
        if (symbol == null) {
            int id = vtmLinePoint.getCountry().getAutorouteFlagResource();
            symbol = GraphicTools.createSymbol(Application.getInstance(), id, scale, MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
        }
        markerItem.setMarker(symbol);
        return markerItem;
    }

}
