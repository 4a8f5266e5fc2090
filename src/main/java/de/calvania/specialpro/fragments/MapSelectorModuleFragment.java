/*
 * Lets the user pick a country map from a spinner and makes sure both its map file and its data
 * file are ready before the choice can be applied. Each selection starts a background check (load
 * the country's config, search for the map if it is missing), and the UI-thread result then shows
 * the map path and info text, or warns. It then either does nothing more (data already loaded),
 * parses the local data file, or offers a DownloadManager download. The download finishes through
 * downloadReceiver, which renames the ".tmp" file and starts parsing. Parsing reads the zipped
 * data file in a second task with an ETA progress dialog, then deletes the data file. Confirming
 * applies the country to Settings and restarts the map activity.
 */
package de.calvania.specialpro.fragments;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.check.CheckFilesActivity;
import de.calvania.specialpro.adapters.MapListAdapter;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.CountryCheck;
import de.calvania.specialpro.files.CountryConfig;
import de.calvania.specialpro.files.FileLoader;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.ETA;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;
import de.calvania.specialpro.utils.zip4j.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * The countryConfig field links the steps: the check task stores it once a map is found, and
 * applyCountry, the download receiver and the parse task read it later, so they act on the last
 * country whose map was found.
 */
public class MapSelectorModuleFragment extends BaseModuleFragment implements View.OnClickListener {

	private static final Logger log = Logger.getLogger(Country.class);

	private AppCompatSpinner mapSpinner;
	private AppCompatEditText filesLocationPath;
	private FrameLayout progressBarPanel;
	private AppCompatButton btnSelectMap;
	private AppCompatButton btnExit;
	private AppCompatTextView mapInfo;

