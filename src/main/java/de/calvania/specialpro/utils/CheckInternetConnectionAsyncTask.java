/*
 * AsyncTask that checks for an active connected network and then opens an HTTP connection to the
 * server with a 1.5 s connect timeout. It reports true or false, with the caller's requestCode,
 * through bridge.internetStatus on the main thread. A spinner dialog that the user cannot dismiss
 * is shown by default. bridge must be assigned, and withDialog chosen, before execute is called,
 * because onPostExecute uses both.
 */
package de.calvania.specialpro.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import de.calvania.specialpro.R;

import java.net.HttpURLConnection;
import java.net.URL;

public class CheckInternetConnectionAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private ProgressDialog dialog;

    /**
     * Must be set before the task finishes, because onPostExecute calls it unconditionally.
     */
    public AsyncResponse bridge;
    private int requestCode;
    /**
     * Defaults to true in the constructor.
     */
    private boolean withDialog;

    public CheckInternetConnectionAsyncTask(final Context context, int requestCode) {
        this.context = context;
        this.requestCode = requestCode;
        this.withDialog = true;
    }

    public void withDialog(boolean withDialog) {
        this.withDialog = withDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (withDialog) {
            dialog = new ProgressDialog(this.context);
            dialog.setTitle(R.string.status_checking_internet_connection);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss it while the check runs; onPostExecute
            // closes it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as no network, and no request is made.
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL("http://www.config-host.example/promaps/");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "watertracker-android");
                urlc.setConnectTimeout(1500);
                // Success means only that the connection opened; no response code is read.
                urlc.connect();
                return true;
            } catch (Exception e) {
                // Any failure, including a timeout, is logged under the app name and gives false.
                Log.e(this.context.getText(R.string.app_name).toString(),
                        "Error checking internet connection", e);
            }
        } else {
            Log.d(this.context.getText(R.string.app_name).toString(), "No network available!");
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (withDialog) {
            // The dialog exists only when withDialog was true in onPreExecute, so the flag must
            // not change after execute.
            dialog.dismiss();
        }
        // requestCode lets one listener tell apart several checks it started.
        bridge.internetStatus(aBoolean, requestCode);
    }
}
