/*
 * Loads every row of the local "elwis" SQLite table as an event, turns each into a map marker
 * whose symbol depends on the message title, and shows or removes all of them together on one
 * marker layer. One static instance is bound to a single MapInterface; from() replaces it when a
 * different map is passed and carries over whether markers were shown. start() and stop() toggle
 * the enabled flag, so repeated calls do nothing, and both force a map redraw. unload() stops the
 * instance and drops it, so the next from() builds fresh symbols.
 */
package de.calvania.specialpro.modules;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.elwis.ElwisEvent;
import de.calvania.specialpro.models.elwis.ElwisPoint;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.tools.GraphicTools;
import de.calvania.specialpro.utils.Module;

import java.util.LinkedList;

import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * A module showing the ELWIS events of the local database as map markers.
 */
public class ElwisModule {
    /**
     * Null until from() first runs, and null again after unload().
     */
    private static ElwisModule instance;
    /**
     * Markers currently placed on the layer; start() fills it and stop() empties it.
     */
    private final LinkedList<MarkerItem> icons;
    private final MarkerSymbol lockSymbol;
    private final MarkerSymbol limitSymbol;
    private final MarkerSymbol constructionSymbol;
    private final MarkerSymbol defaultSymbol;
    private boolean enabled = false;
    private MapInterface mapInterface;

    /**
     * Symbols are created once per instance at the scale read here, so a changed scale setting
     * only shows after a new instance is built through from() or unload().
     */
    private ElwisModule(MapInterface mapInterface) {
        this.mapInterface = mapInterface;
        this.icons = new LinkedList<>();
        Activity activity = mapInterface.getActivity();
        double scale = Settings.getInstance().getElwisUserScale();
        lockSymbol = GraphicTools.createSymbol(activity, R.drawable.lock_operation, scale);
        limitSymbol = GraphicTools.createSymbol(activity, R.drawable.news_limitations, scale);
        constructionSymbol = GraphicTools.createSymbol(activity, R.drawable.under_construction, scale);
        // Titles that match no case reuse the construction symbol.
        defaultSymbol = constructionSymbol;
    }

    public static boolean isActive() {
        return Module.ELWIS.isAvailable();
    }

    public static boolean isRunning() {
        return instance != null && instance.enabled;
    }

    /**
     * Example: markers are shown on map A and from(B) is called; wasRunning is true, unload()
     * removes A's markers, a new instance is built for B and start() loads the markers onto B.
     */
    public static ElwisModule from(MapInterface mapInterface) {
        if (instance == null) {
            instance = new ElwisModule(mapInterface);
        } else if (instance.mapInterface != mapInterface) {
            boolean wasRunning = instance.enabled;
            unload();
            instance = new ElwisModule(mapInterface);
            if (wasRunning) {
                instance.start();
            }
        }
        return instance;
    }

    /**
     * Start the layer
     */
    public void start() {
        // The guard keeps start() idempotent; without it a second call would reload the events and
        // add every marker to the layer again.
        if (!enabled) {
            enabled = true;
            LinkedList<ElwisEvent> events = loadEvents();
            Log.i("Elwis", "events: " + events.size());
            for (ElwisEvent event : events) {
                MarkerItem item = getMarker(event);
                icons.add(item);
            }
            // All markers go in as one batch to layer slot 6, the same slot stop() empties.
            mapInterface.getMarkLayerHandler().use(6).addItems(icons);
            mapInterface.getMap().updateMap(true);
        }
    }

    /**
     * Stop the layer
     */
    public void stop() {
        if (enabled) {
            enabled = false;
            mapInterface.getMarkLayerHandler().use(6).removeAllItems();
            // The list is emptied after the layer so the next start() begins from an empty list
            // instead of re-adding old items.
            icons.clear();
            mapInterface.getMap().updateMap(true);
        }
    }

    private MarkerItem getMarker(ElwisEvent event) {
        ElwisPoint point = event.createPoint();
        // The ElwisPoint serves as both the item's uid and its position; title and description are
        // empty strings.
        MarkerItem icon = new MarkerItem(point, "", "", point);
        // Switching on a String throws a NullPointerException when the title is null, so each row
        // needs a message_title.
        switch (event.getMessageTitle()) {
            case "lock":
                icon.setMarker(lockSymbol);
                break;
            case "limit":
                icon.setMarker(limitSymbol);
                break;
            case "1":
                icon.setMarker(constructionSymbol);
                break;
            default:
                icon.setMarker(defaultSymbol);
        }
        return icon;
    }

    /**
     * Queries all rows with no filter or ordering and reads each column by name; a null cursor or
     * an empty table yields an empty list.
     */
    private static LinkedList<ElwisEvent> loadEvents() {
        LinkedList<ElwisEvent> events = new LinkedList<>();
        VTMLocalDataSource dataSource = VTMLocalDataSource.getInstance();
        SQLiteDatabase db = dataSource.getDb();
        Cursor cur = db.query("elwis", new String[]{"message_title", "id", "from_", "originator", "source", "country_code", "direction", "num_message", "message_body", "lat", "long", "message_valid", "gruop_code", "message_expires", "information", "date_issue", "time_issue", "details", "lat_string", "long_string"}, null, null, null, null, null);
        if (cur != null) {
            // The count check and moveToFirst() together ensure the do-while body only runs when a
            // first row exists.
            if (!(cur.getCount() <= 0) && cur.moveToFirst()) {
                do {
                    ElwisEvent event = new ElwisEvent();
                    event.setId(cur.getInt(cur.getColumnIndex("id")));
                    event.setMessageTitle(cur.getString(cur.getColumnIndex("message_title")));
                    event.setCountryCode(cur.getString(cur.getColumnIndex("country_code")));
                    event.setFrom(cur.getString(cur.getColumnIndex("from_")));
                    event.setAuthor(cur.getString(cur.getColumnIndex("originator")));
                    event.setSource(cur.getString(cur.getColumnIndex("source")));
                    event.setDirection(cur.getString(cur.getColumnIndex("direction")));
                    event.setNumMessage(cur.getString(cur.getColumnIndex("num_message")));
                    event.setMessageBody(cur.getString(cur.getColumnIndex("message_body")));
                    event.setLatitude(cur.getDouble(cur.getColumnIndex("lat")));
                    event.setLongitude(cur.getDouble(cur.getColumnIndex("long")));
                    event.setTargetGroupCode(cur.getString(cur.getColumnIndex("gruop_code")));
                    event.setMessageValidFrom(cur.getString(cur.getColumnIndex("message_valid")));
                    event.setMessageValidExpire(cur.getString(cur.getColumnIndex("message_expires")));
                    event.setFurtherInformation(cur.getString(cur.getColumnIndex("information")));
                    event.setDateIssue(cur.getString(cur.getColumnIndex("date_issue")));
                    event.setTimeIssue(cur.getString(cur.getColumnIndex("time_issue")));
                    event.setDetails(cur.getString(cur.getColumnIndex("details")));
                    event.setLatString(cur.getString(cur.getColumnIndex("lat_string")));
                    event.setLonString(cur.getString(cur.getColumnIndex("long_string")));

                    events.add(event);
                } while (cur.moveToNext());
            }
            // Closed once all rows are copied into events, which no longer depend on the cursor.
            cur.close();
        }
        return events;
    }

    /**
     * @return true if the instance is loaded
     */
    public static boolean isLoaded() {
        return instance != null;
    }

    /**
     * Unload the instance
     */
    public static void unload() {
        // Stopping before dropping the reference removes the markers from the map; afterwards no
        // instance would be left to remove them.
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

}
