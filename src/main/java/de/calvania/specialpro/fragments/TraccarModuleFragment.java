/*
 * Edits the tracking-module settings held in the shared Configuration. onCreateView fills the
 * fields from the stored values and routes the save, exit and buy clicks to onClick. Each onResume
 * checks whether TracCarModule is active and enables or disables the editing controls accordingly.
 * save parses the inputs back into the configuration and writes it.
 */
package de.calvania.specialpro.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.modules.TracCarModule;

public class TraccarModuleFragment extends BaseModuleFragment implements View.OnClickListener {

    /**
     * mConfig is already set when this body runs, because field initialisers execute before the
     * constructor body whatever their position in the class.
     */
    public TraccarModuleFragment() {
        mConfig.load();
    }

    Configuration mConfig = Configuration.getInstance();

    RelativeLayout relativeLayoutBuy;
    RelativeLayout relativeLayoutFunctions;
    EditText editDeviceID;
    EditText editServerAddress;
    EditText editServerPort;
    EditText editFrequency;
    CheckBox checkBoxAdvancedFormat;
    private Button btn_exit;
    SwitchCompat switchServerIsRunning;
    Button btnsave;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_module_traccar, container, false);

        ImageView buyModuleImage = (ImageView) rootView
                .findViewById(R.id.buyModule);

        relativeLayoutBuy = (RelativeLayout) rootView
                .findViewById(R.id.relativeLayoutBuy);

        relativeLayoutFunctions = (RelativeLayout) rootView
                .findViewById(R.id.relativeLayoutFunctions);

        editDeviceID = (EditText) rootView.findViewById(R.id.editDeviceID);
        editServerAddress = (EditText) rootView.findViewById(R.id.editServerAddress);
        editServerPort = (EditText) rootView.findViewById(R.id.editServerPort);
        editFrequency = (EditText) rootView.findViewById(R.id.editFrequency);

        btn_exit = (Button) rootView.findViewById(R.id.btn_exit);

        checkBoxAdvancedFormat = (CheckBox) rootView.findViewById(R.id.checkBoxAdvancedFormat);
        switchServerIsRunning = (SwitchCompat) rootView.findViewById(R.id.elwisStatus);

        TelephonyManager telephonyManager =
                (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // With no stored ID, the telephony device ID is offered. If that is unavailable or not
        // permitted, the stored value, which is empty here, is shown instead.
        if (mConfig.getDeviceID().equals("")){
            try{
                editDeviceID.setText(telephonyManager.getDeviceId());
            }catch (NullPointerException | SecurityException e){
                editDeviceID.setText(mConfig.getDeviceID());
            }
        }else{
            editDeviceID.setText(mConfig.getDeviceID());
        }


        editServerAddress.setText(mConfig.getServerAddress());

        // -1 marks an unset port, so the field stays empty instead of showing "-1".
        if (mConfig.getServerPort() != -1){
            editServerPort.setText(String.valueOf(mConfig.getServerPort()));
        }

        // Frequency is always shown, so a value stored by a failed parse in save appears as 0.
        editFrequency.setText(String.valueOf(mConfig.getFrequency()));

        checkBoxAdvancedFormat.setChecked(mConfig.getAdvancedFormat());

        switchServerIsRunning.setChecked(mConfig.getServiceIsRunning());

        btnsave = (Button) rootView.findViewById(R.id.buttonSaveAndContinue);
        btnsave.setOnClickListener(this);

        btn_exit.setOnClickListener(this);
        buyModuleImage.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the module state is checked again each time the screen returns,
        // including after the store page opened by the buy image.
        activateModule();
    }

    /**
     * Looks the labels up again through getView on each call, so it needs the fragment's view to
     * exist.
     */
    @Override
    public void reloadStrings() {

        View rootView = getView();

        TextView textDeviceID = (TextView) rootView.findViewById(R.id.textDeviceID);
        textDeviceID.setText(R.string.label_device_id);

        TextView textServerAddress = (TextView) rootView.findViewById(R.id.textServerAddress);
        textServerAddress.setText(R.string.label_server_address);

        TextView textServerPort = (TextView) rootView.findViewById(R.id.textServerPort);
        textServerPort.setText(R.string.label_server_port);

        TextView textFrequency = (TextView) rootView.findViewById(R.id.textFrequency);
        textFrequency.setText(R.string.label_frequency);

        TextView textAdvancedFormat = (TextView) rootView.findViewById(R.id.textAdvancedFormat);
        textAdvancedFormat.setText(R.string.label_advanced_format);

        TextView textElwisStatus = (TextView) rootView.findViewById(R.id.textElwisStatus);
        textElwisStatus.setText(R.string.label_service_is_running);


        Button buttonSave = (Button) rootView
                .findViewById(R.id.buttonSaveAndContinue);
        buttonSave.setText(R.string.action_save_and_continue);
        btn_exit.setText(R.string.btn_exit);
    }

    /**
     * Device ID and server address are stored exactly as typed, without trimming.
     */
    private void save(){

        mConfig.setDeviceID(editDeviceID.getText().toString());
        mConfig.setServerAddress(editServerAddress.getText().toString());

        // A port that does not parse as an integer is saved unset, like an empty field.
        try{
            // For example, "8080" stores 8080, while "80a" or an empty field stores -1.
            mConfig.setServerPort(Integer.parseInt(editServerPort.getText().toString()));
        }catch (NumberFormatException e){
            mConfig.setServerPort(-1);
        }

        // Any failure to parse the frequency stores 0, so an empty field becomes 0.
        try{
            mConfig.setFrequency( Integer.parseInt(editFrequency.getText().toString()));
        }catch (Exception e){
            mConfig.setFrequency(0);
        }

        mConfig.setAdvancedFormat(checkBoxAdvancedFormat.isChecked());
        mConfig.setServiceIsRunning(switchServerIsRunning.isChecked());
        mConfig.save();

        showConfigSavedDialog();
    }

    private void activateModule() {
        Log.i("Prueba", "Entramos en el activate ModuleInstances");

        // When the module is active, the buy panel is hidden and the controls are enabled. When it
        // is inactive, only the controls are disabled, and the buy panel keeps its layout
        // visibility.
        if (TracCarModule.isActive()) {
            relativeLayoutBuy.setVisibility(View.GONE);
            setClickable(true);
        } else {
            setClickable(false);

        }

    }

    // Method to enable or disable all components in relativeLayoutFunctions
    public void setClickable(boolean bool) {
        // Only direct children of relativeLayoutFunctions are toggled; views nested inside a child
        // group keep their own enabled state.
        int m = relativeLayoutFunctions.getChildCount();
        for (int i = 0; i < m; i++) {
            relativeLayoutFunctions.getChildAt(i).setEnabled(bool);
        }

        //Enable or disable save button
        btnsave.setEnabled(bool);
    }

    /**
     * Dispatches by view id; clicks on views with any other id do nothing.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.buttonSaveAndContinue) {

            save();

        } else if (view.getId() == R.id.buyModule) {

            // Tries the store app's market URI first and falls back to the store web page when no
            // app handles that URI.
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + de.calvania.specialpro.utils.Module.TRACCAR
                                .getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                        + de.calvania.specialpro.utils.Module.TRACCAR
                                        .getPackageName())));
            }

        }else if (view.getId() == R.id.btn_exit) {

            // Closes the hosting activity, not just this fragment.
            getActivity().finish();

        }
    }
}
