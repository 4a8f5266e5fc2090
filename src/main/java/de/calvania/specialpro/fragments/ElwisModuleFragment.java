/*
 * Builds the settings screen for the ELWIS notices module and the Pegel data. It fills switches,
 * spinners and labels from the shared Settings singleton through loadElwisSettings, and writes
 * them back in saveElwisSettings when the save button is pressed. Picking a language switches the
 * app locale at once, relabels the views and rebuilds the localized spinners. The manual update
 * button starts LoadElwisInfoAsyncTask, which fetches a JSON document on a background thread,
 * replaces the stored events in LocalDataSource with the parsed messages, and then stamps the
 * last-update date. pegelUpdateDate, taken at construction, is the baseline against which a newly
 * downloaded Pegel file is detected.
 */
package de.calvania.specialpro.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.models.elwis.ElwisEvent;
import de.calvania.specialpro.modules.ElwisModule;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.preferences.Language;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click and checked-change listener for its own views; onClick and onCheckedChanged
 * tell the sources apart by view id.
 */
public class ElwisModuleFragment extends BaseModuleFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private static final Logger log = Logger
			.getLogger(ElwisModuleFragment.class);
	private static final String TAG = "Prueba";

	/**
	 * Shared settings object; every load and save here goes through it, and LoadElwisInfoAsyncTask
	 * writes the last-update date into it.
	 */
	private final Settings settings = Settings.getInstance();

	private Button btnDownloadPegelData;
	private Button btnUpdateHandly;
	private Button btn_exit;
	private Button btnSave;
	private Spinner spinnerCountries;
	private Spinner spinnerLanguage;
	private Spinner spinnerDays;
	private SwitchCompat switchPegelServiceStatus;
	private SwitchCompat elwisStatus;
	private SwitchCompat lockOperation;
	private SwitchCompat newsWithLimitations;
	private TextView lastUpdate;
	private TextView lastPegelUpdate;
	private TextView texLenguaje;
	private TextView textMessagesFor;
	private TextView textMessagesFrom;

	private RelativeLayout relativeLayoutBuy;
	private RelativeLayout relativeLayoutFunctions;

	/**
	 * Pending flags set by saveElwisSettings and cleared once the matching PegelModule call has
	 * run.
	 */
	private boolean dataChanged = false;
	private boolean statusChanged = false;

	/**
	 * Pegel file timestamp as reported by PegelModule, -1 when no file exists; compared with the
	 * current value to notice a new download.
	 */
	private long pegelUpdateDate;

	/**
	 * Action of the broadcast sent after saving, so that receivers registered for it can rebuild
	 * the ELWIS layer.
	 */
	public static final String BROADCAST_ELWIS_LAYER = "de.calvania.android.activities.MapActivity.ELWIS_LAYER";

	public ElwisModuleFragment() {
		// Captured before any download can start from this screen, so a later download shows up as
		// a different value.
		this.pegelUpdateDate = PegelModule.getLastFileUpdateDate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_module_elwis,
				container, false);

		ImageView elwisLogo = (ImageView) rootView.findViewById(R.id.logo_wsv);
		relativeLayoutBuy = (RelativeLayout) rootView
                .findViewById(R.id.linearLayout);
		relativeLayoutFunctions = (RelativeLayout) rootView
                .findViewById(R.id.relativeLayout);
		elwisStatus = (SwitchCompat) rootView.findViewById(R.id.elwisStatus);
		lockOperation = (SwitchCompat) rootView
                .findViewById(R.id.switchLockOperation);
		newsWithLimitations = (SwitchCompat) rootView
                .findViewById(R.id.switchWithLimitations);
		spinnerCountries = (Spinner) rootView
                .findViewById(R.id.spinnerCountries);
		spinnerLanguage = (Spinner) rootView.findViewById(R.id.spinnerLenguage);
		spinnerDays = (Spinner) rootView.findViewById(R.id.spinnerDays);
		btnUpdateHandly = (Button) rootView.findViewById(R.id.btnUpdateHandly);
		btnSave = (Button) rootView.findViewById(R.id.buttonSave);
		lastUpdate = (TextView) rootView.findViewById(R.id.lastUpdate);
		texLenguaje = (TextView) rootView.findViewById(R.id.texLenguaje);
		textMessagesFor = (TextView) rootView.findViewById(R.id.textMessagesFor);
		textMessagesFrom = (TextView) rootView
				.findViewById(R.id.textMessagesFrom);
		btn_exit = (Button) rootView.findViewById(R.id.btn_exit);
		btnDownloadPegelData = (Button) rootView
                .findViewById(R.id.btnDownloadPegelData);
		switchPegelServiceStatus = (SwitchCompat) rootView
				.findViewById(R.id.switchPegelServiceStatus);
		lastPegelUpdate = (TextView) rootView.findViewById(R.id.lastPegelUpdate);
		ImageView imageViewBuy = (ImageView) rootView.findViewById(R.id.buy);

		// Runs before the checked-change listeners are attached further down, so restoring the
		// saved switch states here raises none of the info dialogs.
		loadElwisSettings();

		// Entries come from string-array resources, so they follow the current locale; the
		// language listener below rebuilds the country and day adapters the same way.
		ArrayAdapter<CharSequence> adapterCountries = ArrayAdapter
				.createFromResource(getActivity(), R.array.array_countries,
						android.R.layout.simple_spinner_item);
		adapterCountries
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountries.setAdapter(adapterCountries);

		ArrayAdapter<CharSequence> adapterLanguage = ArrayAdapter
				.createFromResource(getActivity(), R.array.array_language,
						android.R.layout.simple_spinner_item);
		adapterLanguage
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage.setAdapter(adapterLanguage);

		ArrayAdapter<CharSequence> adapterDays = ArrayAdapter
				.createFromResource(getActivity(), R.array.array_days,
						android.R.layout.simple_spinner_item);
		adapterDays
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDays.setAdapter(adapterDays);

		imageViewBuy.setOnClickListener(this);
		elwisLogo.setOnClickListener(this);
		elwisStatus.setOnCheckedChangeListener(this);
		lockOperation.setOnCheckedChangeListener(this);
		newsWithLimitations.setOnCheckedChangeListener(this);
		btnUpdateHandly.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btnDownloadPegelData.setOnClickListener(this);

		// Spinner position and Language ordinal are used interchangeably, so array_language must
		// list the languages in the enum's order.
		spinnerLanguage
				.setSelection(settings.getLanguage().ordinal());
		spinnerLanguage
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						Language language = Language.values()[position];
						settings.setLanguage(language);
						// The new locale goes to the process default and to the activity's base
						// resources before anything is relabelled, so getString and the resource
						// arrays below resolve in that language.
						Locale locale = language.getLocale();
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getActivity()
								.getBaseContext()
								.getResources()
								.updateConfiguration(
										config,
										getActivity().getBaseContext()
												.getResources()
												.getDisplayMetrics());
						reloadStrings();

						// Building new adapters is what relocalizes the country and day entries;
						// loadElwisSettings afterwards sets their selections again from the stored
						// settings.
						ArrayAdapter<CharSequence> adapterCountries = ArrayAdapter
								.createFromResource(getActivity(),
										R.array.array_countries,
										android.R.layout.simple_spinner_item);
						adapterCountries
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerCountries.setAdapter(adapterCountries);

						ArrayAdapter<CharSequence> adapterDays = ArrayAdapter
								.createFromResource(getActivity(),
										R.array.array_days,
										android.R.layout.simple_spinner_item);
						adapterDays
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerDays.setAdapter(adapterDays);

						// This also resets every other control to its stored value, so unsaved
						// edits on this screen are replaced.
						loadElwisSettings();

						// Notifies the inherited listener, when one is set, only after this screen
						// has been relabelled.
						if (listener != null) {
							listener.onLanguageChanged();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the module's active state is checked again each time the screen
		// returns to the foreground.
		activateModule();
	}

	@Override
	public void reloadStrings() {
		// Relabels the views in the current locale; the ELWIS date text is rebuilt from the stored
		// string, and the Pegel date goes through updateDate.
		elwisStatus.setText(R.string.elwis_status);
		lockOperation.setText(R.string.lock_operation);
		newsWithLimitations.setText(R.string.news_with_limitations);
		lastUpdate.setText(getString(R.string.last_update).concat(" ").concat(settings.getElwisLastUpdateDate()));
		texLenguaje.setText(R.string.messages_lenguage);
		textMessagesFor.setText(R.string.messages_for);
		textMessagesFrom.setText(R.string.messages_from);
		btnSave.setText(R.string.action_save_and_continue);
		btn_exit.setText(R.string.btn_exit);
		btnDownloadPegelData.setText(R.string.btn_download_pegel_data);
		updateDate(PegelModule.getLastFileUpdateDate());
	}

	/**
	 * Persists the screen in two phases: first the Pegel flag and any file change, which may
	 * trigger a PegelModule reload or refresh, then the ELWIS controls, ending with a save.
	 */
	public void saveElwisSettings() {

		// changes pegel offline flag
		if (switchPegelServiceStatus.isChecked()
				!= Settings.getInstance().getPegelEnabled()) {
			Settings.getInstance().setPegelEnabled(
					switchPegelServiceStatus.isChecked());

			statusChanged = true;
		}

		// A file downloaded after construction appears as a new timestamp; for example, a baseline
		// of -1 and a fresh file date set dataChanged.
		long newPegelUpdateDate = PegelModule.getLastFileUpdateDate();
		if (newPegelUpdateDate != pegelUpdateDate) {
			pegelUpdateDate = newPegelUpdateDate;
			dataChanged = true;
		}

		// Stored before PegelModule.reload or refresh runs, so the new Pegel flag is already saved
		// when they are called.
		if (Settings.getInstance().hasUnsavedChanges())
			Settings.getInstance().save();

		// reload takes precedence over refresh; statusChanged is only handled, and cleared, when
		// no new file arrived.
		if (dataChanged) {
			dataChanged = false;
			PegelModule.reload();
		} else if (statusChanged) {
			statusChanged = false;
			PegelModule.refresh();
		}

		settings.setElwisEnabled(elwisStatus.isChecked());
		settings.setElwisLockOperationEnabled(lockOperation.isChecked());
		settings.setElwisNewsWithLimitationsEnabled(newsWithLimitations
				.isChecked());
		// Country and day settings are stored as spinner positions, so they depend on the order of
		// array_countries and array_days.
		settings.setElwisCountryId(spinnerCountries
				.getSelectedItemPosition());
		settings.setLanguage(Language.values()[spinnerLanguage
				.getSelectedItemPosition()]);
		settings.setElwisDays(spinnerDays
				.getSelectedItemPosition());
		settings.save();
	}

	/**
	 * Copies the stored settings into the controls; it needs the views that onCreateView has
	 * looked up.
	 */
	public void loadElwisSettings() {

		spinnerCountries
				.setSelection(settings.getElwisCountryId());
		spinnerLanguage
				.setSelection(settings.getLanguage().ordinal());

		switchPegelServiceStatus.setChecked(Settings.getInstance()
				.getPegelEnabled());

		// With no Pegel file, the switch gets a listener that shows a notice and flips the switch
		// back off, so it cannot be enabled. The download callback in onClick removes this
		// listener once a file arrives. It is attached after setChecked, so the stored state
		// itself is not blocked.
		if (pegelUpdateDate == -1) {
			switchPegelServiceStatus
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							Toast.makeText(getContext(), R.string.pegel_unavailable, Toast.LENGTH_SHORT).show();
							compoundButton.setChecked(false);
						}
					});
		}

		elwisStatus.setChecked(settings.getElwisEnabled());
		lockOperation.setChecked(settings.getElwisLockOperationEnabled());
		newsWithLimitations.setChecked(settings
				.getElwisNewsWithLimitationsEnabled());

		// An empty stored date means ELWIS data was never loaded, and selects the never text.
		String elwisUpdate = settings.getElwisLastUpdateDate();
		if (!elwisUpdate.equals("")) {
			lastUpdate.setText(getString(R.string.last_update).concat(" ").concat(elwisUpdate));
		} else {
			lastUpdate.setText(R.string.last_update_never);
		}

		spinnerDays.setSelection(settings.getElwisDays());

		updateDate(PegelModule.getLastFileUpdateDate());
	}

	/**
	 * Shows a non-cancelable information dialog about the switch just toggled; it only informs the
	 * user, and the value is stored later by saveElwisSettings.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		switch (buttonView.getId()) {
		case R.id.elwisStatus:
			if (isChecked) {
				builder.setTitle(R.string.elwis_online_title);
				builder.setMessage(R.string.elwis_online_description);
			} else {
				builder.setTitle(R.string.elwis_offline_title);
				builder.setMessage(R.string.elwis_offline_description);
			}
			break;
		case R.id.switchLockOperation:
			builder.setTitle(R.string.lock_messages_title);
			if (isChecked)
				builder.setMessage(R.string.lock_messages_enable);
			else
				builder.setMessage(R.string.lock_messages_disabled);
			break;
		case R.id.switchWithLimitations:
			builder.setTitle(R.string.news_limitations_title);
			if (isChecked)
				builder.setMessage(R.string.news_limitations_enabled);
			else
				builder.setMessage(R.string.news_limitations_disabled);
			break;
		}
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void activateModule() {
		// When the module is active, the purchase area is hidden and the function controls are
		// enabled; otherwise the controls are disabled and the purchase area keeps its current
		// visibility.
		if (ElwisModule.isActive()) {
			Log.i(TAG, "Esta instalado el modulo");
			relativeLayoutBuy.setVisibility(View.GONE);
			setClickable(true);
		} else
			setClickable(false);
	}

	/**
	 * Writes the Pegel file date into lastPegelUpdate. -1 is the no-file value and prints a dash
	 * placeholder; other values are epoch milliseconds, formatted with the chosen language's
	 * locale.
	 */
	private void updateDate(long date) {
		StringBuilder builder = new StringBuilder();

		builder.append(getString(R.string.last_update));
		builder.append(" ");

		if (date != -1) { // available

			builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					settings.getLanguage().getLocale())
					.format(new Date(date)));
		} else // not available
			builder.append("---");

		lastPegelUpdate.setText(builder.toString());
	}

	/**
	 * Enables or disables only the direct children of the functions layout; setEnabled does not
	 * cascade, so controls nested deeper keep their state.
	 */
	public void setClickable(boolean condition) {
		for (int i = 0, len = relativeLayoutFunctions.getChildCount(); i < len; i++) {
			View child = relativeLayoutFunctions.getChildAt(i);
			child.setEnabled(condition);
		}
	}

	/**
	 * Dispatches by view id; the final else handles the only other registered view, the logo, with
	 * a short toast.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buy) {
			// Tries the store app link first, and falls back to a web page when no activity can
			// handle that link.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ Module.ELWIS.getPackageName())));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ Module.ELWIS.getPackageName())));
			}
		} else if (v.getId() == R.id.btn_exit) {
			getActivity().finish();
		} else if (v.getId() == R.id.buttonSave) {
			// Settings are stored before the broadcast goes out and before the saved dialog
			// appears.
			saveElwisSettings();
			Intent i = new Intent();
			i.setAction(BROADCAST_ELWIS_LAYER);
			getActivity().sendBroadcast(i);
			showConfigSavedDialog();
		} else if (v.getId() == R.id.btnUpdateHandly) {
			// Limits manual refreshes to one per eight hours. The stored date has seconds
			// precision, so the current time is formatted and parsed with the same pattern to drop
			// its milliseconds before subtracting.
			try {
				if (!settings.getElwisLastUpdateDate().trim().isEmpty()) {
					DateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date oldDate = dateFormat.parse(settings
							.getElwisLastUpdateDate());
					Date currentDate = dateFormat.parse(dateFormat
							.format(new Date()));

					// The millisecond difference divided by 3,600,000 gives hours. With a stored
					// 06:00:00 and a current 13:59:59 the result is about 7.9997, below 8, so only
					// the toast appears; at 14:00:00 it is exactly 8 and the download starts.
					float difference = currentDate.getTime() - oldDate.getTime();

					float hour = (difference / (1000 * 60 * 60));
					if (hour >= 8f) {
						new LoadElwisInfoAsyncTask(getActivity()).execute();
					} else {
						Toast.makeText(getActivity(),
								getString(R.string.elwis_uploaded_yet),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// No stored date means no earlier load, so the download always starts.
					new LoadElwisInfoAsyncTask(getActivity()).execute();
				}
			} catch (ParseException e) {
				// A stored date that the pattern cannot parse ends here; nothing is downloaded and
				// no message is shown.
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.btnDownloadPegelData) {
			// PegelModule calls this listener when the download is done; a changed file date
			// refreshes the label at once.
			PegelModule.downloadPegelJson(getActivity(),
					new PegelModule.PegelDownloadListener() {
						@Override
						public void onPegelDownloadFinished() {
							long date = PegelModule.getLastFileUpdateDate();
							if (pegelUpdateDate != date) {
								updateDate(date);
								// pegelUpdateDate is not updated here, so it still holds -1 after
								// the first download. saveElwisSettings later sees the new date
								// and calls PegelModule.reload().
								if (pegelUpdateDate == -1) { // gets initial
									// availability
									switchPegelServiceStatus
											.setOnCheckedChangeListener(null); // lifts
									// restrictions
								}
							}
						}
					});

		} else
			Toast.makeText(getActivity(), "www.elwis.de", Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Inner task, so it reads the fragment's settings, its lastUpdate view and isAdded.
	 * onPreExecute shows a blocking spinner, doInBackground downloads and then parses, and
	 * onPostExecute reports the outcome. result carries both the raw JSON text and the status:
	 * null or E001 mean failure.
	 */
	public class LoadElwisInfoAsyncTask extends AsyncTask<Void, Void, Void> {

		// JSON Node names
		private static final String TAG_IDENTIFICATION = "identification";
		private static final String TAG_IDENTIFICATION_FROM = "from";
		private static final String TAG_IDENTIFICATION_AUTHOR = "originator";
		private static final String TAG_IDENTIFICATION_COUNTRY_CODE = "country_code";
		private static final String TAG_IDENTIFICATION_DATE_ISSUE = "date_issue";
		private static final String TAG_IDENTIFICATION_TIME_ISSUE = "time_issue";
		private static final String TAG_FTM_NUMBER = "number";
		private static final String TAG_FTM = "ftm";
		private static final String TAG_FTM_COMUNICATION = "communication";
		private static final String TAG_FTM_COMUNICATION_NUMBER = "number";
		private static final String TAG_FTM_FAIRWAY_SECTION = "fairway_section";
		private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT = "geo_object";
		private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_ID = "id";
		private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE = "coordinate";
		private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT = "lat";
		private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON = "long";
		private static final String TAG_FTM_CONTENTS = "contents";
		private static final String TAG_FTM_SOURCE = "source";
		private static final String TAG_FTM_VALIDITY_PERIOD = "validity_period";
		private static final String TAG_FTM_VALIDITY_PERIOD_DATE_START = "date_start";
		private static final String TAG_FTM_VALIDITY_PERIOD_DATE_END = "date_end";
		private static final String TAG_FTM_REASON_CODE = "reason_code";
		private static final String TAG_FTM_TARGET_SUBJECT_CODE = "subject_code";
		private static final String TAG_FTM_TARGET_GROUP = "target_group";
		private static final String TAG_FTM_TARGET_GROUP_CODE = "target_group_code";
		private static final String TAG_FTM_TARGET_DIRECTION_CODE = "direction_code";

		/**
		 * Message titles: subject code TYPE_RESTRICTITON becomes TYPE_LOCK, and every other code
		 * becomes TYPE_LIMIT.
		 */
		private static final String TYPE_LOCK = "lock";
		private static final String TYPE_LIMIT = "limit";
		private static final String TYPE_RESTRICTITON = "OBSTRU";

		private String result;

		private LocalDataSource localDataSource;
		private ProgressDialog dialog;

		/**
		 * Used for the progress dialog, the toast, the error dialog and string lookups in
		 * onPostExecute.
		 */
		public Context context;

		public LoadElwisInfoAsyncTask(Context context) {
			this.context = context;
			localDataSource = LocalDataSource.getInstance();
			dialog = new ProgressDialog(this.context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setTitle(R.string.app_name);
			dialog.setMessage("Loading Elwis info");
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// downloadJson blocks until the response has been handled, so result is settled when
			// it is checked here.
			downloadJson();
			if (result != null && !result.equals("E001")) {
				parseJson();
			} else {
				Log.i("elwis", "no archivo");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// A screen left during the download has taken its dialog and window with it.
			if (isAdded()) dialog.dismiss();

			// On success, the upload time is stored with the same pattern and default locale that
			// the manual update button parses for its eight-hour check.
			if (result != null && !result.equals("E001")) {
				String dateUpload = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").format(new Date());
				Toast.makeText(context, context.getString(R.string.elwis_upload),
						Toast.LENGTH_SHORT).show();
				settings.setElwisLastUpdateDate(dateUpload);
				String lastUpdateDate = context.getString(R.string.last_update) + " "
						+ dateUpload;
				lastUpdate.setText(lastUpdateDate);
			} else if (isAdded()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.app_name)
						.setMessage(R.string.elwis_no_upload)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				builder.show();
			}
		}

		/**
		 * SyncHttpClient runs the request on the calling thread and invokes the handler before get
		 * returns, so this must stay on the background thread. Success stores the body text and
		 * failure stores E001; if neither callback fires, result stays null, which doInBackground
		 * also treats as failure.
		 */
		private void downloadJson() {
			SyncHttpClient client = new SyncHttpClient();
			client.get("https://www.marinedata.example/promaps/elwis.json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							result = response.toString();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String res, Throwable throwable) {
							super.onFailure(statusCode, headers, res, throwable);
							result = "E001";
						}
					});
		}

		/**
		 * Clears the stored events, then turns each entry of result_message into a stored
		 * ElwisEvent. The payload varies in shape: ftm, fairway_section, geo_object and
		 * communication may each be a single object or an array, in which case element 0 is used.
		 * One ElwisEvent and the lat/lon arrays are reused and overwritten for every message. Any
		 * JSONException that escapes the inner handlers stops the whole loop and marks result as
		 * E001.
		 */
		private void parseJson() {
			ElwisEvent elwisEvent = new ElwisEvent();

			try {
				localDataSource.open();

				JSONObject jObj = new JSONObject(result);
				JSONArray arrayJson = jObj.getJSONArray("result_message");
				int arraySize = arrayJson.length();
				JSONObject object;
				JSONObject identification;
				JSONObject tfm;
				JSONObject tfmGeoObject;
				JSONObject tfmCoordinate;
				JSONObject tfmComunication;
				JSONObject tfmValidityPeriod;
				JSONObject tfmTargetGroup;
				JSONArray jsonArray;
				JSONArray jsonArrayConplexCoordinate;
				JSONArray jsonArrayConplexGeoObject;
				double[] lat = new double[2];
				double[] lon = new double[2];

				// elementos viejos para ser borrados
				localDataSource.deleteElwisEvent();
				// todo: revisar cada updateDate
				for (int i = 0; i < arraySize; i++) {
					object = arrayJson.getJSONObject(i); // objeto de JSON para
															// lat lon

					// Identification
					identification = object
							.getJSONObject(TAG_IDENTIFICATION);
					// Identification fields are read with get, so a missing one throws and ends
					// the whole parse.
					elwisEvent.setFrom(identification.get(
							TAG_IDENTIFICATION_FROM).toString());
					elwisEvent.setAuthor(identification.get(
							TAG_IDENTIFICATION_AUTHOR).toString());
					elwisEvent.setCountryCode(identification.get(
							TAG_IDENTIFICATION_COUNTRY_CODE).toString());
					elwisEvent.setDateIssue(identification.get(
							TAG_IDENTIFICATION_DATE_ISSUE).toString());
					elwisEvent.setTimeIssue(identification.get(
							TAG_IDENTIFICATION_TIME_ISSUE).toString());

					// Tfm
					try {
						tfm = object.getJSONObject(TAG_FTM);
					} catch (JSONException e) {
						jsonArray = object.getJSONArray(TAG_FTM);
						tfm = jsonArray.getJSONObject(0);
					}

					// TFM Target Group
					if (tfm.has(TAG_FTM_TARGET_GROUP)) {
						tfmTargetGroup = tfm.getJSONObject(TAG_FTM_TARGET_GROUP);
						elwisEvent
								.setTargetGroupCode(tfmTargetGroup
										.get(TAG_FTM_TARGET_GROUP_CODE)
										.toString());
						elwisEvent
								.setDirection(tfmTargetGroup
										.get(TAG_FTM_TARGET_DIRECTION_CODE)
										.toString());
					} else {
						elwisEvent.setTargetGroupCode("---");
						elwisEvent.setDirection("---");
					}

					elwisEvent.setNumMessage(tfm.get(TAG_FTM_NUMBER).toString());
					elwisEvent.setMessageBody(tfm.get(TAG_FTM_REASON_CODE)
							.toString());

					if ((tfm.get(TAG_FTM_TARGET_SUBJECT_CODE).toString())
							.equals(TYPE_RESTRICTITON))
						elwisEvent.setMessageTitle(TYPE_LOCK);
					else
						elwisEvent.setMessageTitle(TYPE_LIMIT);

					elwisEvent.setSource(tfm.getString(TAG_FTM_SOURCE));

					tfmValidityPeriod = tfm
							.getJSONObject(TAG_FTM_VALIDITY_PERIOD);
					elwisEvent.setMessageValidFrom(tfmValidityPeriod
							.getString(TAG_FTM_VALIDITY_PERIOD_DATE_START));
					elwisEvent.setMessageValidExpire(tfmValidityPeriod
							.getString(TAG_FTM_VALIDITY_PERIOD_DATE_END));

					// geo_object
					try {
						// fairway_section
						tfmGeoObject = tfm
								.getJSONObject(TAG_FTM_FAIRWAY_SECTION);
						// Inside fairway_section, a geo_object array yields the nested geo_object
						// of its element 0. If this fallback also fails, the outer catch retries
						// fairway_section as an array, and a failure there aborts the whole parse.
						try {
							// geo_object
							tfmGeoObject = tfmGeoObject
									.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
						} catch (JSONException ex) {
							// geo_object
							jsonArrayConplexGeoObject = tfmGeoObject
									.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
							tfmGeoObject = jsonArrayConplexGeoObject
									.getJSONObject(0);
							tfmGeoObject = tfmGeoObject
									.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
						}
					} catch (JSONException e) {
						// fairway_section
						JSONArray jsonArrayConplex = tfm
								.getJSONArray(TAG_FTM_FAIRWAY_SECTION);
						// Array form of fairway_section: only its first section is used, with the
						// same object-or-array handling of geo_object.
						tfmGeoObject = jsonArrayConplex.getJSONObject(0);
						// geo_object
						try {
							tfmGeoObject = tfmGeoObject
									.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
						} catch (JSONException ex) {
							jsonArrayConplexGeoObject = tfmGeoObject
									.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
							tfmGeoObject = jsonArrayConplexGeoObject
									.getJSONObject(0);
							tfmGeoObject = tfmGeoObject
									.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
						}
					}

					elwisEvent.setNumMessage(tfm.getString(TAG_FTM_NUMBER));

					// Further information is the communication number; a missing number stores
					// ---, and a missing communication stores -------.
					if (tfm.has(TAG_FTM_COMUNICATION)) {
						try {
							tfmComunication = tfm
									.getJSONObject(TAG_FTM_COMUNICATION);
						} catch (JSONException ex) {
							tfmComunication = tfm
									.getJSONArray(TAG_FTM_COMUNICATION)
									.getJSONObject(0);
						}
						if (tfmComunication.has(TAG_FTM_COMUNICATION_NUMBER))
							elwisEvent.setFurtherInformation(tfmComunication
									.getString(TAG_FTM_COMUNICATION_NUMBER));
						else
							elwisEvent.setFurtherInformation("---");
					} else
						elwisEvent.setFurtherInformation("-------");

					if (tfm.has(TAG_FTM_CONTENTS))
						elwisEvent.setDetails(tfm.getString(TAG_FTM_CONTENTS));
					else
						elwisEvent.setDetails("-----");

					Log.i("SON", tfmGeoObject.toString());
					try { // de uno ya que la mayoria contine solo uno
						// The array form expects both id and coordinate to be arrays; id is
						// fetched only so that a non-array id also triggers the fallback below.
						jsonArray = tfmGeoObject
								.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_ID);
						jsonArrayConplexCoordinate = tfmGeoObject
								.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE);

						// Runs once and fills index 0 only; index 1 of lat and lon is never
						// written and stays 0.0.
						for (int j = 0; j < 1; j++) {

							tfmCoordinate = jsonArrayConplexCoordinate
									.getJSONObject(j);
							lat[j] = latLonParse(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
							lon[j] = latLonParse(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));

							elwisEvent.setLatString(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
							elwisEvent.setLonString(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));
						}
					} catch (Exception e) {
						// Fallback for a single coordinate object; if this fails too, continue
						// skips the message without storing it.
						try {
							Log.i("SON2", tfmGeoObject.toString());
							tfmCoordinate = tfmGeoObject
									.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE);
							lat[0] = latLonParse(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
							lon[0] = latLonParse(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));

							elwisEvent.setLatString(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
							elwisEvent.setLonString(tfmCoordinate
									.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));
						} catch (Exception ex) {
							continue;
						}
					}

					// The same arrays are passed for every message and are refilled on the next
					// pass.
					elwisEvent.setLatitude(lat);
					elwisEvent.setLongitude(lon);

					// Each message is stored as soon as it is parsed, so messages before a later
					// failure are already written.
					localDataSource.storeElwisEvent(elwisEvent);
				}
			} catch (JSONException e) {
				// Marking result as E001 makes onPostExecute show the failure dialog instead of
				// stamping a new date.
				e.printStackTrace();
				log.error(e, "error parsing json");
				result = "E001";
			} catch (SQLException e) {
				// A storage error is only logged; result is left unchanged.
				e.printStackTrace();
				log.error(e, "error storing elwis element");
			}
		}

		// Converts "degrees minutes" into decimal degrees
		private double latLonParse(String string) {
			double value = 0;

			String vectorParser[] = string.split(" ");

			// An empty string yields 0 instead of a parse error.
			if (string == null || string.equals("")) {
				value = 0;
			} else {
				// The first space-separated token is whole degrees and the second is minutes: "52
				// 30.5" gives 52 + 30.5 / 60 = 52.5083. A value without a minutes token throws,
				// which the caller's catch blocks handle.
				double degree = Double.parseDouble(vectorParser[0]);
				value = (Double.parseDouble(vectorParser[1])) / 60;
				value += degree;
			}
			return value;
		}
	}
}
