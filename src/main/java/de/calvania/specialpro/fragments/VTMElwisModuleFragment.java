/*
 * Shows and edits the settings for the Elwis module and for the Pegel data download. The
 * no-argument constructor loads the shared Configuration and the last Pegel file date.
 * onCreateView binds the switches, spinners and buttons and fills them from that Configuration,
 * and onClick dispatches every button by view id. Saving writes the widget state back through
 * saveElwisSettings, then asks PegelModule to reload or refresh depending on flags that method
 * set. The manual update runs LoadElwisInfoAsyncTask: it downloads JSON on a background thread,
 * replaces the events stored in VTMLocalDataSource, then stamps the update time into Configuration
 * on the main thread and unloads ElwisModule.
 */
package de.calvania.specialpro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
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

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.models.elwis.ElwisEvent;
import de.calvania.specialpro.modules.ElwisModule;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for every switch and button, so onCheckedChanged and onClick
 * branch on the id of the view that fired.
 */
public class VTMElwisModuleFragment extends BaseModuleFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public static final String BROADCAST_ELWIS_LAYER = "de.calvania.android.activities.MapActivity.ELWIS_LAYER";
    private static final Logger log = Logger.getLogger(VTMElwisModuleFragment.class);
    private static final String TAG = "Prueba";
    private Button btnUpdateHandly;
    private Button btnSave;
    private Button btn_exit;
    private Spinner spinnerCountries;
    private Spinner spinnerLanguage;
    private Spinner spinnerDays;
    private TextView lastUpdate;
    private TextView texLenguaje;
    private TextView textMessagesFor;
    private TextView textMessagesFrom;
    /**
     * Millisecond timestamp of the Pegel file as last seen by this fragment; -1 is shown as "---"
     * by updateDate. saveElwisSettings compares it with the current file date to decide whether
     * dataChanged is set.
     */
    private long pegelUpdateDate;
    /**
     * Both flags are raised by saveElwisSettings and cleared only by the save button branch of
     * onClick, after it has called PegelModule.reload or refresh.
     */
    private boolean dataChanged = false;
    private boolean statusChanged = false;
    private SwitchCompat elwisStatus;
    private SwitchCompat lockOperation;
    private SwitchCompat newsWithLimitations;
    private SwitchCompat switchPegelServiceStatus;
    private TextView lastPegelUpdate;

    private RelativeLayout relativeLayoutBuy, relativeLayoutFunctions;

    /**
     * Shared Configuration instance; all reads and writes of the Elwis settings on this screen go
     * through it, and save persists them.
     */
    private Configuration mConfig;

    /**
     * Loading the Configuration here, before any view exists, lets onCreateView read saved values
     * straight away. The Pegel date captured now is the baseline for later change checks.
     */
    public VTMElwisModuleFragment() {
        mConfig = Configuration.getInstance();
        mConfig.load();

        pegelUpdateDate = PegelModule.getLastFileUpdateDate();
        Log.d(TAG, "reloadStrings: DATE: " + PegelModule.getLastFileUpdateDate());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields, because reloadStrings,
        // saveElwisSettings and the async task all reach them later.
        View rootView = inflater.inflate(R.layout.fragment_module_elwis, container, false);
        Settings settings = Settings.getInstance();
        switchPegelServiceStatus = (SwitchCompat) rootView.findViewById(R.id.switchPegelServiceStatus);
        lastPegelUpdate = (TextView) rootView.findViewById(R.id.lastPegelUpdate);
        rootView.findViewById(R.id.btnDownloadPegelData).setOnClickListener(this);



        // The switch mirrors the stored Settings value. Its check listener is attached only while
        // pegelUpdateDate is -1. Otherwise no listener sees its changes, and saveElwisSettings
        // alone picks them up.
        switchPegelServiceStatus.setChecked(settings.getPegelEnabled());
        if(pegelUpdateDate == -1) {

        switchPegelServiceStatus.setOnCheckedChangeListener(this);
        }

        final ImageView logo = (ImageView) rootView.findViewById(R.id.logo_wsv);
        relativeLayoutBuy = (RelativeLayout) rootView.findViewById(R.id.linearLayout);
        relativeLayoutFunctions = (RelativeLayout) rootView.findViewById(R.id.relativeLayout);

        elwisStatus = (SwitchCompat) rootView.findViewById(R.id.elwisStatus);
        lockOperation = (SwitchCompat) rootView.findViewById(R.id.switchLockOperation);
        newsWithLimitations = (SwitchCompat) rootView.findViewById(R.id.switchWithLimitations);
        spinnerCountries = (Spinner) rootView.findViewById(R.id.spinnerCountries);
        spinnerLanguage = (Spinner) rootView.findViewById(R.id.spinnerLenguage);
        spinnerDays = (Spinner) rootView.findViewById(R.id.spinnerDays);

        btnUpdateHandly = (Button) rootView.findViewById(R.id.btnUpdateHandly);
        btnSave = (Button) rootView.findViewById(R.id.buttonSave);
        lastUpdate = (TextView) rootView.findViewById(R.id.lastUpdate);
        texLenguaje = (TextView) rootView.findViewById(R.id.texLenguaje);
        textMessagesFor = (TextView) rootView.findViewById(R.id.textMessagesFor);
        textMessagesFrom = (TextView) rootView.findViewById(R.id.textMessagesFrom);

        btn_exit = (Button) rootView.findViewById(R.id.btn_exit);

        ImageView buy = (ImageView) rootView.findViewById(R.id.buy);

        // Runs before the spinners have adapters. The language spinner's position is set again
        // further down, once its adapter is attached.
        loadElwisSettings();

        // Entries come from string array resources, so they follow the locale in force when the
        // adapter is built. The language handler rebuilds these adapters for that reason.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.array_countries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountries.setAdapter(adapter);

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getActivity(),
                R.array.array_language, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(adapter2);

        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(getActivity(),
                R.array.array_days, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDays.setAdapter(adapter3);

        buy.setOnClickListener(this);
        logo.setOnClickListener(this);
        // Listeners are registered after loadElwisSettings has set the switches, so the initial
        // setChecked calls open no dialogs.
        elwisStatus.setOnCheckedChangeListener(this);
        lockOperation.setOnCheckedChangeListener(this);
        newsWithLimitations.setOnCheckedChangeListener(this);
        btnUpdateHandly.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btn_exit.setOnClickListener(this);

        // The stored language value is a spinner position, not a locale code. The mapping in
        // onItemSelected turns it into a locale.
        spinnerLanguage.setSelection(mConfig.getElwisLanguage());
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int idiomaSeleccionado, long l) {
                mConfig.setElwisLanguage(idiomaSeleccionado);
                Locale newLocale;

                // Positions 0 to 4 map to de, en, pl, nl and es, in the order of the language
                // array. Any other position falls back to de.
                switch (idiomaSeleccionado) {
                    case 0:
                        newLocale = new Locale("de");
                        break;
                    case 1:
                        newLocale = new Locale("en");
                        break;
                    case 2:
                        newLocale = new Locale("pl");
                        break;
                    case 3:
                        newLocale = new Locale("nl");
                        break;
                    case 4:
                        newLocale = new Locale("es");
                        break;
                    default:
                        newLocale = new Locale("de");
                }

                // The locale is written into the base context's resources, so later getString
                // calls and resource arrays resolve in the new language. reloadStrings depends on
                // this order.
                Locale.setDefault(newLocale);
                android.content.res.Configuration config = new android.content.res.Configuration();
                config.locale = newLocale;
                getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                reloadStrings();

                // The adapters are rebuilt so their entries are re-read in the new locale. A new
                // adapter does not keep the old selection, so loadElwisSettings restores the saved
                // positions afterwards.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.array_countries, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCountries.setAdapter(adapter);

                ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(getActivity(),
                        R.array.array_days, android.R.layout.simple_spinner_item);
                adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerDays.setAdapter(adapter3);

                loadElwisSettings();
                // The listener is inherited and may be absent, so it is notified only when set.
                if(listener !=null) {
                    listener.onLanguageChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return rootView;
    }

    /**
     * Re-checking the module state on every resume lets the buy panel disappear and the controls
     * unlock once the module is active.
     */
    public void onResume() {
        super.onResume();
        activateModule();
    }


    /**
     * Re-reads every label resource after a locale change. lastUpdate keeps the stored date string
     * and only the prefix is translated. The Pegel date is reformatted through updateDate.
     */
    public void reloadStrings() {

        Log.d(TAG, "reloadStrings: DATE1: " + PegelModule.getLastFileUpdateDate());
        elwisStatus.setText(R.string.elwis_status);
        lockOperation.setText(R.string.lock_operation);
        newsWithLimitations.setText(R.string.news_with_limitations);
        lastUpdate.setText(getString(R.string.last_update).concat(" ").concat(mConfig.getLastUpdateDate()));
        texLenguaje.setText(R.string.messages_lenguage);
        textMessagesFor.setText(R.string.messages_for);
        textMessagesFrom.setText(R.string.messages_from);
        btnSave.setText(R.string.action_save_and_continue);
        btn_exit.setText(R.string.btn_exit);
        updateDate(PegelModule.getLastFileUpdateDate());
    }

    /**
     * Builds "<last update label> <date>" for the Pegel line. The date uses the pattern yyyy-MM-dd
     * HH:mm:ss in the locale of the Settings language. When the date is -1, "---" takes its place.
     */
    private void updateDate(long pegelUpdateDate) {
        StringBuilder sb = new StringBuilder(getString(R.string.last_update));
        sb.append(" ");
        if (pegelUpdateDate != -1) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Settings.getInstance().getLanguage().getLocale());
            sb.append(fmt.format(new Date(pegelUpdateDate)));
        }else{
            sb.append("---");
        }
        lastPegelUpdate.setText(sb.toString());
    }

    /**
     * Copies every widget state into Configuration and persists it. Before that, it records two
     * things: whether the Pegel switch differs from Settings, and whether the Pegel file date
     * moved. The save button then reads these flags.
     */
    public void saveElwisSettings() {
        if(switchPegelServiceStatus.isChecked() != Settings.getInstance().getPegelEnabled()) {
            Settings.getInstance().setPegelEnabled(switchPegelServiceStatus.isChecked());
            Log.i("Pegel", "changed");
            statusChanged = true;
        }

        // Updating pegelUpdateDate here means the same new file raises dataChanged only once. A
        // second save without a new download leaves the flag false.
        long file = PegelModule.getLastFileUpdateDate();
        if(file != pegelUpdateDate) {
            Log.i("Pegel", "updated");
            pegelUpdateDate = file;
            dataChanged = true;
        }


        mConfig.setElwisStatus(elwisStatus.isChecked());
        mConfig.setLockOperation(lockOperation.isChecked());
        mConfig.setNewsWithLimitations(newsWithLimitations.isChecked());
        // Spinner positions are stored as indices, so reordering the resource arrays changes what
        // saved values mean.
        mConfig.setCountry(spinnerCountries.getSelectedItemPosition());
        mConfig.setElwisLanguage(spinnerLanguage.getSelectedItemPosition());
        mConfig.setDays(spinnerDays.getSelectedItemPosition());
        mConfig.save();
    }

    /**
     * The inverse of saveElwisSettings: Configuration values go back into the widgets. Adapters
     * must be attached before the spinner selections take effect.
     */
    public void loadElwisSettings() {
        spinnerCountries.setSelection(mConfig.getCountry());
        spinnerLanguage.setSelection(mConfig.getElwisLanguage());

        if (mConfig.getElwisStatus()) {
            elwisStatus.setChecked(true);
        } else {
            elwisStatus.setChecked(false);
        }

        if (mConfig.getLockOperation()) {
            lockOperation.setChecked(true);
        } else {
            lockOperation.setChecked(false);
        }

        if (mConfig.getNewsWithLimitations()) {
            newsWithLimitations.setChecked(true);
        } else {
            newsWithLimitations.setChecked(false);
        }

        // An empty stored date shows the "never" text instead of the label with a date. The equals
        // call needs getLastUpdateDate to return a non-null string.
        if (!mConfig.getLastUpdateDate().equals("")) {
            lastUpdate.setText(getString(R.string.last_update).concat(" ").concat(mConfig.getLastUpdateDate()));
        } else {
            lastUpdate.setText(R.string.last_update_never);
        }
        spinnerDays.setSelection(mConfig.getDays());

    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(getActivity());
        dialogo.setCancelable(false);

        // segun sea el compoundButton, se escribe el texto que le corresponde
        // TODO hacer refactor de este metodo
        switch (compoundButton.getId()) {
            case R.id.switchPegelServiceStatus: {
                // Turning the Pegel switch on is refused: a toast appears and the switch is set
                // back to off. That setChecked call re-enters this method with b false, which
                // reaches the same return and does nothing more.
                if (b) {
                    Toast.makeText(getContext(), R.string.pegel_unavailable, Toast.LENGTH_SHORT).show();
                    compoundButton.setChecked(false);
                }
                return;
            }

            case R.id.elwisStatus: {
                if (b) {
                    dialogo.setTitle(R.string.elwis_online_title);
                    dialogo.setMessage(R.string.elwis_online_description);
                } else {
                    dialogo.setTitle(R.string.elwis_offline_title);
                    dialogo.setMessage(R.string.elwis_offline_description);
                }

                break;
            }

            case R.id.switchLockOperation: {
                dialogo.setTitle(R.string.lock_messages_title);
                if (b) {
                    dialogo.setMessage(R.string.lock_messages_enable);
                } else
                    dialogo.setMessage(R.string.lock_messages_disabled);

                break;
            }

            case R.id.switchWithLimitations: {
                dialogo.setTitle(R.string.news_limitations_title);
                if (b) {
                    dialogo.setMessage(R.string.news_limitations_enabled);
                } else
                    dialogo.setMessage(R.string.news_limitations_disabled);
                break;
            }
        }

        // The OK button only closes the dialog. No setting is written here; saving happens through
        // the save button.
        dialogo.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialogo.show();

    }

    /**
     * When ElwisModule reports it is active, the buy panel is hidden and the function controls are
     * enabled. Otherwise the controls are disabled and the buy panel keeps its layout visibility.
     */
    private void activateModule() {
        if (ElwisModule.isActive()) {
            Log.i("Prueba", "Esta instalado el modulo");
            relativeLayoutBuy.setVisibility(View.GONE);
            setClickable(true);
        } else {
            setClickable(false);
        }

    }

    /**
     * Only the direct children of the functions layout are enabled or disabled. setEnabled on a
     * ViewGroup does not pass down, so views nested inside a child group keep their state.
     */
    public void setClickable(boolean b) {
        int c = relativeLayoutFunctions.getChildCount();
        for (int i = 0; i < c; i++) {
            relativeLayoutFunctions.getChildAt(i).setEnabled(b);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdateHandly: {

                try {
                    // With no stored update time, the download starts at once, without the age
                    // check below.
                    if (mConfig.getLastUpdateDate() == null || mConfig.getLastUpdateDate().trim().equals("") || mConfig.getLastUpdateDate().trim().isEmpty()) {
                        new LoadElwisInfoAsyncTask(getActivity()).execute();
                    } else {
                        // Formatting now and parsing it back with the same pattern drops
                        // milliseconds, so both dates are compared at whole-second precision. The
                        // stored string must use this pattern, as written by the task's
                        // onPostExecute.
                        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date lastUpdate;    // ultima vez que se actualizó la base de datos
                        Date dateNow;       // fecha actual

                        lastUpdate = date_format.parse(mConfig.getLastUpdateDate());
                        dateNow = date_format.parse(date_format.format(new Date()));

                        float milis;

                        // The difference in milliseconds becomes seconds here and hours below.
                        // Example: a gap of 10 hours is 36000000 ms, which gives 36000 s and then
                        // 10 h; that is at least 8, so the download starts. A 3-hour gap gives 3,
                        // and only the "already updated" toast appears.
                        milis = ((float) (dateNow.getTime() - lastUpdate.getTime())) / 1000;

                        // calcular las horas
                        milis = milis / 3600;

                        // si es mayor a 8 horas actualizar la base de datos
                        if (milis >= 8) {
                            new LoadElwisInfoAsyncTask(getActivity()).execute();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.elwis_uploaded_yet), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            }

            case R.id.buttonSave: {
                // Settings are written first, because the reload or refresh decision below reads
                // the flags that saveElwisSettings has just set.
                saveElwisSettings();
                showConfigSavedDialog();

                // TODO Schreibe eine pruefung die sagt ob eine aenderung vorhanden ist, bevor sie tatsaählich aktualisiert

                if(dataChanged) {
                    dataChanged = false;
                    Log.i("Pegel", "reload");
                    PegelModule.reload();

                } else if(statusChanged) {
                    statusChanged = false;
                    Log.i("Pegel", "refresh");
                    PegelModule.refresh();
                }

                break;
            }

            case R.id.btn_exit: {
                getActivity().finish();
                break;
            }

            // The market URI opens the store app. When no activity handles it, the same package id
            // is opened as a web address instead.
            case R.id.buy: {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + Module.ELWIS.getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + Module.ELWIS.getPackageName()));
                    startActivity(intent);
                }
                break;
            }

            case R.id.btnDownloadPegelData: {
              // When the download finishes, the callback compares the new file date against
              // pegelUpdateDate but does not store it. The next saveElwisSettings then sees the
              // difference and sets dataChanged.
              final Activity activity = getActivity();

                PegelModule.downloadPegelJson(activity, new PegelModule.PegelDownloadListener() {
                    @Override
                    public void onPegelDownloadFinished() {
                        long newDate = PegelModule.getLastFileUpdateDate();
                        if(pegelUpdateDate != newDate) {
                            updateDate(newDate);
                            // A -1 baseline means the check listener was attached in onCreateView.
                            // Once a file exists, that listener is removed, so turning the switch
                            // on is no longer refused with the toast.
                            if(pegelUpdateDate == -1) {
                                switchPegelServiceStatus.setOnCheckedChangeListener(null);
                            }
                        }
                    }
                });
                break;
            }
            // Reached by the logo and by any other registered view without a case of its own.
            default: {
                Toast.makeText(getActivity(), "www.elwis.de", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * A non-static inner class, so it uses the fragment's mConfig, lastUpdate view and isAdded
     * state directly. onPreExecute shows a blocking progress dialog. doInBackground downloads and
     * parses. onPostExecute reports the outcome on the main thread.
     */
    public class LoadElwisInfoAsyncTask extends AsyncTask<Void, Void, Void> {

        // identification
        private static final String TAG_IDENTIFICATION = "identification";
        private static final String TAG_IDENTIFICATION_FROM = "from";
        private static final String TAG_IDENTIFICATION_AUTHOR = "originator";
        private static final String TAG_IDENTIFICATION_COUNTRY_CODE = "country_code";
        private static final String TAG_IDENTIFICATION_DATE_ISSUE = "date_issue";
        private static final String TAG_IDENTIFICATION_TIME_ISSUE = "time_issue";

        // ftm
        private static final String TAG_FTM = "ftm";
        private static final String TAG_FTM_TARGET_GROUP = "target_group";
        private static final String TAG_FTM_TARGET_DIRECTION_CODE = "direction_code";
        private static final String TAG_FTM_TARGET_GROUP_CODE = "target_group_code";
        private static final String TAG_FTM_NUMBER = "number";
        private static final String TAG_FTM_VALIDITY_PERIOD = "validity_period";
        private static final String TAG_FTM_VALIDITY_PERIOD_DATE_START = "date_start";
        private static final String TAG_FTM_VALIDITY_PERIOD_DATE_END = "date_end";
        private static final String TAG_FTM_TARGET_SUBJECT_CODE = "subject_code";
        private static final String TAG_FTM_SOURCE = "source";
        private static final String TAG_FTM_REASON_CODE = "reason_code";
        private static final String TAG_FTM_CONTENTS = "contents";
        private static final String TAG_FTM_COMUNICATION = "communication";
        private static final String TAG_FTM_COMUNICATION_NUMBER = "number";

        // fairway section
        private static final String TAG_FTM_FAIRWAY_SECTION = "fairway_section";
        private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT = "geo_object";
        private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE = "coordinate";
        private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT = "lat";
        private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON = "long";
        private static final String TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_ID = "id";

        // TYPES
        private static final String TYPE_RESTRICTITON = "OBSTRU";
        private static final String TYPE_LIMIT = "limit";
        private static final String TYPE_LOCK = "lock";

        /**
         * result holds either the downloaded body or the marker "E001", which downloadJson or
         * parseJson sets on failure. doInBackground and onPostExecute both check that marker.
         */
        private ProgressDialog dialog;
        public Context context;
        private String result;
        private VTMLocalDataSource localDataSource;

        /**
         * Gets the repository instance and creates the progress dialog on the calling thread. In
         * the shown calls, context is the fragment's activity.
         */
        public LoadElwisInfoAsyncTask(Context context) {
            super();
            this.context = context;
            localDataSource = VTMLocalDataSource.getInstance();
            dialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(R.string.app_name);
            dialog.setMessage("Loading Elwis info");
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {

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

            if (result != null && !result.equals("E001")) {

                // Uses the default locale and the same pattern the manual update check parses
                // with. Changing either one breaks the 8-hour comparison.
                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt = new Date();
                String fecha = formato.format(dt);
                Toast.makeText(context, context.getString(R.string.elwis_upload), Toast.LENGTH_SHORT).show();

                // mandar la fecha en el textview y colocarla en el config manager
                mConfig.setLastUpdateDate(fecha);
                String text = context.getString(R.string.last_update) + " " + mConfig.getLastUpdateDate();
                lastUpdate.setText(text);
                // the map screen builds its notices layer anew (with these) when it shows again
                ElwisModule.unload();
            } else if (isAdded()) {
                // The failure dialog is shown only while the fragment is still attached.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(R.string.app_name)
                        .setMessage(R.string.elwis_no_upload)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                            }
                        });
                dialog.show();
            }
        }

        /**
         * The connect timeout is 10 seconds. Any Throwable during the call or the body read sets
         * the marker. The body is taken whatever the HTTP status, so a non-JSON body fails later
         * in parseJson.
         */
        private void downloadJson() {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url("https://data.example/maps/elwis.json")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                result = response.body().string();
            } catch (Throwable e) {
                result = "E001";
                log.error(e, "error downloading elwis data");
            }
        }

        /**
         * Deletes every stored event, then parses and stores the entries one by one. One
         * ElwisEvent instance is reused for all entries, and so are the two-slot latitude and
         * longitude arrays.
         */
        private void parseJson() {
            ElwisEvent elwisEvent = new ElwisEvent();

            JSONObject ElwisJson = null;
            JSONArray jsonResultList = null;

            try {
                ElwisJson = new JSONObject(result);
                jsonResultList = ElwisJson.getJSONArray("result_message");
                int n = jsonResultList.length();

                double[] latitudes = new double[2];
                double[] longitudes = new double[2];

                // The delete runs before any entry is parsed. A JSONException partway through
                // therefore leaves only the entries stored before it.
                localDataSource.deleteElwisEvent();
                for (int i = 0; i < n; i++) {
                    // parsear el json

                    final JSONObject e = jsonResultList.getJSONObject(i);
                    JSONObject json_Identification = e.getJSONObject(TAG_IDENTIFICATION);

                    // identifications
                    elwisEvent.setFrom(json_Identification.get(TAG_IDENTIFICATION_FROM).toString());
                    elwisEvent.setAuthor(json_Identification.get(TAG_IDENTIFICATION_AUTHOR).toString());
                    elwisEvent.setCountryCode(json_Identification.get(TAG_IDENTIFICATION_COUNTRY_CODE).toString());
                    elwisEvent.setDateIssue(json_Identification.get(TAG_IDENTIFICATION_DATE_ISSUE).toString());
                    elwisEvent.setTimeIssue(json_Identification.get(TAG_IDENTIFICATION_TIME_ISSUE).toString());

                    JSONObject json_Ftm;
                    // ftm may arrive as an object or as an array; for an array, only its first
                    // element is used.
                    try {
                        json_Ftm = e.getJSONObject(TAG_FTM);
                    }catch(JSONException exc) {
                        json_Ftm = e.getJSONArray(TAG_FTM).getJSONObject(0);
                    }
                    // ftm
                    // target_groups
                    if(json_Ftm.has(TAG_FTM_TARGET_GROUP)) {
                        final JSONObject ftmTargetGroup = json_Ftm.getJSONObject(TAG_FTM_TARGET_GROUP);
                        elwisEvent.setTargetGroupCode(ftmTargetGroup.get(TAG_FTM_TARGET_GROUP_CODE).toString());
                        elwisEvent.setDirection(ftmTargetGroup.get(TAG_FTM_TARGET_DIRECTION_CODE).toString());
                    }else{
                        // A missing target_group gives the "---" placeholder for both the group
                        // code and the direction.
                        elwisEvent.setTargetGroupCode("---");
                        elwisEvent.setDirection("---");
                    }
                    elwisEvent.setNumMessage(json_Ftm.get(TAG_FTM_NUMBER).toString());
                    elwisEvent.setMessageBody(json_Ftm.get(TAG_FTM_REASON_CODE).toString());

                    //settings subject code
                    String codigo = json_Ftm.get(TAG_FTM_TARGET_SUBJECT_CODE).toString();
                    String letra;

                    if (codigo.equals(TYPE_RESTRICTITON)) {
                        letra = TYPE_LOCK;
                    } else {
                        letra = TYPE_LIMIT;
                    }
                    elwisEvent.setMessageTitle(letra);

                    elwisEvent.setSource(json_Ftm.getString(TAG_FTM_SOURCE));
                    final JSONObject ftmValidityPeriod = json_Ftm.getJSONObject(TAG_FTM_VALIDITY_PERIOD);
                    elwisEvent.setMessageValidFrom(ftmValidityPeriod.getString(TAG_FTM_VALIDITY_PERIOD_DATE_START));
                    elwisEvent.setMessageValidExpire(ftmValidityPeriod.getString(TAG_FTM_VALIDITY_PERIOD_DATE_END));

                    JSONObject ftmSection;
                    JSONObject geoObject;

                    // Four shapes are accepted. fairway_section may be an object or an array, and
                    // geo_object likewise. When geo_object is an array, its first element carries
                    // another geo_object key, and that inner object is used.
                    try {
                        ftmSection = json_Ftm.getJSONObject(TAG_FTM_FAIRWAY_SECTION);
                        try {
                            geoObject = ftmSection.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
                        }catch (JSONException exc) {
                            geoObject = ftmSection.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT).getJSONObject(0).getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
                        }
                    } catch (JSONException exc) {
                        ftmSection = json_Ftm.getJSONArray(TAG_FTM_FAIRWAY_SECTION).getJSONObject(0);

                        try {
                            geoObject = ftmSection.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
                        }catch (JSONException exc2) {
                            geoObject = ftmSection.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT).getJSONObject(0).getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT);
                        }
                    }

                    elwisEvent.setNumMessage(json_Ftm.getString(TAG_FTM_NUMBER));
                    // The placeholders differ by case: "---" when communication has no number,
                    // "-------" when communication is missing entirely.
                    if(json_Ftm.has(TAG_FTM_COMUNICATION)) {
                            JSONObject communication;
                            try {
                                communication = json_Ftm.getJSONObject(TAG_FTM_COMUNICATION);
                            }catch(JSONException exc) {
                                communication = json_Ftm.getJSONArray(TAG_FTM_COMUNICATION).getJSONObject(0);
                            }
                            if(communication.has(TAG_FTM_COMUNICATION_NUMBER)) {
                                elwisEvent.setFurtherInformation(communication.getString(TAG_FTM_COMUNICATION_NUMBER));
                            }else{
                                elwisEvent.setFurtherInformation("---");
                            }
                    }else {
                        elwisEvent.setFurtherInformation("-------");
                    }

                    if(json_Ftm.has(TAG_FTM_CONTENTS)) {
                        elwisEvent.setDetails(json_Ftm.getString(TAG_FTM_CONTENTS));
                    }else{
                        elwisEvent.setDetails("-----");
                    }

                    Log.i("SON", geoObject.toString());
                    // First shape: geo_object holds id and coordinate arrays. Only the first
                    // coordinate is read into slot 0. If this throws, including a lat/lon string
                    // that latLonParse cannot split, the single coordinate object shape is tried
                    // instead.
                    try {
                        JSONArray idArray = geoObject.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_ID);
                        JSONArray geoArray = geoObject.getJSONArray(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE);
                        int geoSize = idArray.length();
                        for(int m=0; m< 1; m++) {
                            JSONObject coordinate = geoArray.getJSONObject(m);
                            latitudes[m] = latLonParse(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
                            longitudes[m] = latLonParse(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));

                            elwisEvent.setLatString(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
                            elwisEvent.setLonString(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));
                        }
                    } catch(Exception exc) {
                        try {
                            Log.i("SON2", geoObject.toString());
                            JSONObject coordinate = geoObject.getJSONObject(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE);

                            latitudes[0] = latLonParse(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
                            longitudes[0] = latLonParse(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));

                            elwisEvent.setLatString(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LAT));
                            elwisEvent.setLonString(coordinate.getString(TAG_FTM_FAIRWAY_SECTION_GEO_OBJECT_COORDINATE_LON));
                        } catch (Exception exc2) {
                            // events without a readable coordinate are not stored
                            continue;
                        }
                    }

                    // The same arrays are set on every event. Slot 1 is never written by this
                    // loop, so it keeps its initial 0.0.
                    elwisEvent.setLatitude(latitudes);
                    elwisEvent.setLongitude(longitudes);

                    localDataSource.storeElwisEvent(elwisEvent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = "E001";
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads a "degrees minutes" string separated by a space and returns decimal degrees.
         * Example: "51 30.5" gives 51 + 30.5/60 = 51.508333. An empty string returns 0.0. A value
         * without a second token throws an exception, which the caller's catch turns into a
         * fallback or a skipped entry.
         */
        private double latLonParse(String data) {
            String[] latlong;
            latlong = data.split(" ");

            double ret = 0.0;

            if(data != null && !data.equals("")) {
                double d = Double.parseDouble(latlong[0]);
                double min = Double.parseDouble(latlong[1]);

                double m = min / 60;

                ret = d * 1.0;
                ret += m;
            }
            return ret;
        }
    }
}
