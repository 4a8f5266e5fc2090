/*
 * Downloads one file over HTTP in the background and shows its progress in dialogs. Helper.task
 * keeps one task per Helper, and that task is executed with the URL. doInBackground validates the
 * URL, streams the body into a file named after the last path segment, and calls Helper hooks that
 * post dialog work to the activity's UI thread. On completion, the dialog is dismissed, Helper is
 * cleared, and the listener gets the raw input, the file or null, and whether the progress dialog
 * was still visible.
 */
package de.calvania.specialpro.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Patterns;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.IOUtils;

import de.calvania.specialpro.R;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class AppDownloadTask extends AsyncTask<String, Void, File> {
    private static final Logger log = Logger.getLogger(AppDownloadTask.class);

    private final Helper                      helper;
    private final RouteImporter.RouteDownloadListener listener;

    /**
     * Written on the worker thread and read in onPostExecute on the UI thread. It holds the raw
     * input, not the normalised URL.
     */
    private volatile String inputUrl;

    public AppDownloadTask(Helper helper, RouteImporter.RouteDownloadListener listener) {
        this.helper   = helper;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(String... params) {
        if (params == null || params.length == 0) return null;

        this.inputUrl = params[0];

        final String requestUrl = validateUrl(inputUrl);

        if (requestUrl == null) {
            // The listener still receives a null result through onPostExecute.
            helper.onInvalidUrl(inputUrl);
            return null;
        }

        helper.onDownloading(requestUrl);

        File downloadFile = null;

        try {
            final URL url = new URL(requestUrl);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream  in  = null;
            OutputStream out = null;
            try {
                // Only the connection attempt is limited, to 1000 ms; no read timeout is set here.
                urlConnection.setConnectTimeout(1000);
                urlConnection.connect();

                // The file name is everything after the last '/', so a URL ending in
                // .../routes/track.gpx is saved by FileBuilder as track.gpx.
                downloadFile = FileBuilder.getFile(requestUrl.substring(requestUrl.lastIndexOf('/') + 1, requestUrl.length()));

                log.info("downloading %s into %s", requestUrl, downloadFile);

                final int fileLength = urlConnection.getContentLength();
                in  = new BufferedInputStream(urlConnection.getInputStream());
                out = new FileOutputStream(downloadFile);

                final byte[] buf = new byte[1024 * 4];

                int totalWritten = 0;
                int read;
                // to the end of the body: the length is -1 when the server does not send it
                while ((read = in.read(buf)) != -1) {
                    // check cancellation of download task
                    if (isCancelled()) return null;

                    // Progress is reported before each chunk is written. Example: after two full
                    // 4096-byte reads totalWritten is 8192, and with fileLength 16384 the dialog
                    // shows 50.
                    totalWritten += read;
                    helper.onProgress(requestUrl, totalWritten, fileLength);
                    out.write(buf, 0, read);
                }

                // Closing explicitly on success lets a failing flush or close surface as an
                // IOException, which turns the result into null.
                out.flush();
                out.close();
                in.close();
            } finally {
                // Runs on every exit, including the cancellation return inside the loop: both
                // streams are closed quietly and the connection is disconnected. Bytes already
                // written stay in the file.
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
                urlConnection.disconnect();
            }


        } catch (FileNotFoundException e) {
            log.error(e, "Cannot download into %s", downloadFile);
            return null;
        } catch (MalformedURLException e) {
            log.error(e, "Invalid url %s", requestUrl);
            return null;
        } catch (IOException e) {
            log.error(e, "Error downloading %s into %s", requestUrl, downloadFile);
            return null;
        }

        return downloadFile;
    }

    @Override
    protected void onPostExecute(File file) {
        log.debug("Download completed into %s", file);
        // Sampled before cancel() dismisses the dialog. It is false when the user had hidden the
        // progress dialog or none was shown.
        final boolean dialogShowing = helper.dialog != null && helper.dialog.isShowing();
        helper.cancel();
        // Afterwards activity is null, so every later dialog hook on this Helper returns without
        // showing anything.
        helper.delete();

        listener.onDownloadCompleted(inputUrl, file, dialogShowing);
    }

    @Override
    protected void onCancelled(File file) {
        // On cancellation no listener is called; only the dialog is dismissed and Helper state is
        // cleared.
        log.debug("Download cancelled into %s", file);
        helper.cancel();
        helper.delete();
    }



    private static String validateUrl(String url) {
        if (url == null || url.isEmpty()) return null;

        if (!url.startsWith("http")) url = "http://" + url;

        final boolean valid = Patterns.WEB_URL.matcher(url).matches();
        return valid ? url : null;
    }



    /**
     * AlertDialog builder that registers the dialog it creates with the Helper of the Executable
     * it came from. show() goes through create(), so every dialog shown this way is tracked.
     */
    private static class Builder extends AlertDialog.Builder {
        private Helper helper;
        private Builder(Helper.Executable e) {
            super(e.activity);
            helper = e.helper();
        }

        @Override
        public AlertDialog create() {
            final AlertDialog dialog = super.create();
            // Any earlier dialog is dismissed first, so Helper tracks at most one visible dialog.
            // The helper reference is then dropped, so the builder keeps nothing after create.
            helper.cancel();
            helper.dialog = dialog;
            this .helper  = null;

            return dialog;
        }
    }



    /**
     * Per-download UI state shared between the worker thread and the UI thread: the activity that
     * shows dialogs, the current dialog, and the task. Every hook posts an Executable through run,
     * which does nothing once the activity is gone or finishing.
     */
    public static class Helper {
        private AlertDialog dialog;
        private AppDownloadTask task;
        private Activity activity;

        public Helper(Activity activity) {
            this.activity = activity;
        }

        public AppDownloadTask task(RouteImporter.RouteDownloadListener listener) {
            if (task == null) {
                task = new AppDownloadTask(this, listener);
            }

            return task;
        }

        private void onDownloadCompleted() {
            run(new Executable() {
                @Override
                void run(Activity activity) {
                    new Builder(this).setTitle(R.string.downloading)
                            .setMessage(R.string.download_completed)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            });
        }

        private void run(final Executable executable) {
            Activity activity = this.activity;
            // Read once into a local, so a concurrent delete cannot null it between the check and
            // the post.
            if (activity == null || activity.isFinishing()) return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    executable.launch(activity);
                }
            });
        }

        private void delete() {
            task       = null;
            activity   = null;
            dialog     = null;
        }

        private void cancel() {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

        private void onDownloading(final String url) {
            run(new Executable() {
                @Override
                void run(final Activity activity) {
                    new Builder(this).setTitle(R.string.downloading)
                            .setMessage(activity.getString(R.string.downloading_file, url, 0f))
                            .setCancelable(false)
                            .setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
                                // Like any AlertDialog button, this one dismisses the dialog and
                                // then shows a toast. The download goes on, and later progress
                                // updates skip the hidden dialog.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(activity, R.string.still_downloading, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                }
            });
        }

        private void onProgress(final String url, final int totalWritten, final int fileLength) {
            final float progress = (totalWritten * 100f) / fileLength;
            run(new Executable() {
                @Override
                void run(Activity activity) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.setMessage(activity.getString(R.string.downloading_file, url, progress));
                    }
                }
            });
        }

        private void onInvalidUrl(final String inputUrl) {
            run(new Executable() {
                @Override
                void run(Activity activity) {
                    // A plain AlertDialog.Builder, so this error dialog is not stored in
                    // helper.dialog and cancel never dismisses it.
                    new AlertDialog.Builder(activity).setTitle(R.string.error_url_format)
                            .setMessage(activity.getString(R.string.url_invalid, inputUrl))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            });
        }



        /**
         * Carries the target activity into Builder. launch sets activity only while run executes,
         * so Builder's constructor can read it, then clears it.
         */
        private abstract class Executable {
            private Activity activity;

            private void launch(Activity activity) {
                this.activity = activity;
                run(activity);
                this.activity = null;
            }

            abstract void run(Activity activity);

            Helper helper() {
                return Helper.this;
            }
        }
    }
}
