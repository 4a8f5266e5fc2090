/*
 * Builds the settings screen from a shared Configuration instance, which the constructor loads and
 * the handlers write back. onCreateView binds the views, fills the spinners from string-array
 * resources, copies the stored values into the widgets, and attaches handlers for email editing,
 * language switching, map-directory release, password change and saving. Choosing a language
 * applies the locale at once and calls reloadStrings to relabel the widgets. The other spinner and
 * switch values reach the configuration only when saveAndContinue runs. Saving stores everything,
 * sends a refresh broadcast and applies the night-mode setting app-wide.
 */
package de.calvania.specialpro.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.LocalDataSource;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.models.Configuration;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

public class SettingsFragment extends BaseModuleFragment {
    /**
     * Action of the broadcast that saveAndContinue sends after each save; the intent carries no
     * extras, so only this action identifies it.
     */
    public static final String BROADCAST_REFRESH_SIGNS = "de.calvania.android.activities.MapActivity.REFRESH_SIGNS";
    private EditText emailInput;
    private TextView textLanguage;
    private TextView textEnergySaver;
    private TextView textObjectRecognition;
    private TextView textHeightAlert;

    private Spinner spinnerLanguage;
    private Spinner spinnerEnergySaver;

    private EditText txtNewPassword;
    private EditText txtConfirmPassword;
    private Button btnResetPassword;
    private Button btnReleaseMap;
    private Button btnEditEmail;

    /**
     * Private "Calvania" preferences, holding the "map_dir" entry that is shown in txtMapLocation
     * and cleared by the release-map dialog.
     */
    private SharedPreferences pref;
    private Button buttonSaveAndContinue;

    private TextView mapLocationLabel;
    private EditText txtMapLocation;

    /**
     * Shared singleton, so every handler here reads and writes the same instance, and a value set
     * in one handler is saved together with the others.
     */
    Configuration mConfig = Configuration.getInstance();
    private Spinner spinnerObjectRecognition;
    private SwitchCompat switchHeightAlert;
    private SwitchCompat switchMapMode;
    private TextView textMapMode;
    private TextView txtDefault;
    private TextView txtHeadUp;
    private TextView lblNightMode;
    private SwitchCompat switchNightMode;
    private Switch switchOnlineMode;
    private TextView textOnlineMode;

    /**
     * Loads the stored values before onCreateView copies them into the widgets.
     */
    public SettingsFragment() {
        mConfig.load();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_module_configuration, container, false);


        textLanguage = (TextView) rootView.findViewById(R.id.textLanguage);
        textEnergySaver = (TextView) rootView.findViewById(R.id.textEnergySaver);
        textObjectRecognition = (TextView) rootView.findViewById(R.id.textObjectRecognition);
        textHeightAlert = (TextView) rootView.findViewById(R.id.textHeightAlert);
        textMapMode = (TextView) rootView.findViewById(R.id.textMapMode);

        txtDefault = (TextView)rootView.findViewById(R.id.txtDefault);
        txtHeadUp = (TextView) rootView.findViewById(R.id.txtHeadUp);

        txtMapLocation = (EditText) rootView.findViewById(R.id.txtMapLocation);
        mapLocationLabel = (TextView) rootView.findViewById(R.id.mapLocationLabel);

        lblNightMode = (TextView) rootView.findViewById(R.id.lblNightMode);

        // The language spinner is bound to the view with id spinnerMaxDriveDaily, and the
        // energy-saver spinner below is bound to spinnerStandardSpeed.
        spinnerLanguage = (Spinner) rootView.findViewById(R.id.spinnerMaxDriveDaily);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.array_language, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerLanguage.setAdapter(adapter);

        spinnerEnergySaver = (Spinner) rootView
                .findViewById(R.id.spinnerStandardSpeed);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(),
                R.array.array_energy_saver, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerEnergySaver.setAdapter(adapter1);

        spinnerObjectRecognition = (Spinner) rootView
                .findViewById(R.id.spinnerObjectRecognition);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter2= ArrayAdapter.createFromResource(getActivity(),
                R.array.array_object_recognition, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerObjectRecognition.setAdapter(adapter2);

        switchHeightAlert = (SwitchCompat) rootView.findViewById(R.id.switchHeightAlert);

        switchMapMode = (SwitchCompat) rootView.findViewById(R.id.switchMapMode);
        switchNightMode = (SwitchCompat) rootView.findViewById(R.id.switchNightMode);

        buttonSaveAndContinue = (Button) rootView
                .findViewById(R.id.buttonSaveAndContinue);

        btnResetPassword = (Button) rootView
                .findViewById(R.id.btnResetPassword);

        btnReleaseMap = (Button) rootView
                .findViewById(R.id.btnReleaseMap);

        emailInput = (EditText) rootView.findViewById(R.id.emailInput);

        btnEditEmail = (Button) rootView.findViewById(R.id.btnEditEmail);
        btnEditEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailInput.getText().toString().trim().toLowerCase();

                if (VTMRouteModuleFragment.isValidEmail(email)){

                    if (mConfig.getEmail().isEmpty()){

                        mConfig.setEmail(email);
                        btnEditEmail.setText(getString(R.string.buton_email_route_edit));
                        emailInput.setEnabled(false);

                    }else if (email.equals(mConfig.getEmail())){

                        mConfig.setEmail(email);
                        btnEditEmail.setText(getString(R.string.buton_email_route_edit));

                        // A locked field shows the stored address, so pressing the button then
                        // lands here and unlocks it with the save label; pressing again without
                        // changes locks it with the edit label.
                        if (emailInput.isEnabled()){
                            emailInput.setEnabled(false);
                        }else{
                            emailInput.setEnabled(true);
                            btnEditEmail.setText(getString(R.string.buton_email_route_save));
                        }


                    }else{
                        mConfig.setEmail(email);
                        btnEditEmail.setText(getString(R.string.buton_email_route_edit));
                        emailInput.setEnabled(false);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.please_verify_your_email), Toast.LENGTH_SHORT).show();
                }

