/*
 * Shows the route screen: a list of stored tracks, plus controls to download a track from a URL or
 * route ID, load one from a file, start recording a live track and save the recording settings.
 * Downloads run in TrackUploaderAsyncTask. KML files are parsed and saved there, while GPX files
 * are handed to GpxParser in onPostExecute. The parser callbacks on this fragment update
 * mProgressDialog and end in onGpxParseCompleted, which saves the track off the main thread and
 * adds it to the adapter. Per-track actions (drive, delete, rename, send) arrive through the
 * adapter listener and act on VTMLocalDataSource and the adapter together. mConfig is shared by
 * the seek bar, the save button and the start of a recording, and onGpxParseStarted must create
 * mProgressDialog before the other parser callbacks use it.
 */
package de.calvania.specialpro.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.data.GPXMetadata;
import de.calvania.specialpro.GPXParse.data.GPXRoute;
import de.calvania.specialpro.GPXParse.data.GPXRoutePoint;
import de.calvania.specialpro.GPXParse.data.GPXSegment;
import de.calvania.specialpro.GPXParse.data.GPXTrack;
import de.calvania.specialpro.GPXParse.data.GPXTrackPoint;
import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.GPXParse.xml.GpxParser;
import de.calvania.specialpro.GPXParse.xml.GpxParserHandler;
import de.calvania.specialpro.R;
import de.calvania.specialpro.adapters.VTMTracksAdapter;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.application.BaseActivity;
import de.calvania.specialpro.application.ResultActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.LoadRouteDialog;
import de.calvania.specialpro.dialogs.SendRouteDialog;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.ais.AISUtils;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.modules.RouteModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.Validator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Scanner;

/**
 * Implements the adapter's item listener, one click handler for every button, both GPX parser
 * listener interfaces and ResultActivity, so dialogs can start activities and receive their
 * results through this fragment.
 */
