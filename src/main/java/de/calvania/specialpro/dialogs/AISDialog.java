/*
 * Shows details for an AIS marker. MMSI, position, speed, length and width come from the marker at
 * construction, while name, call sign and destination come from a web lookup. show() starts the
 * AsynchronousTask, whose callback object fetches the vessel by MMSI and keeps the first parsed
 * AISObject in result. In onPostExecute it either fills the three rows or schedules another
 * attempt. Both steps return early once the dialog is no longer showing, which ends the retry
 * loop.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.ais.AISMarker;
import de.calvania.specialpro.models.ais.AISObject;
import de.calvania.specialpro.models.ais.AISUtils;
import de.calvania.specialpro.utils.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AISDialog extends InfoDialog {
    private final static Logger log = Logger.getLogger(AISDialog.class);

    private final AISMarker marker;

    /**
     * Refers to the inner callback class declared below, which hides java.lang.Thread within this
     * class.
     */
    private final Thread thread = new Thread();
    private final AsynchronousTask task = new AsynchronousTask(thread);

    public AISDialog(final Context context, final AISMarker marker) {
        super(context, R.string.title_ais, R.layout.row_label_value_async);
        this.marker = marker;

        putField(R.string.lbl_mmsi, marker.getMMSI());
        putField(R.string.lbl_position, marker.getPosition());
        putField(R.string.lbl_avg_speed, getContext().getString(R.string.formatted_speed_nodes,
                marker.getDisplaySpeed()));
        putField(R.string.lbl_ship_length, marker.getDisplayLength());
        putField(R.string.lbl_ship_width, marker.getDisplayWidth());
    }

    @Override
    public void show() {
        super.show();
        // Started after super.show(), so the isShowing() check in doInBackground passes on the
        // first run.
        task.start();
    }

    @Override
    protected void buildLabels(LinearLayout container) {
        addLabel(container, R.string.lbl_mmsi);
        addLabel(container, R.string.lbl_position);
        addLabel(container, R.string.lbl_avg_speed);
        addLabel(container, R.string.lbl_name);
        addLabel(container, R.string.lbl_callsign);
        addLabel(container, R.string.lbl_destination);
        addLabel(container, R.string.lbl_ship_length);
        addLabel(container, R.string.lbl_ship_width);
    }

    @Override
    protected void onInitLabel(View itemView) {}

    @Override
    protected void onDisplayLabel(View itemView) {
        final View progress = itemView.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onHideLabel(View itemView) {
        // A hidden row loses its spinner and reads '-'.
        final View progress = itemView.findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);
        final TextView text = (TextView) itemView.findViewById(R.id.text);
        text.setText("-");
    }

    /**
     * Called from onPostExecute only when a lookup produced an object; the other five rows are
     * left as they were.
     */
    private void update(final AISObject object) {
        putField(R.string.lbl_name, object.getName());
        putField(R.string.lbl_callsign, object.getCallSign());
        putField(R.string.lbl_destination, object.getDestination());
    }

    private class Thread implements AsynchronousTask.UICallBack {

        /**
         * Written only on a successful parse and never cleared.
         */
        private AISObject result;

        @Override
        public void onPreExecute() {}

        @Override
        public void doInBackground() {
            // Skips the network call when the dialog was closed before this run began.
            if (!isShowing()) {
                return;
            }
            final String url = "https://ais-nautic.de/getVessel?mmsi=" + marker.getMMSI();
            log.debug("load: %s", url);
            // A new client is built for each attempt, with a 10000 ms (10 s) connect timeout.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();
            final Request request = new Request.Builder().url(url).build();
            try {
                client.newCall(request);
                final Response response = client.newCall(request).execute();
                // Only the first vessel in the response is used; an empty list leaves result null,
                // which also leads to a retry.
                final Iterator<AISObject> iterator = AISUtils.objectsFromJson(
                        new JsonReader(response.body().charStream())).iterator();
                if (iterator.hasNext()) {
                    this.result = iterator.next();
                    log.info("loaded item: %s", this.result);
                }
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
                log.error("failed to load. %s", e.getMessage());
                // result stays null: onPostExecute tries again in 3 s
            }
        }

        @Override
        public void onProgressUpdate() {}

        @Override
        public void onPostExecute() {
            if (!isShowing()) {
                return;
            }
            // With result still null the whole task runs again after 3000 ms, so lookups repeat
            // every 3 s plus request time until one succeeds or the dialog closes.
            if (result == null) {
                task.startDelayed(3000);
            } else {
                update(result);
            }
        }
    }
}
