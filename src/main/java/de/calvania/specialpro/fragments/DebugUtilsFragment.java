/*
 * Builds a debug screen as a column of buttons, each made by createButton from a layout, a label
 * and a Runnable. A click shows a progress dialog, runs the Runnable on AsyncTask's shared
 * background executor, and in a finally block posts the dialog's dismissal to the UI thread, so
 * the dialog closes even when the action throws. Actions that show dialogs or toasts switch back
 * to the main thread with runOnUiThread or a main-looper Handler. The actions export the database,
 * show route graph counts, force stored data versions to 0, start a backup, open map activities
 * and send the log file.
 */
package de.calvania.specialpro.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.backup.BackupUtils;
import de.calvania.specialpro.dialogs.SimpleProgressDialog;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.files.LoadUtils;
import de.calvania.specialpro.modules.AutoRouteUtils.Graph;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("Convert2Lambda")
public class DebugUtilsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View v = inflater.inflate(R.layout.fragment_debug, container, false);
        // The back button only finishes the host activity.
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        LinearLayout ll = v.findViewById(R.id.container);
        // Copies the app database file calvania.db to the path FileBuilder.getInternalFile gives;
        // an IOException is only printed, so the user sees no error.
        createButton(ll, R.layout.button_debug, "Export DB", new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtils.copyFile(getContext().getDatabasePath("calvania.db"), FileBuilder.getInternalFile("calvania.db"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        createButton(ll, R.layout.button_debug, "AutoRoutes Info", new Runnable() {
            @Override
            public void run() {
                // The counts are read on the worker thread, and only the final ints go to the UI
                // thread for the dialog.
                final Graph graph = Graph.getInstance();
                final int cp = graph.getCheckPointCount();
                final int r = graph.getRouteCount();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setTitle("AutoRoutes Info")
                                .setMessage(String.format("CheckPoints: %s, Routes: %s", cp, r))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }
        });
        createButton(ll, R.layout.button_debug, "Mark all data as obsolete", new Runnable() {
            @Override
            public void run() {
                final CountryCheck check = CountryCheck.getInstance();
                // Only countries whose map CountryCheck reports as downloaded get their dat file
                // version forced to 0; routes.db is forced afterwards in every case.
                for (Country c : Country.values()) {
                    final CountryConfig config = CountryConfig.loadCountry(c);
                    if (check.isMapDownloaded(config)) {
                        check.forceVersion(config.getCountry().getDatFileName(), 0);
                    }
                }
                check.forceVersion("routes.db", 0);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Mark data obsolete")
                                .setMessage("All data is now obsolete")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }
        });
        createButton(ll, R.layout.button_debug, "Mark Routes.db as obsolete", new Runnable() {
            @Override
            public void run() {
                final CountryCheck check = CountryCheck.getInstance();
                check.forceVersion("routes.db", 0);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Mark data obsolete")
                                .setMessage("Routes.db is now obsolete")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }
        });
        createButton(ll, R.layout.button_debug, "Force Backup", new Runnable() {
            @Override
            public void run() {
                // The backup itself runs on the UI thread. Because it is posted before the finally
                // block posts the dismissal, the progress dialog closes only after the backup
                // returns or throws.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BackupUtils.backupData(getContext(), null);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        createButton(ll, R.layout.button_debug, "Start MapsForge", new Runnable() {
            @Override
            public void run() {
                // Opens the map activity and closes the host activity, so back does not return to
                // this screen.
                startActivity(new Intent(getActivity(), MapActivity.class));
                getActivity().finish();
            }
        });
        createButton(ll, R.layout.button_debug, "Start VTM Map", new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getActivity(), VTMMapActivity.class));
                getActivity().finish();
            }
        });
        createButton(ll, R.layout.button_debug, "Send Log.txt", new Runnable() {
            @Override
            public void run() {
                final File file = Logger.getLogFile();
                // The log file is looked up on the worker thread, and the toast and send are
                // posted to the main looper because both need the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Log file: " + file.getPath(), Toast.LENGTH_LONG).show();
                        LoadUtils.sendFile(getContext(), file);
                    }
                });

            }
        });
        return v;
    }

    /**
     * Inflated without attaching and then added, so buttons appear in the order createButton is
     * called. The label goes on the child with id button, but the click listener goes on the
     * inflated root view.
     */
    private void createButton(ViewGroup parent, @LayoutRes int layout, String txt, Runnable action) {
        @SuppressLint("InflateParams")
        final View view = LayoutInflater.from(getContext())
                .inflate(layout, parent, false);
        ((Button) view.findViewById(R.id.button)).setText(txt);
        setClickAction(view, action);
        parent.addView(view);
    }

    private void setClickAction(View v, final Runnable action) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // A new progress dialog is made for each click, so every run has its own dialog to
                // dismiss.
                final SimpleProgressDialog dialog = new SimpleProgressDialog(getContext(), "Applying Action", "Please, Wait...");
                dialog.show();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            action.run();
                        } finally {
                            // getActivity returns null once the fragment has left its activity; in
                            // that case no dismissal is posted.
                            final FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any exception from dismiss is printed and swallowed, so
                                        // it cannot crash the UI thread.
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

}
