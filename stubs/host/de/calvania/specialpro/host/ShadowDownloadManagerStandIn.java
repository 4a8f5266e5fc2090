/*
 * The DownloadManager stand-in (README "DownloadManager stand-in"): a Robolectric shadow that
 * replaces Robolectric's, which does not download. enqueue fetches the request's URI (with its
 * headers) from the server stand-in on a background thread into the destination the request
 * names, then sends ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID, as Android's does for a
 * success or a failure; query answers the columns the app reads, filtered by id and status;
 * remove forgets a download and deletes its file. Failures: an HTTP error status gives
 * STATUS_FAILED with that status as reason, no answer ERROR_HTTP_DATA_ERROR, an unwritable
 * destination ERROR_FILE_ERROR. Without an active network a download waits (STATUS_PAUSED,
 * PAUSED_WAITING_FOR_NETWORK) until there is one.
 */
package de.calvania.specialpro.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class ShadowDownloadManagerStandIn {

    /** The downloads of the current test's application (Robolectric calls no custom resetter). */
    private static final Map<Long, Download> DOWNLOADS = new LinkedHashMap<>();
    private static Context owner;
    private static long lastId;

    private static final class Download {
        long id;
        String uri;
        String title;
        File destination;
        List<Pair<String, String>> headers;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long total = -1;
        volatile long soFar;
        volatile boolean removed;
    }

    /** A new application (the next test) starts with no downloads. */
    private static List<Download> downloads() {
        synchronized (DOWNLOADS) {
            if (owner != RuntimeEnvironment.getApplication()) {
                owner = RuntimeEnvironment.getApplication();
                for (Download d : DOWNLOADS.values()) d.removed = true;
                DOWNLOADS.clear();
            }
            return new ArrayList<>(DOWNLOADS.values());
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        Download d = new Download();
        d.uri = shadow.getUri().toString();
        d.title = shadow.getTitle() == null ? null : shadow.getTitle().toString();
        Uri destination = shadow.getDestination();
        // A request without a destination ends with ERROR_FILE_ERROR here and gets a null
        // COLUMN_LOCAL_URI, whereas Android's DownloadManager then keeps the file in its own cache
        // and reports a local URI for it.
        d.destination = destination == null ? null : new File(destination.getPath());
        d.headers = shadow.getRequestHeaders();
        downloads();
        synchronized (DOWNLOADS) {
            d.id = ++lastId;
            DOWNLOADS.put(d.id, d);
        }
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Thread worker = new Thread(() -> {
            fetch(d, connectivity);
            if (d.removed) return;
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.id);
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
        }, "download-" + d.id);
        worker.setDaemon(true);
        worker.start();
        return d.id;
    }

    private static void fetch(Download d, ConnectivityManager connectivity) {
        try {
            NetworkInfo network;
            while ((network = connectivity.getActiveNetworkInfo()) == null || !network.isConnected()) {
                d.status = DownloadManager.STATUS_PAUSED;
                d.reason = DownloadManager.PAUSED_WAITING_FOR_NETWORK;
                if (d.removed) return;
                Thread.sleep(50);
            }
            d.status = DownloadManager.STATUS_RUNNING;
            d.reason = 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(d.uri).openConnection();
            for (Pair<String, String> header : d.headers) connection.addRequestProperty(header.first, header.second);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                fail(d, code);
                return;
            }
            d.total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = open(d)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    d.soFar += n;
                }
            }
            d.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (FileNotFoundException e) {
            fail(d, DownloadManager.ERROR_FILE_ERROR);
        } catch (IOException e) {
            fail(d, DownloadManager.ERROR_HTTP_DATA_ERROR);
        } catch (InterruptedException e) {
            fail(d, DownloadManager.ERROR_UNKNOWN);
        }
    }

    private static OutputStream open(Download d) throws FileNotFoundException {
        if (d.destination == null) throw new FileNotFoundException("no destination");
        return new FileOutputStream(d.destination);
    }

    private static void fail(Download d, int reason) {
        d.reason = reason;
        d.status = DownloadManager.STATUS_FAILED;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        // The cursor has only these eight columns, unlike Android's, which also has others such as
        // COLUMN_MEDIA_TYPE, COLUMN_DESCRIPTION and COLUMN_LAST_MODIFIED_TIMESTAMP, so
        // getColumnIndexOrThrow for any other column throws here.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        for (Download d : downloads()) {
            if (ids != null && !contains(ids, d.id)) continue;
            int status = d.status;
            if (statusFlags != null && (statusFlags & status) == 0) continue;
            cursor.addRow(new Object[] {d.id, d.uri, status, d.reason, d.title,
                    d.destination == null ? null : Uri.fromFile(d.destination).toString(), d.total, d.soFar});
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long it : ids) {
            if (it == id) return true;
        }
        return false;
    }

    @Implementation
    protected int remove(long... ids) {
        int count = 0;
        downloads();
        for (long id : ids) {
            Download d;
            synchronized (DOWNLOADS) {
                d = DOWNLOADS.remove(id);
            }
            if (d == null) continue;
            d.removed = true;
            if (d.destination != null) d.destination.delete();
            count++;
        }
        return count;
    }
}
