/*
 * Edits the auto-route module's options: two spinners, several switches and an alternate-route
 * color, stored mostly in Configuration and partly in Settings. onCreateView binds the views and
 * loads stored values, onResume enables or disables the settings depending on whether the module
 * is active, and save writes every control back and shows the base class's saved dialog. Without
 * the module, a buy button opens its store page.
 */
package de.calvania.specialpro.fragments;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.larswerkman.holocolorpicker.ColorPicker;

import de.calvania.specialpro.R;
import de.calvania.specialpro.models.Configuration;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.Module;

public class AutoRouteModuleFragment extends BaseModuleFragment implements View.OnClickListener {
    /**
     * Obtained once when the fragment is constructed; load and save both act on this one object.
     */
    private Configuration mConfig = Configuration.getInstance();
    private Spinner spinnerMaxDriveDaily, spinnerStandardSpeed;
    private View colorPreviewer;
    private SwitchCompat useElwisMessages;
    private SwitchCompat saveTour;
    private SwitchCompat reverseFinder;
    private SwitchCompat dayPointKM;
    private SwitchCompat alternateRoutes;
    private SwitchCompat waterLevel;
    private SwitchCompat bridgeHeightWarning;
    private SwitchCompat useBoat;
    private SwitchCompat useAlternatives;
    private RelativeLayout relativeLayoutBuy, settingsLayout;
    private Button buttonSaveAndContinue, btn_exit;
    private ImageView buy;
    /**
     * Holds the color to save; it changes only when a choice is confirmed in the picker dialog,
     * not while the picker moves.
     */
    private int lastSelectedColor;