                // Runs on every press, valid input or not, writing the configuration and reading
                // it back.
                mConfig.save();
                mConfig.load();
            }
        });

        // Stored values are used directly as spinner positions; the object-recognition selection
        // is restored further down, after the handlers are attached.
        spinnerLanguage.setSelection(mConfig.getLanguage());
        spinnerEnergySaver.setSelection(mConfig.getEnergySaver());

        switchHeightAlert.setChecked(mConfig.getHeightAlert());
        switchMapMode.setChecked(mConfig.getHeadMode());

        switchNightMode.setChecked(mConfig.isInNightMode());

        // When no directory is stored under map_dir, the field shows the absolute path of
        // FileBuilder.getRoot().
        pref = Application.getInstance().getSharedPreferences("Calvania",
                Context.MODE_PRIVATE);
        File root = FileBuilder.getRoot();
        txtMapLocation.setText(pref.getString("map_dir", root.getAbsolutePath()));

        // Stores the position immediately and switches the app locale, unlike the other spinners,
        // whose values wait for saveAndContinue.
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long arg3) {

                // save selected language and switch application language:
                mConfig.setLanguage(position);

                Locale myLocale;

                // Positions 1 to 4 select en, pl, nl and es; position 0 and any other value fall
                // to de. For example, position 2 gives Locale("pl").
                switch (position) {
                    case 1:
                        myLocale = new Locale("en");
                        break;
                    case 2:
                        myLocale = new Locale("pl");
                        break;
                    case 3:
                        myLocale = new Locale("nl");
                        break;
                    case 4:
                        myLocale = new Locale("es");
                        break;
                    default:
                        myLocale = new Locale("de");
                }

                // Both the default locale and the base context's resources are updated, so later
                // resource lookups use the new language, including those in reloadStrings and in
                // the adapters rebuilt below.
                Locale.setDefault(myLocale);
                android.content.res.Configuration config = new android.content.res.Configuration();
                config.locale = myLocale;
                getActivity().getBaseContext().getResources()
                        .updateConfiguration(config,
                                getActivity().getBaseContext().getResources()
                                        .getDisplayMetrics());
                // Relabels the static texts first; the spinners' own entries are rebuilt right
                // after.
                reloadStrings();

                // The adapters are rebuilt because createFromResource reads the string arrays in
                // the locale active at that moment. A new adapter starts at position 0, so the
                // energy saver and object recognition choices are restored from the configuration
                // right after.
                ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(),
                        R.array.array_energy_saver, android.R.layout.simple_spinner_item);

                // Specify the layout to use when the list of choices appears
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinnerEnergySaver.setAdapter(adapter1);
                spinnerEnergySaver.setSelection(mConfig.getEnergySaver());

                ArrayAdapter<CharSequence> adapter2= ArrayAdapter.createFromResource(getActivity(),
                        R.array.array_object_recognition, android.R.layout.simple_spinner_item);

                // Specify the layout to use when the list of choices appears
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinnerObjectRecognition.setAdapter(adapter2);
                spinnerObjectRecognition.setSelection(mConfig.getObjectRecognition());


                // listener comes from the base class; when set, it is notified only after the
                // labels and spinner entries are in the new language.
                if (listener != null) {
                    listener.onLanguageChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Asks for confirmation because the release needs a restart. Confirming writes an empty
        // map_dir and ends the process with System.exit; cancelling just closes the dialog.
        btnReleaseMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage(R.string.need_restart)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        pref.edit()
                                                .putString("map_dir", "")
                                                .apply();
                                        System.exit(0);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });

        btnResetPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Inflates a fresh layout on each press and rebinds txtNewPassword and
                // txtConfirmPassword to it, so the positive handler reads the inputs of the dialog
                // currently shown.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View passwordLayout = inflater.inflate(
                        R.layout.dialog_reset_password, null);

                txtNewPassword = (EditText) passwordLayout
                        .findViewById(R.id.txtNewPassword);
                txtConfirmPassword = (EditText) passwordLayout
                        .findViewById(R.id.txtConfirmPassword);

                AlertDialog.Builder resetPasswordDialog = new AlertDialog.Builder(getActivity());
                resetPasswordDialog.setTitle(R.string.change_security_password);
                resetPasswordDialog.setCancelable(false);
                resetPasswordDialog.setView(passwordLayout);
                resetPasswordDialog.setNeutralButton(
                        getString(R.string.lbl_cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                resetPasswordDialog.setPositiveButton(
                        R.string.change_password,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String newPassword = txtNewPassword
                                        .getText().toString().trim();
                                String confirmPassword = txtConfirmPassword
                                        .getText().toString().trim();

                                // Both trimmed fields must be non-empty and equal. "secret " and
                                // "secret" count as the same password, while two empty fields get
                                // the mismatch toast.
                                if (!newPassword.equals("")
                                        && !confirmPassword.equals("")
                                        && newPassword.equals(confirmPassword)) {

                                    LocalDataSource datasource = LocalDataSource
                                            .getInstance();

                                    try {

                                        datasource.open();

                                        // A result above zero counts as success; zero or less
                                        // shows the error toast.
                                        if (datasource.resetConfigPassword(newPassword) > 0) {

                                            Toast.makeText(getActivity(),
                                                    R.string.password_changed,
                                                    Toast.LENGTH_LONG).show();

                                            // Also updates the password held by the running
                                            // MapActivity, but only on the standard version and
                                            // only when that activity instance exists.
                                            if (isStandardCalvaniaVersion() && MapActivity.thisActivity != null)
                                                MapActivity.thisActivity.password = newPassword;

                                        } else {

                                            Toast.makeText(getActivity(),
                                                    R.string.error_changing_password,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    } catch (SQLException e) {
                                        // An SQLException only prints a stack trace and shows no
                                        // toast; the finally block still closes the data source.
                                        e.printStackTrace();
                                    } finally {
                                        datasource.close();
                                    }

                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.password_dont_match,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                resetPasswordDialog.show();
            }
        });

        spinnerObjectRecognition.setSelection(mConfig.getObjectRecognition());

        buttonSaveAndContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                saveAndContinue();
            }
        });

        // With an email already stored, the field starts filled and locked with the edit label,
        // which is the state the email button's equal-address branch expects.
        if (!mConfig.getEmail().trim().isEmpty()){
            emailInput.setText(mConfig.getEmail());
            if (emailInput.isEnabled()){
                emailInput.setEnabled(false);
            }
            btnEditEmail.setText(R.string.buton_email_route_edit);
        }

        return rootView;
    }


    /**
     * Copies every spinner and switch state into the configuration, saves it, confirms with a
     * dialog and applies night mode. Spinner values are stored as positions, such as 0 for the
     * first energy-saver entry.
     */
    void saveAndContinue() {

            // save settings and so on
            mConfig.setLanguage(spinnerLanguage.getSelectedItemPosition());
            mConfig.setEnergySaver(spinnerEnergySaver.getSelectedItemPosition());
            mConfig.setObjectRecognition(spinnerObjectRecognition.getSelectedItemPosition());
            mConfig.setHeightAlert(switchHeightAlert.isChecked());
            mConfig.setHeadMode(switchMapMode.isChecked());

            // The stored night mode is compared with the switch before setNightModeState
            // overwrites it. Comparing after the write would always find them equal, and
            // MapActivity would never be flagged to recreate on resume.
            if (isStandardCalvaniaVersion() && MapActivity.thisActivity != null && mConfig.isInNightMode() != switchNightMode.isChecked()){
                MapActivity.thisActivity.shouldRecreateOnResume = true;
            }

            mConfig.setNightModeState(switchNightMode.isChecked());

            Intent intent = new Intent();
            intent.setAction(BROADCAST_REFRESH_SIGNS);
            getActivity().sendBroadcast(intent);

        mConfig.save();
        showConfigSavedDialog();

        // Reads back the value just stored to switch the AppCompat default night mode for the
        // whole app.
        if (mConfig.isInNightMode()){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Resets every label from resources after a locale change. The email button gets the save
     * label while the field is editable and the edit label while it is locked, so the button stays
     * in step with the field state.
     */
    @Override
    public void reloadStrings(){
        textLanguage.setText(R.string.label_language);

        emailInput.setHint(R.string.send_email);
        if (emailInput.isEnabled()) {
            btnEditEmail.setText(R.string.buton_email_route_save);
        } else {
            btnEditEmail.setText(R.string.buton_email_route_edit);
        }

        textEnergySaver.setText(R.string.label_energy_saver);
        textObjectRecognition.setText(R.string.label_object_recognition);
        textHeightAlert.setText(R.string.lbl_height_alert);
        textMapMode.setText(getString(R.string.label_map_mode));

        txtDefault.setText(getString(R.string.label_map_mode_default));
        txtHeadUp.setText(getString(R.string.label_map_mode_headup));

        btnResetPassword.setText(R.string.change_password);
        btnReleaseMap.setText(R.string.release_card_path);
        mapLocationLabel.setText(R.string.your_directory_is);
        buttonSaveAndContinue.setText(R.string.action_save_and_continue);
        lblNightMode.setText(R.string.night_mode);
        ((TextView)getView().findViewById(R.id.titleEmail)).setText(R.string.lbl_email);
    }
}
