/*
 * Lets the user pick a route file through the system chooser, turns it into a track with the
 * caller's LoadRouteResult, stores it and reports the outcome in an alert. show() registers the
 * dialog as a result listener on the ResultActivity and launches the picker. onActivityResult
 * chooses KML, GPX, or a KML-then-GPX attempt from the file's MIME type. onDismiss unregisters the
 * dialog, so the listener stays attached only while the dialog is up. Conversion and storing run
 * in AsyncTasks, while onRouteLoaded and the alerts run in onPostExecute on the UI thread.
 */
package de.calvania.specialpro.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.xml.GpxParser;
import de.calvania.specialpro.R;
import de.calvania.specialpro.application.BaseActivity;
import de.calvania.specialpro.application.ResultActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.routes.BaseTrack;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.models.routes.VTMTrack;

import java.io.InputStream;
import java.util.Scanner;

public class LoadRouteDialog<T extends BaseTrack> extends ProgressDialog implements BaseActivity.ActivityResultListener, DialogInterface.OnDismissListener {

    /**
     * Request code sent with the chooser intent in show() and matched in onActivityResult to pick
     * out this dialog's result.
     */
    private static final int REQUEST_OPEN_ROUTE_FILE = 4474;

    /**
     * Supplies the format-specific conversion, which is called off the UI thread, and receives the
     * stored track; a null from either parse method counts as a failed load.
     */
    private final LoadRouteResult<T> callback;
    private final ResultActivity resultActivity;

    /**
     * The user cannot cancel the dialog, so it closes only through the dismiss() calls in the
     * code. The dismiss listener set here unregisters it from resultActivity whichever of those
     * calls closes it.
     */
    public LoadRouteDialog(Context context, ResultActivity resultActivity, LoadRouteResult<T> callback) {
        super(context);

        this.callback = callback;

        setCancelable(false);
        setIndeterminate(true);
        setTitle(R.string.load_track);
        setMessage(context.getString(R.string.select_route_file));
        this.resultActivity = resultActivity;
        setOnDismissListener(this);
    }