    public AutoRouteModuleFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so buying the module while the app is away is reflected when the
        // user returns.
        if (AutoRouteModule.isActive()) {
            relativeLayoutBuy.setVisibility(View.GONE);
            setClickable(true);
        } else {
            setClickable(false);
        }
    }

    @Override
    public void reloadStrings() {
        // getView is only non-null after onCreateView, so this must not be called before the view
        // exists.
        View v = getView();
        ((TextView) v.findViewById(R.id.textLanguage)).setText(R.string.max_drive_time_day);
        ((TextView) v.findViewById(R.id.textEnergySaver)).setText(R.string.standard_speed);
        ((TextView) v.findViewById(R.id.lblAlternateRouteColor)).setText(R.string.alternate_route_color);
        ((Button) v.findViewById(R.id.buttonSaveAndContinue)).setText(R.string.action_save_and_continue);
        ((Button) v.findViewById(R.id.btn_exit)).setText(R.string.btn_exit);
    }

    /**
     * Only direct children of settingsLayout are toggled, so views nested deeper keep their own
     * state; the exit button is never disabled.
     */
    public void setClickable(boolean clickable) {
        final int children = settingsLayout.getChildCount();
        for (int i = 0; i < children; i++) {
            settingsLayout.getChildAt(i).setEnabled(clickable);
        }
        buttonSaveAndContinue.setEnabled(clickable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_module_autoroute_vtm, container, false);
        spinnerMaxDriveDaily = (Spinner) view.findViewById(R.id.spinnerMaxDriveDaily);
        spinnerStandardSpeed = (Spinner) view.findViewById(R.id.spinnerStandardSpeed);
        colorPreviewer = view.findViewById(R.id.alternateRouteColor);
        useElwisMessages = (SwitchCompat) view.findViewById(R.id.useElwisMessages);
        waterLevel = (SwitchCompat) view.findViewById(R.id.waterLevel);
        bridgeHeightWarning = (SwitchCompat) view.findViewById(R.id.bridgeHeightWarning);
        saveTour = (SwitchCompat) view.findViewById(R.id.saveTour);
        reverseFinder = (SwitchCompat) view.findViewById(R.id.reverseFinder);
        dayPointKM = (SwitchCompat) view.findViewById(R.id.dayPointKM);
        alternateRoutes = (SwitchCompat) view.findViewById(R.id.alternateRoutes);
        useBoat = (SwitchCompat) view.findViewById(R.id.useBoat);
        useAlternatives = (SwitchCompat) view.findViewById(R.id.useAlternatives);
        relativeLayoutBuy = (RelativeLayout) view.findViewById(R.id.linearLayout);
        settingsLayout = (RelativeLayout) view.findViewById(R.id.settingsLayout);
        buttonSaveAndContinue = (Button) view.findViewById(R.id.buttonSaveAndContinue);
        btn_exit = (Button) view.findViewById(R.id.btn_exit);
        buy = (ImageView) view.findViewById(R.id.buy);

        // The boat switch is hidden but still loaded and saved, so its stored value is kept
        // unchanged.
        useBoat.setVisibility(View.GONE);

        ArrayAdapter<String> maxDriveDailyAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.max_drive_time_daily_labels));
        maxDriveDailyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMaxDriveDaily.setAdapter(maxDriveDailyAdapter);
        ArrayAdapter<String> standardSpeedAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.standard_speed_labels));
        standardSpeedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStandardSpeed.setAdapter(standardSpeedAdapter);

        buttonSaveAndContinue.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        colorPreviewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog();
            }
        });
        buy.setOnClickListener(this);

        loadConfiguration();

        return view;
    }

    private void showColorPickerDialog() {
        final ColorPicker colorPicker = new ColorPicker(getActivity());
        // Shows the current color as the old center so the user can compare it with the new
        // choice.
        colorPicker.setOldCenterColor(lastSelectedColor);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alternate_route_color)
                .setView(colorPicker)
                .setCancelable(true)
                .setPositiveButton(R.string.select_color, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Preview and lastSelectedColor are updated together; cancelling leaves
                        // both unchanged.
                        colorPreviewer.setBackgroundColor(colorPicker.getColor());
                        lastSelectedColor = colorPicker.getColor();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    private void loadConfiguration() {
        // Reloads stored values on every view creation, so unsaved changes from an earlier view
        // are dropped.
        mConfig.load();
        // Spinner positions are stored directly, so the stored indexes must fit the label arrays.
        spinnerMaxDriveDaily.setSelection(mConfig.getMaxDriveDaily());
        spinnerStandardSpeed.setSelection(mConfig.getStandardSpeed());
        useElwisMessages.setChecked(mConfig.getUseElwisMessages());
        waterLevel.setChecked(mConfig.getWaterLevel());
        bridgeHeightWarning.setChecked(mConfig.getBridgeHeightWarning());
        saveTour.setChecked(mConfig.getSaveTour());
        reverseFinder.setChecked(mConfig.getReverseFinder());
        dayPointKM.setChecked(mConfig.getDayPointKM());
        alternateRoutes.setChecked(mConfig.getAlternateRoutes());
        useBoat.setChecked(Settings.getInstance().useBoatForAutoRoute());
        useAlternatives.setChecked(Settings.getInstance().useAutoRouteAlternatives());
        colorPreviewer.setBackgroundColor(mConfig.getAlternateRouteColor());
        lastSelectedColor = mConfig.getAlternateRouteColor();

    }

    /**
     * Saves the configuration and the two Settings flags.
     */
    private void saveConfigurations() {
        // Saves spinner positions, not label values, matching the way loadConfiguration restores
        // them.
        mConfig.setMaxDriveDaily(spinnerMaxDriveDaily.getSelectedItemPosition());
        mConfig.setStandardSpeed(spinnerStandardSpeed.getSelectedItemPosition());
        mConfig.setUseElwisMessages(useElwisMessages.isChecked());
        mConfig.setWaterLevel(waterLevel.isChecked());
        mConfig.setBridgeHeightWarning(bridgeHeightWarning.isChecked());
        mConfig.setSaveTour(saveTour.isChecked());
        mConfig.setReverseFinder(reverseFinder.isChecked());
        mConfig.setDayPointKM(dayPointKM.isChecked());
        mConfig.setAlternateRoutes(alternateRoutes.isChecked());
        mConfig.setAlternateRouteColor(lastSelectedColor);
        mConfig.save();
        Settings settings = Settings.getInstance();
        settings.useBoatForAutoRouteEnabled(useBoat.isChecked());
        settings.useAutoRouteAlternativesEnabled(useAlternatives.isChecked());
        settings.save();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exit:
                getActivity().finish();
                break;
            case R.id.buttonSaveAndContinue:
                saveConfigurations();
                showConfigSavedDialog();
                break;
            case R.id.buy:
                try {
                    // Tries the store app first; with no activity for the market scheme, the web
                    // store page opens instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=" + Module.AUTO_ROUTE.getPackageName())));
                } catch (ActivityNotFoundException exception) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Module.AUTO_ROUTE.getPackageName())));
                }
                break;
        }
    }
}
