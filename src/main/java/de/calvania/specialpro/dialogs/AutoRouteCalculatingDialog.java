/*
 * Progress dialog that adds one point to the auto-route and shows how far the route search has
 * got. onStart launches an AsynchronousTask whose doInBackground calls AutoRouteModule.addPoint
 * with this dialog as listener. Progress callbacks store the value in a field and publish it,
 * onProgressUpdate moves the bar, and onPostExecute dismisses the dialog. Result callbacks post
 * their toast or alert through Runner.runOnUI.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.AutoRouteUtils.Graph;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Runner;

import org.oscim.core.GeoPoint;

public final class AutoRouteCalculatingDialog extends SimpleProgressDialog implements AsynchronousTask.UICallBack, AutoRouteModule.RouteCalculationListener {

    private final MapInterface mapInterface;
    private final VTMLinePoint point;
    private final GeoPoint touchPoint;
    private final AsynchronousTask calculateRouteTask;

    /**
     * Written by the route listener and read in onProgressUpdate; publishProgress is what passes
     * it across.
     */
    private int progress;

    public AutoRouteCalculatingDialog(final Context context,
                                      final VTMLinePoint point,
                                      final GeoPoint touchPoint,
                                      final MapInterface mapInterface) {
        super(context,
                R.string.autoroute_new_route_save,
                R.string.calculating_route);
        this.mapInterface = mapInterface;
        this.point = point;
        this.touchPoint = touchPoint;
        calculateRouteTask = new AsynchronousTask(this);
        setIndeterminate(false);
        // The bar's maximum is the graph's checkpoint count, read once here, so a progress value
        // equal to that count fills the bar.
        setMax(Graph.getInstance().getCheckPointCount());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The calculation begins when the dialog starts, not at construction.
        calculateRouteTask.start();
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute() {
        // Dismisses once addPoint returns, whether or not routes were found; the listener
        // callbacks report the outcome.
        dismiss();
    }

    @Override
    public void onProgressUpdate() {
        setProgress(progress);
    }

    @Override
    public void doInBackground() {
        AutoRouteModule.addPoint(point, touchPoint, mapInterface, this);
    }

    @Override
    public void onRouteCalculationProgressChanged(int progress) {
        this.progress = progress;
        calculateRouteTask.publishProgress();
    }

    @Override
    public void onRoutesFound(final int size) {
        Runner.runOnUI(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.paths_found, size),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onNoRoutesFound(final VTMLinePoint point) {
        // While boat dimensions are in use, the user also gets an alert offering to turn them off.
        // The choice is saved, but this point is not recalculated.
        if (Settings.getInstance().useBoatForAutoRoute()) {
            Runner.runOnUI(new Runnable() {
                @Override
                public void run() {
                    final Context context = getContext();
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.no_path_found_to_point, point))
                            .setMessage(R.string.no_path_found_to_point_for_boat)
                            .setNegativeButton(R.string.ok, null)
                            .setPositiveButton(R.string.disable_boat_dimensions,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                            final int which) {
                                            final Settings instance = Settings.getInstance();
                                            instance.useBoatForAutoRouteEnabled(false);
                                            instance.save();
                                        }
                                    })
                            .show();
                }
            });
        }
        // The toast is shown in both cases, next to any alert above.
        Runner.runOnUI(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.no_path_found_to_point, point),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
