/*
 * Checks whether any of the app's own downloads are still pending, running or paused in the system
 * DownloadManager, and tells the listener on the UI thread. doInBackground collects the matching
 * URIs into a fresh set on each run. onPostExecute reports only whether that set is empty.
 */
package de.calvania.specialpro.activities.check;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.AsynchronousTask;
import de.calvania.specialpro.utils.Logger;

import java.util.HashSet;

final class CheckDownloadsTask implements AsynchronousTask.UICallBack {
    private static final Logger log = Logger.getLogger(CheckDownloadsTask.class);
    private final CheckDownloadsListener listener;
    private HashSet<String> downloading;

    CheckDownloadsTask(CheckDownloadsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPostExecute() {
        log.info("Current app downloads detected: %d", downloading.size());
        listener.onFilesDownloading(!downloading.isEmpty());
    }

    @Override
    public void doInBackground() {
        // Recreated on every run so URIs from an earlier check are never reported again. It stays
        // empty when the manager or the query is unavailable, which reports no downloads.
        downloading = new HashSet<>();
        DownloadManager downloadManager = (DownloadManager) Application.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager == null) {
            log.warn("Could not instantiate DownloadManager");
            return;
        }

        // The status filter is a bit mask, so OR-ing the three flags matches downloads in any of
        // these states.
        final Cursor cursor = downloadManager.query(
                new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING |
                        DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING));

        if (cursor != null) {
            int uriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            while (cursor.moveToNext()) {
                // Errors are caught per row so one unreadable entry does not stop the scan of the
                // rest.
                try {
                    String uri = cursor.getString(uriColumn);
                    // Only URIs known to CountryDownloader count; other downloads are logged and
                    // ignored, and the set keeps each URI once.
                    if (CountryDownloader.countryUrls().containsKey(uri)) {
                        int title = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        log.info("The App file %s is already being downloaded", cursor.getString(title));
                        downloading.add(uri);
                    } else
                        log.info("The download %s does not belong to this country", uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        } else
            log.warn("Error querying downloads...");
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate() {
    }

    interface CheckDownloadsListener {
        void onFilesDownloading(boolean downloading);
    }
}
