/*
 * Reads stored Elwis events from the local database on a background thread and pairs each one with
 * a marker bitmap chosen by its message title. The constructor prepares the three bitmaps on the
 * calling thread, because doInBackground only hands them out. Each result entry is a map holding
 * the event under "elwisEvent" and its bitmap under "bitmap". onPostExecute does nothing with the
 * returned list.
 */
package de.calvania.specialpro.test;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.models.elwis.ElwisEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class LoadElwisLayerAsyncTask extends AsyncTask<Void, Void, List<HashMap<String, Object>>> {

    private static final double ELWIS_ICON_SCALE_FACTOR = 1.0;
    private Bitmap lockBitmap;
    private Bitmap limitBitmap;
    private Bitmap underConstructionBitmap;
    private Context context;

    public LoadElwisLayerAsyncTask(Context context) {
        this.context = context;

        lockBitmap = configureBitmap(ContextCompat.getDrawable(context, R.drawable.lock_operation));
        limitBitmap = configureBitmap(ContextCompat.getDrawable(context, R.drawable.news_limitations));
        underConstructionBitmap = configureBitmap(ContextCompat.getDrawable(context, R.drawable.under_construction));

    }

    /**
     * Converts the drawable and scales it by ELWIS_ICON_SCALE_FACTOR; with 1.0, a 48x48 image
     * stays 48x48. The reference count is raised because the same bitmap object is handed to every
     * event with that title.
     */
    private Bitmap configureBitmap(Drawable drawable) {
        Bitmap bitmap = AndroidGraphicFactory.convertToBitmap(drawable);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        bitmap.scaleTo((int) (width * ELWIS_ICON_SCALE_FACTOR), (int) (height * ELWIS_ICON_SCALE_FACTOR));
        bitmap.incrementRefCount();

        return bitmap;

    }

    @Override
    protected List<HashMap<String, Object>> doInBackground(Void... params) {
        List<HashMap<String, Object>> result = new ArrayList<>();
        List<ElwisEvent> elwisEvents = new ArrayList<>();

        LocalDataSource localDataSource = LocalDataSource.getInstance();

        try {
            // The database is closed in finally even after an SQLException; in that case the list
            // stays empty and an empty result is returned.
            localDataSource.open();
            elwisEvents = localDataSource.getElwisEvents();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            localDataSource.close();
        }

        Iterator<ElwisEvent> it = elwisEvents.iterator();
        HashMap<String, Object> currentEvent;
        ElwisEvent event;
        while (it.hasNext()) {
            event = it.next();
            Log.d("Elwis", "type: " + event.getMessageTitle());
            // Coordinates are arrays and only the first entry is logged; an event with an empty
            // array throws ArrayIndexOutOfBoundsException here.
            Log.d("Elwis", "geo Object Coordinate Latitud: " + event.getLatitude()[0]);
            Log.d("Elwis", "geo Object Coordinate Longitud: " + event.getLongitude()[0]);
            currentEvent = new HashMap<String, Object>();
            currentEvent.put("elwisEvent", event);

            // A switch on a null title throws NullPointerException. Both "1" and any unknown title
            // get the under-construction bitmap.
            switch (event.getMessageTitle()) {
                case "1":
                    currentEvent.put("bitmap", underConstructionBitmap);
                    break;
                case "limit":
                    currentEvent.put("bitmap", limitBitmap);
                    break;
                case "lock":
                    currentEvent.put("bitmap", lockBitmap);
                    break;

                default:
                    currentEvent.put("bitmap", underConstructionBitmap);
                    break;
            }


            result.add(currentEvent);

            // Empties elwisEvents as it goes; the events stay reachable only through the result
            // maps.
            it.remove();
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<HashMap<String, Object>> result) {

    }

}