public class VTMRouteModuleFragment extends BaseModuleFragment implements
		VTMTracksAdapter.OnTrackItemListener, View.OnClickListener,
		GpxParser.GpxParserListener, GpxParserHandler.GpxParserProgressListener, ResultActivity {

	private EditText routeName, urlTrackFile, routeId, calvaniaId, chartertrackId;
	private ListView routeList;
	private Button btnUploadTrack;
	Button btn_exit;
	private Button btnBeginTracking, btnSave;
	private SwitchCompat sendEmail;
	/**
	 * Singleton configuration read by the views and written both by Save and by starting a
	 * recording; it is loaded in the constructor.
	 */
	private Configuration mConfig = Configuration.getInstance();
	private TextView txtProgressMetters;
	private SeekBar seekbarMetters;
	private RelativeLayout relativeLayoutBuy, relativeLayoutFunctions;
	/**
	 * Action strings for broadcasts; only the drive and start-recording actions are sent from this
	 * class.
	 */
	public static final String BROADCAST_DRIVE_TRACK = "de.calvania.android.activities.MapActivity.DRIVE_TRACK";
	public static final String BROADCAST_START_TRACK_RECORDER = "de.calvania.android.activities.MapActivity.START_RECORD_TRACK";
	public static final String BROADCAST_STOP_TRACK_RECORDER = "de.calvania.android.activities.MapActivity.STOP_RECORD_TRACK";
	private VTMTracksAdapter adapter;
	/**
	 * Every onActivityResult is forwarded to these listeners in the order they registered; the set
	 * ignores a listener that is added twice.
	 */
	private final LinkedHashSet<BaseActivity.ActivityResultListener> activityResultListeners = new LinkedHashSet<>();
	/**
	 * File of the last download, set by the KML branch and the GPX path; it is deleted once a GPX
	 * track has been saved.
	 */
	private File downloadedFileName;
	/**
	 * Created by onGpxParseStarted and null until the first GPX parse begins, so the other parser
	 * callbacks rely on that call coming first.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Fetched again from the singleton each time the delete and rename handlers run.
	 */
	private VTMLocalDataSource localDataSource;

	public VTMRouteModuleFragment() {
		// Loading here lets initializeViews place the seek bar from the stored distance.
		mConfig.load();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View thisWindow = inflater.inflate(R.layout.fragment_module_route,
				container, false);

		Context context = this.getContext().getApplicationContext();

		// initialize variables
		initializeViews(thisWindow);

		// handler for uploading a new Track
		btnUploadTrack.setOnClickListener(this);

		// handler for starting live tracking a new route
		btnBeginTracking.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		seekbarMetters
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The label shows progress plus 5, so the distance starts at 5. It
						// refreshes only on multiples of 5: progress 10 shows 15, while progress
						// 11 to 14 leave the label unchanged.
						if (progress % 5 == 0) {
							txtProgressMetters.setText(String
									.valueOf(progress + 5));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int setIntervale = seekbarMetters.getProgress();
						// prevent the interval from being 0
						if (setIntervale == 0) {
							seekbarMetters.setProgress(0);
							txtProgressMetters.setText(String.valueOf(5));
						}

						if (setIntervale > 0) {
							// snap the progress to the nearest multiple of 5
							int mod = setIntervale % 5;
							int result = (mod >= 3) ? setIntervale + (5 - mod)
									: setIntervale - mod;
							seekBar.setProgress(result);
							txtProgressMetters.setText(String
									.valueOf(result + 5));
						}
					}
				});

		adapter = new VTMTracksAdapter(context);
		adapter.setOnTrackItemListener(this);
		routeList.setAdapter(adapter);
		// Stored tracks are read here in onCreateView, before the view is returned.
		adapter.setTracks(VTMTrack.loadTracks());
		adapter.notifyDataSetChanged();

		sendEmail.setChecked(mConfig.getSendEmail());

		return thisWindow;
	}

	private void initializeViews(View theWindow) {
		relativeLayoutBuy = (RelativeLayout) theWindow
				.findViewById(R.id.relativeLayoutBuy);
		relativeLayoutFunctions = (RelativeLayout) theWindow
				.findViewById(R.id.relativeLayout);
		ImageView buyModule = (ImageView) theWindow
				.findViewById(R.id.buyModule);

		routeList = (ListView) theWindow.findViewById(R.id.routeList);
		urlTrackFile = (EditText) theWindow.findViewById(R.id.urlTrackFile);
		routeName = (EditText) theWindow.findViewById(R.id.routeName);
		routeId = (EditText) theWindow.findViewById(R.id.routeId);
		calvaniaId = (EditText) theWindow.findViewById(R.id.calvaniaRouteId);
		chartertrackId = (EditText) theWindow.findViewById(R.id.charterTrackRouteId);
		btnUploadTrack = (Button) theWindow.findViewById(R.id.btnUploadTrack);
		btnBeginTracking = (Button) theWindow
				.findViewById(R.id.btnBeginTracking);
		btnSave = (Button) theWindow.findViewById(R.id.buttonSave);
		sendEmail = (SwitchCompat) theWindow.findViewById(R.id.sendEmail);
		txtProgressMetters = (TextView) theWindow
				.findViewById(R.id.txtProgressMetters);
		seekbarMetters = (SeekBar) theWindow.findViewById(R.id.seekbarMetters);
		btn_exit = (Button) theWindow.findViewById(R.id.btn_exit);

		// make the links in the help text clickable
		TextView hrefvtmGpsies = (TextView) theWindow.findViewById(R.id.lblHelp);
		hrefvtmGpsies.setMovementMethod(LinkMovementMethod.getInstance());

		ImageView icGpsies = (ImageView) theWindow.findViewById(R.id.icGpsies);
		icGpsies.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.gpsies.com/"));
				startActivity(i);
			}
		});

		buyModule.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		// Reverses the +5 offset: a stored distance of 20 puts the thumb at progress 15.
		seekbarMetters.setProgress(mConfig.getDistanceToRecord() - 5);
		txtProgressMetters.setText(String.valueOf(mConfig
				.getDistanceToRecord()));

		// These four buttons have no fields; onClick tells them apart by view id.
		theWindow.findViewById(R.id.btnBeginTrackingGpsies).setOnClickListener(this);
		theWindow.findViewById(R.id.btnBeginTrackingCalvania).setOnClickListener(this);
		theWindow.findViewById(R.id.btnBeginTrackingCharter).setOnClickListener(this);
		theWindow.findViewById(R.id.btnLoadTrack).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The module state is checked again on every resume, so a purchase made while the fragment
		// was paused takes effect when it returns.
		activateModule();
	}

	@Override
	public void reloadStrings() {
		// Works only after onCreateView has produced the root view; each labelled view gets its
		// text or hint set again from resources.
		View rootView = this.getView();
		((TextView) rootView.findViewById(R.id.textView))
				.setText(R.string.upload_new_track);
		((Button) rootView.findViewById(R.id.btnUploadTrack))
				.setText(R.string.upload_track);
		((EditText) rootView.findViewById(R.id.urlTrackFile))
				.setHint(R.string.lbl_website);
		((TextView) rootView.findViewById(R.id.textNewRoute))
				.setText(R.string.track_new_route_life);
		((EditText) rootView.findViewById(R.id.routeName))
				.setHint(R.string.new_route_name);
		((Button) rootView.findViewById(R.id.btnBeginTracking))
				.setText(R.string.begin_tracking);
		((SwitchCompat) rootView.findViewById(R.id.sendEmail))
				.setText(R.string.allow_send_route);
		((TextView) rootView.findViewById(R.id.textMetters))
				.setText(R.string.meters_to_record_point);
		((TextView) rootView.findViewById(R.id.textGpsiesRouteId))
				.setText(R.string.gpsies_route_id);
		((EditText) rootView.findViewById(R.id.routeId))
				.setText(R.string.input_gpsies_id);
		((Button) rootView.findViewById(R.id.btnBeginTrackingGpsies))
				.setText(R.string.upload_track);
		((TextView) rootView.findViewById(R.id.lblHelp))
				.setText(R.string.help_how_to_do);
		((Button) rootView.findViewById(R.id.buttonSave))
				.setText(R.string.action_save_and_continue);
		btn_exit.setText(R.string.btn_exit);
	}

	private void activateModule() {
		// When the module is active the purchase panel is hidden. When it is inactive the panel
		// stays visible and the controls are disabled.
		if (RouteModule.isActive()) {
			relativeLayoutBuy.setVisibility(View.GONE);
			setClickable(true);

		} else {
			setClickable(false);
		}
	}

	public void setClickable(boolean clickable) {
		int i;
		// Only the direct children of the functions layout are toggled.
		for (i = 0; i < relativeLayoutFunctions.getChildCount(); i++) {
			relativeLayoutFunctions.getChildAt(i).setEnabled(clickable);
		}

		btnSave.setEnabled(clickable);
		// With the module inactive the saved-track list stays enabled, so existing tracks can
		// still be used.
		if (clickable == false) {
			routeList.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		// This check stands apart from the chain below; after finish() the remaining branches are
		// still tested, but none of them matches the exit id.
		if (v.getId() == R.id.btn_exit) {
			getActivity().finish();
		}
		if (v.getId() == R.id.buyModule) {
			// Tries the store app's market scheme first and falls back to the web store page when
			// no app handles it.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ Module.ROUTE.getPackageName())));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ Module.ROUTE.getPackageName())));
			}
		} else if (v.getId() == R.id.buttonSave) {
			mConfig.setSendEmail(sendEmail.isChecked());
			// Progress 15 is stored as distance 20, the same value the label shows.
			mConfig.setDistanceToRecord(seekbarMetters.getProgress() + 5);
			mConfig.save();
			showConfigSavedDialog();
		} else if (v.getId() == R.id.btnUploadTrack) {

			String url = urlTrackFile.getText().toString().trim();
			if (!url.isEmpty()) {
				// checkURL may add a scheme; a null result means the text did not match the
				// web-URL pattern.
				String theUrl = checkURL(url);
				if (theUrl != null) {
					new TrackUploaderAsyncTask().execute(theUrl);
				} else {
					Toast.makeText(getContext(),
							getString(R.string.error_url_format),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getContext(),
						getString(R.string.input_a_url_for_upload_new_track),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btnBeginTracking) {
			// check if input field name is filled
			if (!routeName.getText().toString().isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				builder.setTitle(getString(R.string.live_tracking_now))
						.setMessage(
								getString(R.string.do_you_really_wish_track_this_route))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										Intent startTracking = new Intent();
										startTracking
												.setAction(BROADCAST_START_TRACK_RECORDER);
										// The entered name gets a fixed marker suffix; onEditClick
										// strips the same suffix for editing and adds it back on
										// rename.
										startTracking.putExtra("trackName",
												routeName.getText().toString()
														.concat("/Di/Fe/Ren/Cia/"));
										getContext().sendBroadcast(
												startTracking);

										// The distance is stored when recording is confirmed, even
										// if Save was never pressed, then loaded again so mConfig
										// matches what was saved.
										mConfig.setDistanceToRecord(seekbarMetters.getProgress() + 5);
										mConfig.save();
										mConfig.load();
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).show();
			} else {
				Toast.makeText(getContext(),
						getString(R.string.input_a_name_for_you_track),
						Toast.LENGTH_SHORT).show();
			}

		} else if (v.getId() == R.id.btnBeginTrackingGpsies) {
			String id = routeId.getText().toString().trim();
			// The ID is placed into a fixed download URL. With an empty ID the URL is still built,
			// but the empty check below rejects it.
			String gpsiesRouteUrl = String.format(
					"http://www.gpsies.com/download.do?fileId=%s&filetype=gpxTrk", id);
			if (!id.isEmpty()) {
				String theUrl = checkURL(gpsiesRouteUrl);
				if (theUrl != null) {
					new TrackUploaderAsyncTask().execute(theUrl);
				} else {
					Toast.makeText(getContext(),
							getString(R.string.error_url_format),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getContext(),
						getString(R.string.input_a_url_for_upload_new_track),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btnBeginTrackingCalvania) {
			String id = calvaniaId.getText().toString().trim();
			// AISUtils builds the URL from the ID before the empty check, so getAisNauticUrl is
			// also called with an empty ID.
			String gpsiesRouteUrl = AISUtils.getAisNauticUrl(id);
			if (!id.isEmpty()) {
				String theUrl = checkURL(gpsiesRouteUrl);
				if (theUrl != null) {
					TrackUploaderAsyncTask t = new TrackUploaderAsyncTask();
					// Only the two AISUtils-built sources set fullFeatures, which is handed to
					// GpxParser if the download turns out to be GPX.
					t.useFullFeatures();
					t.execute(theUrl);
				} else {
					Toast.makeText(getContext(),
							getString(R.string.error_url_format),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getContext(),
						getString(R.string.input_a_url_for_upload_new_track),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btnBeginTrackingCharter) {
			String id = chartertrackId.getText().toString().trim();
			String gpsiesRouteUrl = AISUtils.getCharterTrackUrl(id);
			if (!id.isEmpty()) {
				String theUrl = checkURL(gpsiesRouteUrl);
				if (theUrl != null) {
					TrackUploaderAsyncTask t = new TrackUploaderAsyncTask();
					t.useFullFeatures();
					t.execute(theUrl);
				} else {
					Toast.makeText(getContext(),
							getString(R.string.error_url_format),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getContext(),
						getString(R.string.input_a_url_for_upload_new_track),
						Toast.LENGTH_SHORT).show();
			}
		} else if(v.getId() == R.id.btnLoadTrack){
			// Loads a route from a file through the dialog, which gets this fragment as its
			// ResultActivity; the loaded track is added to the list, and no save call is made
			// here.
			new LoadRouteDialog<VTMTrack>(getContext(), this, new LoadRouteDialog.LoadRouteResult<VTMTrack>() {
				@Override
				public void onRouteLoaded(VTMTrack routeObjectLoaded) {
					adapter.addItem(routeObjectLoaded);
					adapter.notifyDataSetChanged();
				}

				@Override
				public VTMTrack parseKML(String content) {
					return VTMTrack.parse(content);
				}

				@Override
				public VTMTrack parseGPX(GPXDocument document) {
					// Tracks loaded from files always parse GPX with fullFeatures false.
					return VTMTrack.parse(document, false);
				}
			}).show();
		}
	}

	@Override
	public void onGpxNewTrackParsed(int trackIndex, GPXTrack track) {
		// Writes to mProgressDialog, so it depends on onGpxParseStarted having run.
		mProgressDialog.setMessage(getString(R.string.Finished_parsing_track) + track.getName());
	}

	@Override
	public void onGpxNewSegmentParsed(int segmentIndex, GPXSegment segment) {
		mProgressDialog.setMessage(getString(R.string.Parsing_track_segment)
				+ segmentIndex);
	}

	@Override
	public void onGpxParseStarted() {
		// Shown after the download task's own dialog has been dismissed in onPostExecute;
		// onGpxParseCompleted or onGpxParseError closes it.
		mProgressDialog = ProgressDialog.show(this.getContext(), "CalvaNia",
				getString(R.string.setting_new_track));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes each result to every registered listener in turn.
		for (BaseActivity.ActivityResultListener listener : activityResultListeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void addActivityResultListener(BaseActivity.ActivityResultListener listener) {
		this.activityResultListeners.add(listener);
	}

	@Override
	public void removeActivityResultListener(BaseActivity.ActivityResultListener listener) {
		this.activityResultListeners.remove(listener);
	}

	@Override
	public void startForResult(Intent intent, int requestCode){
		// Lets dialogs that hold this fragment start an activity whose result comes back through
		// onActivityResult above.
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onGpxParseCompleted(final GPXDocument document, boolean fullFeatures) {
		// The fullFeatures flag comes from the parser and goes straight to VTMTrack.parse.
		final VTMTrack track = VTMTrack.parse(document, fullFeatures);
		if (track != null) {
			// Saving runs on the application pool; the list update, the dialogs and the file
			// deletion happen in onPostExecute on the main thread.
			new AsyncTask<VTMTrack, Void, VTMTrack>() {
				@Override
				protected VTMTrack doInBackground(VTMTrack... params) {
					params[0].save();
					return params[0];
				}

				@Override
				protected void onPostExecute(VTMTrack result) {
					// Adds the captured track, the same object that doInBackground saved.
					adapter.addItem(track);
					adapter.notifyDataSetChanged();
					mProgressDialog.dismiss();
					AlertDialog.Builder alert = new AlertDialog.Builder(
							getContext())
							.setTitle(R.string.app_name)
							.setCancelable(false)
							.setTitle(getString(R.string.upload_success))
							.setMessage(getString(R.string.showng_track))
							.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface d, int i) {
											d.dismiss();
										}
									});
					alert.show();
					adapter.notifyDataSetChanged();
					// The downloaded GPX file is removed only after the track has been saved.
					downloadedFileName.delete();
				}
			}.executeOnExecutor(Application.getPool(), track);
		} else {
			// no track in the file: close the progress dialog as a parse error does
			onGpxParseError(null, null, -1, -1);
		}
	}

	@Override
	public void onGpxParseError(String errorTitle, String errorMessage,
			int start, int end) {
		// Needs mProgressDialog from onGpxParseStarted. The title, message and positions passed in
		// are not shown; the user sees a generic download error.
		mProgressDialog.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		alertDialogBuilder
				.setTitle(getString(R.string.error_downloading_files))
				.setMessage(getString(R.string.error_download))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		alertDialogBuilder.show();
	}

	/**
	 * AsyncTask used to download a remote kml or gpx file with gps track data
	 */
	private class TrackUploaderAsyncTask extends AsyncTask<String, Integer, String> {

		/**
		 * Last path segment of the URL, possibly replaced by the Content-Disposition name;
		 * onCancelled deletes the file with this name.
		 */
		private String fileName;
		/**
		 * Built when the task object is created, so the fragment must have a context at that
		 * moment.
		 */
		private ProgressDialog dialog = new ProgressDialog(getContext());
		private boolean fullFeatures;

		/**
		 * Must be called before execute; onPostExecute passes the flag to GpxParser.
		 */
		void useFullFeatures() {
			fullFeatures = true;
		}
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				if (sUrl[0] != null) {
					URL url = new URL(sUrl[0]);
					HttpURLConnection con = (HttpURLConnection) url
							.openConnection();
					// Connect timeout of 1000 ms; no read timeout is set.
					con.setConnectTimeout(1000);
					con.connect();

					// Goes on only with an active network and an HTTP 200 response; otherwise
					// control falls through to return null.
					if (isConnected(getContext(), con)) {
						// Everything after the last '/': a URL ending in "/path/route.kml" gives
						// "route.kml", and a query string stays part of the name.
						fileName = sUrl[0].substring(
								sUrl[0].lastIndexOf('/') + 1, sUrl[0].length());
						Log.i("filename", fileName);
						int kmlFind = fileName.toLowerCase().indexOf(".kml");
						// The index must be above zero, so ".kml" has to appear after the first
						// character of the name. Every other name goes to the generic branch,
						// which covers GPX.
						if (kmlFind > 0) {
							File root = FileBuilder.getRoot();
							File file = new File(root, fileName);
							long total = 0;
							int count;
							int lenghtOfFile = con.getContentLength();
							InputStream input = new BufferedInputStream(con
									.getInputStream());

							OutputStream output = new FileOutputStream(file);
							byte buffer[] = new byte[1024];
							while ((count = input.read(buffer)) != -1) {
								total += count;
								// Percentage of the content length: 512 of 2048 bytes gives 25.
								publishProgress((int) (total * 100 / lenghtOfFile));
								output.write(buffer, 0, count);
							}
							output.flush();
							output.close();
							input.close();
							downloadedFileName = FileBuilder.getFile(fileName);
							FileInputStream is = new FileInputStream(
									downloadedFileName);
							// Reads the saved file back line by line, adding a newline after each
							// line, to rebuild the text for VTMTrack.parse.
							Scanner scanner = new Scanner(is);
							StringBuilder stringBuilder = new StringBuilder("");
							int i = 0;
							while (scanner.hasNext()) {
								Log.d("log", i + "");
								stringBuilder.append(scanner.nextLine())
										.append("\n");
								i++;
							}
							final VTMTrack parsedTrack = VTMTrack.parse(stringBuilder.toString());
							if(parsedTrack != null){
								// Saved on this background thread; the adapter change is posted to
								// the main looper because views must not be touched from here.
								parsedTrack.save();
								// The list is changed on the main thread, ahead of onPostExecute.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										adapter.addItem(parsedTrack);
									}
								});
								// The KML file is deleted once it has been parsed and saved; the
								// "kml" marker tells onPostExecute to show success.
								FileBuilder.getFile(fileName).delete();
								return "kml";
							}else{
								// A null result makes onPostExecute show the connection error
								// message.
								return null;
							}
						} else {
							File root = FileBuilder.getRoot();
							int lenghtOfFile = con.getContentLength();
							// open the connection for reading
							InputStream input = new BufferedInputStream(con
									.getInputStream());

							// A header such as filename*=UTF-8''track.gpx is split on "''" and the
							// part after it, "track.gpx", becomes the name; a header without "''"
							// keeps the name taken from the URL.
							String contentDisposition = con
									.getHeaderField("Content-Disposition");
							if (contentDisposition != null)
								if (contentDisposition.contains("''")) {
									String filenameTemp = contentDisposition
											.split("''")[1];
									// keep only the name so the file stays inside the root folder
									fileName = new File(filenameTemp).getName();
								}

							File file = new File(root, fileName);
							long total = 0;
							int count;
							// create a new file, wil be writing to it
							OutputStream output = new FileOutputStream(file);
							byte buffer[] = new byte[1024];
							while ((count = input.read(buffer)) != -1) {
								total += count;
								// publishing the progress....
								publishProgress((int) (total * 100 / lenghtOfFile));
								output.write(buffer, 0, count);
							}
							output.flush();
							output.close();
							input.close();
							// Returns the saved name; onPostExecute parses the file only when the
							// name ends with ".gpx".
							return fileName;
						}
					}
				}
				else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// Reached when the connection check fails.
			return null;
		}

		/**
		 * The bar starts indeterminate and becomes determinate at the first progress update. Both
		 * the cancel button and the back press cancel the task, which then runs onCancelled
		 * instead of onPostExecute.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(getString(R.string.downloading_track_file));
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel(true);
						}
					});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
			dialog.setCancelable(true);
			dialog.setMax(100);
			dialog.show();
		}

		protected void onPostExecute(String result) {
			this.dialog.dismiss();

			// The title defaults to failure and becomes success only for KML; the dialog is shown
			// in the KML, IO-error and null cases only.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
			alertDialogBuilder
					.setTitle(getString(R.string.upload_unsuccess))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface diag, int i) {
									diag.dismiss();
								}
							});

			if (result != null) {
				if (result.equals("kml")) {
					alertDialogBuilder
							.setTitle(getString(R.string.upload_success));
					alertDialogBuilder
							.setMessage(getString(R.string.showng_track));
					alertDialogBuilder.show();
				} else if (result.endsWith(".gpx")) {
					try {
						downloadedFileName = FileBuilder.getFile(result);
						FileInputStream is = new FileInputStream(downloadedFileName);
						// The fragment is passed as the parser's listener, together with this
						// task's fullFeatures flag.
						new GpxParser(is, VTMRouteModuleFragment.this, null, fullFeatures).parse();
					} catch (IOException e) {
						alertDialogBuilder
								.setMessage(getString(R.string.filename_wrong));
						alertDialogBuilder.show();
					}
				}
			} else {
				alertDialogBuilder
						.setMessage(getString(R.string.connection_error_verify_url));
				alertDialogBuilder.show();
			}
			// A result that is neither "kml" nor ends in ".gpx" reaches this point without any
			// dialog being shown.
			adapter.notifyDataSetChanged();
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// setting progress percentage
			dialog.setIndeterminate(false);
			// Stays within 0 to 100 because of setMax in onPreExecute.
			dialog.setProgress(progress[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				// fileName can still be null if the task is cancelled before the name is set; any
				// exception is caught and logged.
				boolean isDeleted = FileBuilder.getFile(fileName).delete();
				Log.i("oncancel", "isDeleted: " + fileName + " : " + isDeleted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGpxNewMetadataParsed(GPXMetadata metadata) {

	}

	@Override
	public void onGpxNewWayPointParsed(int number, GPXWayPoint wayPoint) {

	}

	@Override
	public void onGpxNewRoutePointParsed(int number, GPXRoutePoint routePoint) {

	}

	@Override
	public void onGpxNewRouteParsed(int number, GPXRoute route) {
		mProgressDialog.setMessage(getString(R.string.finished_parsing_route)+ route.getName());
	}

	@Override
	public void onGpxNewTrackPointParsed(int number, GPXTrackPoint trackPoint) {

	}

	/**
	 * Public helper that parses KML text with VTMTrack.parse; nothing in this class calls it.
	 */
	public VTMTrack parseKml(String str) {
		Log.i("log", "String size: " + str.length());
		return VTMTrack.parse(str);
	}

	/**
	 * Returns true only with an active network and an HTTP 200 response; getResponseCode can do
	 * network I/O, and here it is called from doInBackground.
	 */
	public static boolean isConnected(Context context, HttpURLConnection con) {
		ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo conInfo = conman.getActiveNetworkInfo();
		// With no active network it returns false without touching the connection.
		if (conInfo != null) {
			try {
				if (conInfo.isConnected() && con.getResponseCode() == 200) {
					return true;
				}

			} catch (IOException e) {
				Log.i("warning", "Error checking internet connection", e);
			}
		}
		return false;
	}

	// handler for click on a route list
	@Override
	public void onDriveClick(final VTMTrack track) {
		// Driving is refused while the auto-route module is both active and building.
		if (AutoRouteModule.isActive() && AutoRouteModule.isBuilding()) {
			Toast.makeText(getContext(),
					R.string.can_not_overlap_autoroute,
					Toast.LENGTH_LONG).show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					getContext())
					.setTitle(R.string.app_name)
					.setCancelable(false)
					.setTitle(getString(R.string.drive_track))
					.setMessage(getString(R.string.confirm_drive))
					.setPositiveButton(getString(R.string.yes_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int i) {
									
									Intent driveTrack = new Intent();
									driveTrack.setAction(BROADCAST_DRIVE_TRACK);
									// Only the track ID is broadcast, and then the hosting
									// activity is finished.
									driveTrack.putExtra("trackId", track.getId());
									getContext().sendBroadcast(driveTrack);
									
									getActivity().finish();
								}
							})
					.setNegativeButton(getString(R.string.no_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int i) {
									d.dismiss();
								}
							});
			alert.show();
		}
	}

	@Override
	public void onDeleteClick(final VTMTrack track) {
		AlertDialog.Builder alert = new AlertDialog.Builder(
				getContext())
				.setTitle(R.string.app_name)
				.setCancelable(false)
				.setTitle(getString(R.string.delete_track))
				.setMessage(getString(R.string.confirm_delete_track))
				.setPositiveButton(getString(R.string.yes_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int i) {
								d.dismiss();
								localDataSource =  VTMLocalDataSource.getInstance();
								try {
									// The adapter changes only when the data source reports the
									// track deleted; an SQLiteException is logged with no message
									// to the user.
									if (localDataSource.deleteTrack(track)) {
										adapter.removeItem(track);
										adapter.notifyDataSetChanged();
									} else {
										Toast.makeText(
												getContext(),
												getString(R.string.error_deleting),
												Toast.LENGTH_LONG).show();
									}
								} catch (SQLiteException e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton(getString(R.string.no_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int i) {
								d.dismiss();
							}
						});

		alert.show();
	}

	@Override
	public void onEditClick(final VTMTrack track) {
		final EditText input = new EditText(this.getContext());
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

		builder.setCancelable(true);
		builder.setTitle(R.string.edit_btn);
		builder.setView(input);
		// The marker suffix is hidden in the editor and added back below if the old name had it.
		input.setText(track.getName().replace("/Di/Fe/Ren/Cia/", ""));
		input.setSelection(input.getText().length()); // set cursor position

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					String newName;
					if (track.getName().contains("/Di/Fe/Ren/Cia/")) {
						newName = input.getText().toString()
								.concat("/Di/Fe/Ren/Cia/");
					} else {
						newName = input.getText().toString();
					}

					// Input that is empty or only whitespace closes the dialog without renaming.
					if (!input.getText().toString().trim().isEmpty()) {

						int renamed = 0;
						localDataSource = VTMLocalDataSource.getInstance();
						try {
							renamed = localDataSource.renameTrack(track, newName);
							// renameTrack returns a count; only a positive count updates the
							// adapter item, which is found by track ID.
							if (renamed > 0) {
								int dataSetIndex = adapter.getItemPosition(track.getId());
								adapter.getItem(dataSetIndex).setName(newName);
								adapter.notifyDataSetChanged();
								Toast.makeText(getContext(),
										getString(R.string.be_rename),
										Toast.LENGTH_SHORT).show();
							} else
								Toast.makeText(getContext(),
										getString(R.string.cannot_rename),
										Toast.LENGTH_SHORT).show();

						} catch (SQLiteException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					} else {
						dialog.dismiss();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}

	@Override
	public void onSendClick(VTMTrack track) {
		Settings settings = Settings.getInstance();
		// Sending needs both a valid stored email and the send-routes setting; if either check
		// fails a toast is shown.
		if (!Validator.isValidEmail(settings.getEmail())
				|| !settings.getSendRoutesEnabled()) {
			Toast.makeText(getContext(),
					R.string.you_are_not_allowed_to_send_route,
					Toast.LENGTH_LONG).show();
		} else {
			final SendRouteDialog<VTMTrack> sendDialog = new SendRouteDialog<VTMTrack>(
					getContext(),this, track);
			sendDialog.show();
		}
	}

	/**
	 * Static check against the platform email pattern, returning false for null; onSendClick uses
	 * Validator rather than this method.
	 */
	public static boolean isValidEmail(CharSequence target) {
		return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Adds "http://" when missing and returns the url if it is valid,
	 * otherwise null.
	 */
	private String checkURL(String url) {
		// add "http://" if need to validate the url
		if (!url.startsWith("http")) {
			url = "http://" + url;
		}

		// Checked against the platform web-URL pattern; a null result makes the callers show the
		// URL-format toast.
		if (Patterns.WEB_URL.matcher(url).matches()) {
			return url;
		}
		return null;
	}
}