    @Override
    public void show() {
        // Registered before the picker starts so that the result delivered back to the activity
        // reaches onActivityResult; super.show() then keeps the progress dialog visible while the
        // picker is open.
        resultActivity.addActivityResultListener(this);

        super.show();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            resultActivity.startForResult(
                    Intent.createChooser(
                            intent,
                            getContext().getString(R.string.select_route_file)),
                    REQUEST_OPEN_ROUTE_FILE
            );
        } catch (ActivityNotFoundException ex) {
            // No app can handle the chooser, so the user is told and the dialog closes, which also
            // removes the result listener.
            Toast.makeText(getContext(),
                    R.string.no_file_manager,
                    Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored and leave the dialog open.
        if (requestCode == REQUEST_OPEN_ROUTE_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // The dialog stays open as a loading indicator until the chosen loader dismisses
                // it.
                setMessage(getContext().getString(R.string.loading_route_file));
                Uri uri = data.getData();
                final ContentResolver contentResolver = getContext().getContentResolver();
                String contentType = contentResolver.getType(uri);
                Log.i("LoadRoute", "ContentType: " + contentType);
                Log.i("LoadRoute", "uri: " + uri);
                Log.i("LoadRoute", "path: " + uri.getPath());

                try {
                    // Dispatch by the resolver's MIME type: the KML type goes straight to the KML
                    // loader and application/octet-stream is treated as GPX. Any other type, or a
                    // null type, falls through to the trial below.
                    if ("application/vnd.google-earth.kml+xml".equalsIgnoreCase(contentType)) {
                        onLoadKML(contentResolver.openInputStream(uri));
                    } else if ("application/octet-stream".equalsIgnoreCase(contentType)) {
                        onLoadGPX(contentResolver.openInputStream(uri));
                    } else {
                        // Unknown type: try KML first, fall back to GPX
                        new AsyncTask<Uri, Void, T>() {

                            @Override
                            protected T doInBackground(Uri... params) {
                                try {
                                    // Parsing and storing run here, off the UI thread; any
                                    // Throwable, errors included, is turned into null so
                                    // onPostExecute can fall back to GPX.
                                    T result = parseKML(contentResolver.openInputStream(params[0]));
                                    return result;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(T result) {
                                if(result != null) {
                                    callback.onRouteLoaded(result);
                                    new AlertDialog.Builder(getContext())
                                            .setTitle(R.string.load_track)
                                            .setMessage(getContext().getString(R.string.route_file_loaded, result.getName()))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                    dismiss();
                                } else {
                                    // The KML attempt consumed its stream, so the Uri is opened
                                    // again for the GPX parser. Only failures raised synchronously
                                    // here lead to this error alert; later GPX failures are
                                    // reported by onLoadGPX's own listener.
                                    try {
                                        onLoadGPX(contentResolver.openInputStream(uri));
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        new AlertDialog.Builder(getContext())
                                                .setTitle(R.string.load_track)
                                                .setMessage(R.string.error_loading_route_file)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();
                                        dismiss();
                                    }
                                }
                            }
                        }.execute(uri);
                    }
                } catch (Throwable e) {
                    // Reached when opening the stream or starting a loader throws on the UI
                    // thread, for example when the Uri cannot be opened; the error alert is shown
                    // and the dialog closes.
                    e.printStackTrace();
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.load_track)
                            .setMessage(R.string.error_loading_route_file)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                    dismiss();
                }

            } else {
                // Picker cancelled or failed: nothing is loaded.
                dismiss();
            }
        }
    }

    /**
     * Reads the whole stream line by line into one string with a newline appended after each line,
     * so lines "a" and "b" become "a\nb\n", then hands it to callback.parseKML. Both KML paths
     * call this on a background thread.
     */
    private T parseKML(InputStream stream) {
        Scanner in = new Scanner(stream);
        StringBuilder kml = new StringBuilder("");
        int i = 0;
        while (in.hasNext()) {
            Log.d("log", "" + i);
            i++;
            kml.append(in.nextLine());
            kml.append("\n");
        }
        // A null from the callback means the text gave no usable track, and storing is skipped.
        BaseTrack result = callback.parseKML(kml.toString());
        if (result == null) {
            return null;
        }

        // The VTMTrack test comes first, so a track matching both types is stored only through
        // save(); a BaseTrack of neither type is returned without being stored.
        if(result instanceof VTMTrack) {
            ((VTMTrack)result).save();
        } else if(result instanceof Track) {
            VTMLocalDataSource.getInstance().storeTrack((Track)result);
        }

        // Unchecked cast back to T; the value came from a LoadRouteResult<T>, whose parseKML is
        // declared to return T.
        return (T)result;
    }

    /**
     * Runs parseKML off the UI thread. Back on the UI thread it either hands the track to
     * onRouteLoaded and shows the track's name, or shows the error alert; the progress dialog is
     * dismissed in both cases.
     */
    private void onLoadKML(final InputStream stream) {
        new AsyncTask<InputStream, Void, T>() {

            @Override
            protected T doInBackground(InputStream... params) {
                try {
                    // Exceptions from reading or storing become null, which onPostExecute reports
                    // as a load error.
                    return parseKML(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(T track) {
                if (track != null) {
                    callback.onRouteLoaded(track);
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.load_track)
                            .setMessage(getContext().getString(R.string.route_file_loaded, track.getName()))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.load_track)
                            .setMessage(R.string.error_loading_route_file)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
                dismiss();
            }
        }.execute(stream);
    }

    /**
     * Feeds the stream to GpxParser, and parse() reports through the listener. A completed
     * document is converted and stored on a background thread, while a parse error shows the error
     * alert; both outcomes dismiss the progress dialog.
     */
    private void onLoadGPX(InputStream stream) {
        final GpxParser parser = new GpxParser(stream, new GpxParser.GpxParserListener() {
            @Override
            public void onGpxParseStarted() {
            }

            @Override
            public void onGpxParseCompleted(final GPXDocument gpx, boolean success) {
                // The GPXDocument is converted with callback.parseGPX and stored in the
                // background; whether the track or the error alert is shown depends only on that
                // conversion returning non-null.
                new AsyncTask<GPXDocument, Void, T>() {
                    @Override
                    protected T doInBackground(GPXDocument... params) {
                        BaseTrack result = callback.parseGPX(params[0]);
                        if (result == null) {
                            return null;
                        }

                        // Same storing rule as parseKML: a VTMTrack saves itself, and other Track
                        // instances go to the local data source.
                        if(result instanceof VTMTrack) {
                            ((VTMTrack)result).save();
                        } else if(result instanceof Track) {
                            VTMLocalDataSource.getInstance().storeTrack((Track)result);
                        }

                        return (T)result;
                    }

                    @Override
                    protected void onPostExecute(T track) {
                        if (track != null) {
                            callback.onRouteLoaded(track);
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.load_track)
                                    .setMessage(getContext().getString(R.string.route_file_loaded, track.getName()))
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        } else {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.load_track)
                                    .setMessage(R.string.error_loading_route_file)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                        dismiss();
                    }
                }.execute(gpx);

            }

            @Override
            public void onGpxParseError(String severity, String errorMessage, int lineNumber, int columnNumber) {
                // Severity and position are not shown; any parse error gives the generic error
                // alert and closes the dialog.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.load_track)
                        .setMessage(R.string.error_loading_route_file)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                dismiss();
            }
        }, null, false);
        parser.parse();
    }

    /**
     * Runs on every dismiss, so each exit path, including the no-file-manager case, detaches the
     * dialog from resultActivity.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        resultActivity.removeActivityResultListener(this);
    }

    /**
     * Implemented by the caller to convert either format into its track type. parseGPX and
     * parseKML run on an AsyncTask background thread and return null to signal failure;
     * onRouteLoaded runs on the UI thread after the track has been stored.
     */
    public interface LoadRouteResult<T extends BaseTrack> {
        T parseGPX(GPXDocument gpx);

        T parseKML(String kml);

        void onRouteLoaded(T track);
    }
}
