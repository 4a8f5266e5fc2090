/*
 * Lets the user switch the bridges and distance-marks map layers on or off and pick a range for
 * each from one shared list. Current values come from the Configuration singleton, and they are
 * written back only when the save button is pressed. The views are filled from the configuration
 * before any listener is attached. Turning a layer on, or choosing the last range entry, can bring
 * up a warning that the app may slow down.
 */
package de.calvania.specialpro.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.dialogs.SimpleAlertDialog;
import de.calvania.specialpro.models.Configuration;

import java.util.ArrayList;
import java.util.Arrays;

public class MapSettingsFragment extends BaseModuleFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Shared configuration singleton, loaded in the constructor so that onCreateView can read
     * stored values from it.
     */
    private Configuration mConfig = Configuration.getInstance();

    private SwitchCompat bridgesLayerState, distanceMarksLayerState;
    private AppCompatSpinner spinnerBridgesLayerRange, spinnerDistanceMarksLayerRange;

    public MapSettingsFragment() {
        mConfig.load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_map_settings,container,false);

        //Views
        bridgesLayerState = (SwitchCompat) layout.findViewById(R.id.bridgesLayerState);
        distanceMarksLayerState = (SwitchCompat) layout.findViewById(R.id.distanceMarksLayerState);
        spinnerBridgesLayerRange = (AppCompatSpinner) layout.findViewById(R.id.spinnerBridgesLayerRange);
        spinnerDistanceMarksLayerRange = (AppCompatSpinner) layout.findViewById(R.id.spinnerDistanceMarksLayerRange);
        Button buttonSave = (Button) layout.findViewById(R.id.buttonSaveAndContinue);

        //Initialize
        String[] layerRangeArray = getActivity().getResources().getStringArray(R.array.array_bridges_layer_distances);
        // The resource array is copied into an ArrayList because the list from Arrays.asList has a
        // fixed size, and the add call below would throw UnsupportedOperationException on it.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(layerRangeArray)));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The extra label is appended only on Lollipop and newer, so on older devices the last
        // entry is the last item of the resource array.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) //Add a special option to the spinner
            spinnerAdapter.add(getString(R.string.unlimited_label));

        spinnerBridgesLayerRange.setAdapter(spinnerAdapter);
        // Both spinners share one adapter, so they always offer the same entries and a stored
        // range index means the same entry for either layer.
        spinnerDistanceMarksLayerRange.setAdapter(spinnerAdapter);
        bridgesLayerState.setChecked(mConfig.isBridgesLayerEnabled());
        distanceMarksLayerState.setChecked(mConfig.isDistanceMarksLayerEnabled());
        // The stored ranges are adapter positions, not values, so they must stay in step with the
        // order of the resource array. Passing false selects the entry without animating it.
        spinnerBridgesLayerRange.setSelection(mConfig.getBridgesLayerRange(), false);
        spinnerDistanceMarksLayerRange.setSelection(mConfig.getDistanceMarksLayerRange(), false);

        //Listeners
        bridgesLayerState.setOnCheckedChangeListener(this);
        distanceMarksLayerState.setOnCheckedChangeListener(this);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The item listeners are set on every resume. The selections were already restored in
        // onCreateView before this point.
        spinnerBridgesLayerRange.setOnItemSelectedListener(this);
        spinnerDistanceMarksLayerRange.setOnItemSelectedListener(this);
    }

    //Persists configuration
    private void save() {
        // Only the current widget state is persisted. Toggles and selections made since the last
        // save are kept only in the views until this runs.
        mConfig.setBridgesLayerEnabled(bridgesLayerState.isChecked());
        mConfig.setDistanceMarksLayerEnabled(distanceMarksLayerState.isChecked());
        mConfig.setBridgesLayerRange(spinnerBridgesLayerRange.getSelectedItemPosition());
        mConfig.setDistanceMarksLayerRange(spinnerDistanceMarksLayerRange.getSelectedItemPosition());
        mConfig.save();
        showConfigSavedDialog();
    }

    @Override
    public void reloadStrings() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and newer, switching a layer on warns only if that layer's own spinner
            // is at position 3. Older devices warn on every switch-on. Switching a layer off never
            // warns.
            if ((id == R.id.bridgesLayerState && spinnerBridgesLayerRange.getSelectedItemPosition() == 3) || (id == R.id.distanceMarksLayerState && spinnerDistanceMarksLayerRange.getSelectedItemPosition() == 3))
                if (isChecked) showSlowDownAlert();
        } else  {
            if(isChecked) showSlowDownAlert();
        }
    }

    private void showSlowDownAlert() {
        new SimpleAlertDialog(getActivity(), R.string.notification_warning_title, R.string.this_function_can_cause_app_slow_down).show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The last position is the appended unlimited label on Lollipop and newer, but on older
        // devices it is simply the last item of the resource array, which also triggers the
        // warning.
        if(position == parent.getAdapter().getCount() - 1) { //User selected the last (unlimited) option
            showSlowDownAlert();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
