/*
 * Shows and saves the AIS layer settings: an on/off switch and a sync interval spinner whose
 * entries come from a resource array of minute values. Stored settings are applied before the
 * listeners are attached, the listeners show one-time warnings while the user edits, and the save
 * button writes both values back to Settings. When the AIS check fails, the switch is turned off
 * and locked.
 */
package de.calvania.specialpro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.dialogs.SimpleAlertDialog;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Logger;

public class AISModuleFragment extends BaseModuleFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private static final Logger log = Logger.getLogger(AISModuleFragment.class);
    /**
     * Per-instance flags so each warning dialog appears at most once while this fragment lives.
     */
    private boolean enabledWarned, intervalWarned;

    /**
     * Interval choices in minutes; spinner positions index directly into this array.
     */
    private int[] aisIntervalValues;

    private SwitchCompat aisLayerStatus;
    private AppCompatSpinner aisIntervalSpinner;

    public AISModuleFragment() {
        enabledWarned = false;
        intervalWarned = false;
    }

    @Override
    public void reloadStrings() {
        // currently no strings needs to be reloaded
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_module_ais, container, false);

        // Must be read before the adapter is filled and before save, which converts the selected
        // position through this array.
        aisIntervalValues = getResources().getIntArray(R.array.ais_sync_values);

        view.findViewById(R.id.buttonSaveAndContinue).setOnClickListener(this);

        aisLayerStatus = (SwitchCompat) view.findViewById(R.id.layerSwitch);

        aisIntervalSpinner = (AppCompatSpinner) view.findViewById(R.id.aisInterval);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);

        for (int value : aisIntervalValues) {
            // Each label is the minute value formatted by a string resource, keeping the label
            // order equal to the value order.
            adapter.add(getContext().getString(R.string.formatted_minutes, value));
        }

        aisIntervalSpinner.setAdapter(adapter);

        // Applied before the listeners are attached, so setting the stored state does not trigger
        // the enable warning.
        loadSettings();

        aisLayerStatus.setOnCheckedChangeListener(this);
        aisIntervalSpinner.setOnItemSelectedListener(this);

        // A valid AIS state only shows a beta notice and leaves the switch usable.
        if (Settings.getInstance().isAISValid()) {
            new SimpleAlertDialog(getContext(), R.string.ais_name, R.string.ais_is_beta_message).show();
        } else {
            // Here the switch is forced off after its listener is attached; switching off shows no
            // warning. A later save stores the layer as disabled.
            new SimpleAlertDialog(getContext(), R.string.ais_name, R.string.ais_demo_expired).show();

            //disable ais switch
            aisLayerStatus.setChecked(false);
            aisLayerStatus.setEnabled(false);
            aisLayerStatus.setClickable(false);
        }

        return view;
    }

    private void loadSettings() {
        Settings settings = Settings.getInstance();

        aisLayerStatus.setChecked(settings.isAISLayerEnabled());

        // The stored index is used as a spinner position, so it must stay within the size of the
        // value array.
        aisIntervalSpinner.setSelection(settings.getAISIntervalIndex());
    }

    private void save() {
        Settings settings = Settings.getInstance();

        settings.setAISLayerEnabled(aisLayerStatus.isChecked());

        // Both the position and the derived interval are stored; the position restores the spinner
        // later.
        settings.setAISIntervalIndex(aisIntervalSpinner.getSelectedItemPosition());
        // Converts minutes to milliseconds: a 5-minute entry becomes 5 * 60 * 1000 = 300,000.
        settings.setAISInterval(aisIntervalValues[aisIntervalSpinner.getSelectedItemPosition()] * 60 * 1000);

        settings.save();

        showConfigSavedDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSaveAndContinue:
                save();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            // Comparing with the saved index suppresses the warning for the spinner's initial
            // selection callback, which reports the stored position.
            case R.id.aisInterval:
                //warn once if a different one of the first two intervals is selected
                if (position < 2 && !intervalWarned &&
                        position != Settings.getInstance().getAISIntervalIndex()) {
                    new SimpleAlertDialog(getContext(), R.string.title_alert, R.string.ais_short_interval_alert).show();
                    intervalWarned = true;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //not used
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // The network warning appears when the switch is turned on, at most once per fragment
            // instance.
            case R.id.layerSwitch:
                // warn if we are enabling once
                if (isChecked && !enabledWarned) {
                    new SimpleAlertDialog(getContext(), R.string.title_alert, R.string.ais_uses_network_alert).show();
                    enabledWarned = true;
                }
                break;
        }
    }
}