	private MapListAdapter mapListAdapter;
	/**
	 * Set only by the check task or the GERMANY dialog, so it stays null until one of them has
	 * run.
	 */
	private CountryConfig countryConfig;
	/**
	 * Spinner dialog for a running download; it cannot be cancelled and is hidden by
	 * downloadReceiver when the download ends.
	 */
	private ProgressDialog waitingDialog;
	/**
	 * Holds the id returned by DownloadManager.enqueue so downloadReceiver can ignore completions
	 * of other downloads; -1 until a download is started.
	 */
	private long downloadRequestId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_module_map_selector, container, false);

		mapSpinner = root.findViewById(R.id.listAvailableMaps);
		filesLocationPath = root.findViewById(R.id.filesLocationPath);
		progressBarPanel = root.findViewById(R.id.progressBarPanel);
		btnSelectMap = root.findViewById(R.id.btnSelectMap);
		btnExit = root.findViewById(R.id.btnExit);
		mapInfo = root.findViewById(R.id.mapInfo);

		// Items are added in Country.values() order, so a spinner position equals the country's
		// ordinal, which setSelected and setSelection rely on.
		mapListAdapter = new MapListAdapter(getActivity());

		for (Country country : Country.values()) {
			mapListAdapter.add(country);
		}

		Country countrySelected = Settings.getInstance().getCountrySelected();

		// The adapter's selected country is the one stored in Settings. Later code compares
		// against it to decide whether the select button is useful, and falls back to it to reset
		// the spinner.
		mapListAdapter.setSelected(countrySelected.ordinal());

		mapInfo.setMovementMethod(new ScrollingMovementMethod());

		// The receiver is registered for every download completion and filtered by id in
		// onReceive. onDestroy unregisters it, so the two calls must stay paired.
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		getActivity().registerReceiver(downloadReceiver, intentFilter);

		// Keeps the screen on while the fragment is shown, which covers long downloads and
		// parsing.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		waitingDialog = new ProgressDialog(getActivity());
		waitingDialog.setTitle(getString(R.string.downloading_system_files));
		waitingDialog.setCancelable(false);
		waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitingDialog.setIndeterminate(true);

		// Listeners are attached before the adapter and selection are set, so the listener is
		// already in place when the spinner reports its first selection.
		configureEvents();

		mapSpinner.setAdapter(mapListAdapter);
		mapSpinner.setSelection(countrySelected.ordinal());

		return root;

	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreateView; without it the activity would leak the
		// receiver.
		getActivity().unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	@Override
	public void reloadStrings() {

	}

	private void configureEvents() {

		mapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every selection change starts a new asynchronous check for the chosen country.
				configureCountryDataInformation(mapListAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnSelectMap.setOnClickListener(this);
		btnExit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int viewID = v.getId();

		if (viewID == R.id.btnSelectMap) {

			// Reads countryConfig, so it relies on a check having completed for the current
			// selection.
			log.info("map selection changed to "
					+ countryConfig.getCountry().getCountryName());

			// Applies the spinner's current item together with the countryConfig found for it,
			// then asks the user to reload.
			applyCountry(mapListAdapter.getItem(mapSpinner.getSelectedItemPosition()));

			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
			                                          .setMessage(R.string.map_selector_reload_map)
			                                          .setCancelable(false)
			                                          .setPositiveButton(R.string.ok,
					                                          new DialogInterface.OnClickListener() {
						                                          @Override
						                                          public void onClick(
								                                          DialogInterface dialog,
								                                          int which) {
							                                          // FLAG_ACTIVITY_CLEAR_TOP brings the map activity to
							                                          // the front and clears the activities above it, so
							                                          // the map reloads with the new country.
							                                          Intent i = Module.makeMapIntent(
									                                          getActivity());
							                                          i.addFlags(
									                                          Intent.FLAG_ACTIVITY_CLEAR_TOP);
							                                          startActivity(i);
						                                          }
					                                          })
			                                          .show();

		}

		if (viewID == R.id.btnExit) {
			getActivity().finish();
		}

	}

	/**
	 * Writes the map and data file paths from countryConfig under the country code, switches the
	 * current country, turns the fuel engine off and persists both Settings and the config. The
	 * countryConfig field must therefore already describe this country.
	 */
	private void applyCountry(Country country) {
		Settings settings = Settings.getInstance();
		settings.setCountryDir(country.getCountryCode(),
				countryConfig.getMapFile().getAbsolutePath(),
				countryConfig.getDatFile().getAbsolutePath());
		settings.changeCountry(country.getCountryCode());
		settings.setFuelEngineEnabled(false);
		settings.save();
		CountryConfig.saveConfig(countryConfig);
	}

	private void configureCountryDataInformation(final Country country) {

		// Runs on Application.getPool(); the spinner is disabled until onPostExecute re-enables
		// it, which blocks a second selection while a check is running.
		new AsyncTask<Country, Void, CountryConfig>() {

			@Override
			protected void onPreExecute() {
				progressBarPanel.setVisibility(View.VISIBLE);
				mapSpinner.setEnabled(false);
			}

			@Override
			protected CountryConfig doInBackground(Country... countries) {

				Country country = countries[0];

				log.info("check %s files", country.getCountryName());

				CountryCheck check = CountryCheck.getInstance();

				// If the configured map file is missing, findMapDirectory tries to locate the map
				// elsewhere. The second isMapDownloaded call only logs the final result.
				CountryConfig config = CountryConfig.loadCountry(country);

				if (!check.isMapDownloaded(config)) {
					log.info("map not found in %s. Searching for map.", config.getMapFile());
					config.findMapDirectory();
				}

				log.info("Map in %s found = %s", config.getMapFile(),
						check.isMapDownloaded(config));

				return config;
			}

			@Override
			protected void onPostExecute(final CountryConfig countryConfig) {

				boolean mapOk = false;

				CountryCheck check = CountryCheck.getInstance();

				// The map check is repeated on the UI thread against the returned config to choose
				// between the found and missing branches.
				if (check.isMapDownloaded(countryConfig)) {
					mapOk = true;

					log.info("Country %s is selectable", countryConfig.getCountry().getCountryName());

					filesLocationPath.setText(countryConfig.getMapFile().getAbsolutePath());
					// Shows the section of info.txt next to the map for the current UI language;
					// see getInfoFileContent.
					mapInfo.setText(
							getInfoFileContent(countryConfig.getMapFile().getParentFile(),
									Settings.getInstance().getLanguage().getCode()));

					// Only a found map replaces the shared config, so a failed check keeps the
					// previous one.
					MapSelectorModuleFragment.this.countryConfig = countryConfig;

				} else {

					// Without a map the country cannot be applied, so the select button stays
					// disabled.
					btnSelectMap.setEnabled(false);

					// For GERMANY the user is offered a switch to the file check screen instead of
					// only an error message.
					if (countryConfig.getCountry() == Country.GERMANY) {
						new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
						                                          .setMessage(
								                                          R.string.calvania_need_map)
						                                          .setPositiveButton(R.string.ok,
								                                          new DialogInterface.OnClickListener() {
									                                          @Override
									                                          public void onClick(
											                                          DialogInterface dialog,
											                                          int which) {
										                                          // Stores and applies GERMANY even though its map is
										                                          // missing. The new task then starts with that
										                                          // setting, and this activity is finished.
										                                          MapSelectorModuleFragment.this.countryConfig = countryConfig;
										                                          applyCountry(
												                                          Country.GERMANY);
										                                          Intent i = new Intent(
												                                          getActivity(),
												                                          CheckFilesActivity.class);
										                                          i.addFlags(
												                                          Intent.FLAG_ACTIVITY_CLEAR_TOP);
										                                          i.addFlags(
												                                          Intent.FLAG_ACTIVITY_NEW_TASK);
										                                          startActivity(i);
										                                          getActivity().finish();
										                                          dialog.dismiss();
									                                          }
								                                          })
						                                          .setNegativeButton(R.string.cancel,
								                                          new DialogInterface.OnClickListener() {
									                                          @Override
									                                          public void onClick(
											                                          DialogInterface dialog,
											                                          int which) {
										                                          dialog.dismiss();
									                                          }
								                                          })
						                                          .show();
					} else {
						log.info("Country %s can not be selected. Map not found.",
								countryConfig.getCountry().getCountryName());

						// Other countries only get a message, and the path and info fields are
						// cleared.
						filesLocationPath.setText(R.string.map_selector_map_not_found);
						mapInfo.setText("");

						new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
						                                          .setMessage(
								                                          R.string.map_not_found_buy_on)
						                                          .setPositiveButton(R.string.ok,
								                                          new DialogInterface.OnClickListener() {
									                                          @Override
									                                          public void onClick(
											                                          DialogInterface dialog,
											                                          int which) {
										                                          dialog.dismiss();
									                                          }
								                                          })
						                                          .show();
					}

				}

				if (mapOk) {

					// Three cases are handled in order: data already loaded in memory, data file
					// present on disk, or neither, which needs a download.
					if (check.isDataLoaded(countryConfig.getCountry())) {
						log.info("Data for Country %s is already loaded",
								countryConfig.getCountry().getCountryName());

						// The button is enabled only when the checked country differs from the one
						// currently stored, since re-applying the same country would change
						// nothing.
						btnSelectMap.setEnabled(countryConfig.getCountry() != mapListAdapter
								.getSelected());

					} else if (check.isDataDownloaded(countryConfig)) {

						log.info("Data for Country %s is already downloaded",
								countryConfig.getCountry().getCountryName());

						// Parsing also enables the button when it succeeds, in its onPostExecute.
						parseFile(countryConfig);

					} else {
						log.info("Data for Country %s not found. Download is needed.",
								countryConfig.getCountry().getCountryName());

						new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
						                                          .setMessage(
								                                          R.string.calvania_need_download)
						                                          .setPositiveButton(
								                                          R.string.yes_button,
								                                          new DialogInterface.OnClickListener() {
									                                          @Override
									                                          public void onClick(
											                                          DialogInterface dialog,
											                                          int which) {
										                                          // Stores the enqueue id before showing the wait
										                                          // dialog, so downloadReceiver can recognise this
										                                          // download.
										                                          downloadRequestId = downloadDataFile(
												                                          countryConfig.getCountry(),
												                                          countryConfig.getDatFile());

										                                          // Failures while showing the dialog are ignored; the
										                                          // download continues either way.
										                                          try {
											                                          if (waitingDialog != null) {
												                                          waitingDialog.show();
											                                          }
										                                          } catch (
												                                          Exception e) {
										                                          }
									                                          }
								                                          })
						                                          .setNegativeButton(
								                                          R.string.no_button,
								                                          new DialogInterface.OnClickListener() {
									                                          @Override
									                                          public void onClick(
											                                          DialogInterface dialog,
											                                          int which) {
										                                          // Declining resets the spinner to the stored
										                                          // country. Through the item listener this runs the
										                                          // check again for that country.
										                                          mapSpinner
												                                          .setSelection(
														                                          mapListAdapter
																                                          .getSelected()
																                                          .ordinal());
										                                          dialog.dismiss();
									                                          }
								                                          })
						                                          .show();
					}

				}

				// Runs in every branch, so the spinner is always re-enabled after a check.
				progressBarPanel.setVisibility(View.GONE);
				mapSpinner.setEnabled(true);

			}

		}
				.executeOnExecutor(Application.getPool(), country);

	}

	/**
	 * Runs on the main thread when any DownloadManager download completes.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to -1 when the intent carries no id.
			long downloadID =
					intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			if (downloadID == downloadRequestId) {

				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadID);
				DownloadManager manager =
						(DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

				// Queries the download's row to learn whether it succeeded; a null cursor or an
				// empty result ends handling silently.
				Cursor c = manager.query(query);
				if (c != null) {
					if (c.moveToFirst()) {
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

						if (waitingDialog != null && waitingDialog.isShowing()) {
							waitingDialog.hide();
						}

						// On success the finished ".tmp" file replaces the data file and parsing
						// starts. On failure the spinner returns to the stored country and a toast
						// is shown.
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							log.info("Data successful for file %s", countryConfig.getDatFile());

							// The download is stored next to the data file with a ".tmp" suffix
							File tmpFile = new File(countryConfig.getDatFile().getParentFile(),
									countryConfig.getDatFile().getName() + ".tmp");
							// DownloadManager wrote to the ".tmp" name chosen in downloadDataFile,
							// so this rename is what makes isDataDownloaded and parseFile see the
							// data.
							tmpFile.renameTo(countryConfig.getDatFile());
							parseFile(countryConfig);
						} else {
							log.error("Data failed for file %s", countryConfig.getDatFile());
							mapSpinner.setSelection(mapListAdapter.getSelected().ordinal());
							Toast.makeText(getContext(), R.string.error_downloading_files,
									Toast.LENGTH_SHORT).show();

						}

					}
				}
			}

		}
	};

	/**
	 * Queues a download of the country's data file URL into "<target name>.tmp" in the target's
	 * folder and returns the DownloadManager id. The log line reads the countryConfig field, not
	 * the country argument.
	 */
	private long downloadDataFile(Country country, File target) {

		log.info("Download for %s launched in %s", countryConfig.getCountry().getCountryName(),
				target);

		DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Request request =
				new DownloadManager.Request(Uri.parse(country.getDatFileUrl()));
		// Wi-Fi, mobile networks and roaming are all allowed, so the download is not held back by
		// network type.
		request.setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(true);
		request.setTitle(target.getName());

		request.setDestinationUri(Uri.fromFile(new File(target.getParentFile(), target.getName() + ".tmp")));
		// Hidden from the system downloads list; completion is observed only through
		// downloadReceiver.
		request.setVisibleInDownloadsUi(false);

		return dm.enqueue(request);

	}

	/**
	 * Reads info.txt from dir as UTF-8 and returns the section for language. Example: content
	 * "##*en Hello##*de Hallo" with language "de" splits into "", "en Hello" and "de Hallo"; the
	 * last matches, its first two characters are dropped and the rest is trimmed, giving "Hallo".
	 */
	private String getInfoFileContent(File dir, String language) {
		try {
			File infoFile = new File(dir, "info.txt");
			String content = FileUtils.readFileToString(infoFile, Charset.forName("UTF-8"));

			// Sections are separated by "##*" and start with the language code
			String[] contents = content.split("##\\*");

			for (String languageContent : contents) {
				if (languageContent.startsWith(language)) {
					// Always removes exactly two characters, whatever the length of language.
					return languageContent.substring(2, languageContent.length()).trim();
				}
			}

			// Without a matching section the whole file is shown.
			return content;

		} catch (IOException e) {
			// A missing or unreadable file yields null, which is passed straight to setText.
			return null;
		}

	}

	/**
	 * Opens the zipped data file and hands the stream to the parsing task. Only errors from
	 * opening it or starting the task are caught here; errors during loading are handled inside
	 * the task.
	 */
	private void parseFile(final CountryConfig countryConfig) {

		log.info("Start parsing data file: %s", countryConfig.getDatFile());

		try {
			parseFile(
					ZipUtils.read(countryConfig.getDatFile()),
					countryConfig.getCountry().getCountryCode(),
					countryConfig.getDatFile().getName());
		} catch (Throwable e1) {
			e1.printStackTrace();

			log.error(e1, "Error parsing data file: %s", countryConfig.getDatFile());

			// A file that cannot be opened is deleted, so the next check sees the data as not
			// downloaded and offers a new download.
			try {
				log.info("Deleted corrupt file: %s = %s", countryConfig.getDatFile(),
						countryConfig.getDatFile().delete());
			} catch (Exception e) {
				e.printStackTrace();
				log.error(e, "Error deleting corrupt file: %s", countryConfig.getDatFile());
			}

		}

	}

	private void parseFile(
			final InputStream dataFileInputStream, final String countryCode,
			final String dataFileName) {
		// Background load of the data stream with a progress dialog fed by ETA callbacks. The task
		// reads the countryConfig field for logging, for deleting the data file and for the button
		// state.
		new AsyncTask<Object, Object, Boolean>() {

			ProgressDialog dialog;
			// total, progress and estimatedTimeLeft are written by the ETA listener and read in
			// onProgressUpdate.
			private long total;
			private long progress;
			private int estimatedTimeLeft;
			private String baseMessage;
			private long lastUpdate;
			ETA.ETAListener etaL;

			ETA eta = ETA.get();

			@Override
			protected void onPreExecute() {
				baseMessage = getActivity().getString(R.string.wait_loading_data);

				// The two %02d placeholders receive minutes and seconds in onProgressUpdate.
				baseMessage = baseMessage + "\nETA %02d:%02ds";

				dialog = new ProgressDialog(getActivity());
				dialog.setTitle(R.string.app_name);
				dialog.setIndeterminate(false);
				dialog.setCancelable(false);
				// The maximum starts at 0 and is replaced by the total reported by ETA.
				dialog.setMax(0);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMessage(getActivity().getString(R.string.wait_loading_data));
				dialog.show();

				etaL = new ETA.ETAListener() {

					@Override
					public void onETAUpdated(String message, long timeLeft, long currentProgress, long totalProgress) {
						progress = currentProgress;
						total = totalProgress;
						estimatedTimeLeft = (int) timeLeft;

						// publishProgress moves the update to the UI thread, where
						// onProgressUpdate runs.
						publishProgress();
					}
				};

				// Registered for the length of the load; onPostExecute removes it again.
				ETA.addListener(etaL);

			}

			@Override
			protected void onProgressUpdate(Object... values) {
				// Progress values are cast to int for the dialog.
				dialog.setMax((int) total);
				dialog.setProgress((int) progress);

				// lastUpdate starts at 0, so the first update with a positive estimate is shown
				// immediately.
				long now = SystemClock.elapsedRealtime();

				// Refresh the ETA text at most once per second
				if (now - lastUpdate >= 1000L) {
					if (estimatedTimeLeft > 0) {
						lastUpdate = now;

						// estimatedTimeLeft is in milliseconds. Example: 125000 gives 125 seconds,
						// so 2 minutes and 5 seconds, shown as "ETA 02:05s".
						int seconds = estimatedTimeLeft / 1000;
						int minutes = seconds / 60;
						seconds = seconds - (minutes * 60);

						dialog.setMessage(String.format(baseMessage, minutes, seconds));
					}

				}

			}

			@Override
			protected Boolean doInBackground(Object... args) {
				boolean loadedOk = true;

				// Any throwable from FileLoader.loadData counts as a failed load.
				try {
					loadedOk =
							FileLoader.loadData(
									countryCode,
									dataFileInputStream,
									dataFileName);

				} catch (Throwable t) {
					loadedOk = false;
					log.error(t, "Error parsing data file: %s", countryConfig.getDatFile());
				}

				// The data file is deleted after every load attempt, successful or not.
				try {

					if (!countryConfig.getDatFile().delete()) {
						if (!loadedOk) {
							log.warn("Error deleting corrupt file: %s", countryConfig.getDatFile());
						}
					} else {
						log.warn("Unable to delete file: %s", countryConfig.getDatFile());
					}

				} catch (Exception e) {
					log.error(e, "Error deleting corrupt file: %s. %s", countryConfig.getDatFile());
				}

				return loadedOk;
			}

			@Override
			protected void onPostExecute(Boolean result) {

				try {
					dialog.dismiss();
				} catch (Exception e) {
				}

				// The listener is removed here, so it is always unregistered once the task
				// finishes.
				ETA.removeListener(etaL);
				boolean streetsLoadedOk = result;

				// On success the select button is enabled only if the loaded country differs from
				// the stored one. On failure the spinner returns to the stored country and a toast
				// is shown.
				if (streetsLoadedOk) {

					btnSelectMap.setEnabled(mapListAdapter.getSelected() != countryConfig
							.getCountry());

				} else {
					mapSpinner.setSelection(mapListAdapter.getSelected().ordinal());
					Toast.makeText(getContext(), R.string.error_downloading_files,
							Toast.LENGTH_SHORT).show();
				}

			}
		}.executeOnExecutor(Application.getPool());
	}

}
