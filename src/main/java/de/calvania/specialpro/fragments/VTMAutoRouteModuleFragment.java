/*
 * Settings screen for the paid auto-route module. onCreateView binds the switches, three spinners
 * and a colour preview to stored settings, and save() writes back what the user changed before
 * calling the base save. onSave() repaints the route line through RoutePainter while the
 * lineChanged flag is set. The colour comes from ColorPickerDialog, which calls back onColorPick.
 * That callback and save() both raise lineChanged, and onSave() clears it after applying colour,
 * width, arrows and kilometre labels. The overridden getters give the base class its layout,
 * button ids, the module's package name and whether the module is active.
 */
package de.calvania.specialpro.fragments;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.dialogs.ColorPickerDialog;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.modules.AutoRouteModule;
import de.calvania.specialpro.utils.Module;

public class VTMAutoRouteModuleFragment extends PaidConfigurationFragment implements View.OnClickListener, ColorPickerDialog.ColorPickerListener {

    /**
     * Colour shown in the preview. It is loaded from settings in onCreateView, replaced by each
     * pick, and compared with the stored colour in save() to decide whether to persist it.
     */
    private int lastSelectedColor;

    private View colorPreviewer;
    private SwitchCompat useArrows;
    private SwitchCompat useBoat;
    private SwitchCompat useElwisMessages;
    private SwitchCompat waterLevel;
    private SwitchCompat bridgeHeightWarning;
    private SwitchCompat saveTour;
    private SwitchCompat useAlternatives;
    private SwitchCompat reverseFinder;
    private SwitchCompat dayPointKM;
    private SwitchCompat alternateRoutes;
    private Button btn_exit;
    private Spinner spinnerMaxDriveDaily;
    private Spinner spinnerStandardSpeed;
    private Spinner spinnerLineWidth;

    /**
     * Raised when something that affects the drawn route changes, either by a colour pick or by
     * save(). onSave() repaints only while it is true and then resets it.
     */
    private boolean lineChanged = false;

    @Override
    public void onClick(View v) {
        // Only two views register this fragment as click listener in onCreateView: the exit button
        // and the colour preview.
        switch (v.getId()) {
            case R.id.btn_exit:
                // Finishes the host activity directly. Nothing on this path writes settings, so
                // unchanged-but-unsaved switch and spinner edits are dropped.
                getActivity().finish();
                break;

            case R.id.alternateRouteColor:
                // Opens the picker preset to the current colour, with this fragment receiving the
                // result in onColorPick.
                ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), this, lastSelectedColor);
                dialog.show();
                break;
        }
    }

    @Override
    public void onColorPick(int color) {
        // The flag is raised at pick time, before save() compares colours, so a later onSave()
        // repaints even if the user picked the stored colour again.
        lineChanged = true;
        colorPreviewer.setBackgroundColor(color);
        lastSelectedColor = color;
    }

    @Override
    protected void onSave() {
        if (lineChanged) {
            // The width is looked up in the values array by the stored index, not by the spinner
            // position, so the labels and values arrays must share order and length. For index 2
            // the third values entry is parsed, and a non-numeric entry throws
            // NumberFormatException.
            RoutePainter.changeStyle(lastSelectedColor, Integer.parseInt(getActivity().getResources().getStringArray(R.array.autoroute_line_width_values)[settings.getAutoRouteLineWidthIndex()]), useArrows.isChecked());
            RoutePainter.setLabelsEnabled(dayPointKM.isChecked());
            // One redraw after both the style and the label setting are applied.
            RoutePainter.update();
            lineChanged = false;
        }
    }

    @Override
    protected void onCreateView() {
        colorPreviewer = findViewById(R.id.alternateRouteColor);
        useArrows = (SwitchCompat) findViewById(R.id.useArrows);
        useElwisMessages = (SwitchCompat) findViewById(R.id.useElwisMessages);
        waterLevel = (SwitchCompat) findViewById(R.id.waterLevel);
        bridgeHeightWarning = (SwitchCompat) findViewById(R.id.bridgeHeightWarning);
        saveTour = (SwitchCompat) findViewById(R.id.saveTour);
        reverseFinder = (SwitchCompat) findViewById(R.id.reverseFinder);
        dayPointKM = (SwitchCompat) findViewById(R.id.dayPointKM);
        alternateRoutes = (SwitchCompat) findViewById(R.id.alternateRoutes);
        btn_exit = (Button) findViewById(R.id.btn_exit);
        useBoat = (SwitchCompat) findViewById(R.id.useBoat);
        useAlternatives = (SwitchCompat) findViewById(R.id.useAlternatives);

        // The spinners show label arrays. Their positions are what save() stores as indices, which
        // are later mapped to values through matching arrays.
        ArrayAdapter<String> adapterTimeDaily = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.max_drive_time_daily_labels));
        adapterTimeDaily.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMaxDriveDaily = (Spinner) findViewById(R.id.spinnerMaxDriveDaily);
        spinnerMaxDriveDaily.setAdapter(adapterTimeDaily);

        ArrayAdapter<String> adapterStandardSpeed = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.standard_speed_labels));
        adapterStandardSpeed.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStandardSpeed = (Spinner) findViewById(R.id.spinnerStandardSpeed);
        spinnerStandardSpeed.setAdapter(adapterStandardSpeed);

        ArrayAdapter<String> adapterLineWidth = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.autoroute_line_width_labels));
        adapterLineWidth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLineWidth = (Spinner) findViewById(R.id.spinnerLineWidth);
        spinnerLineWidth.setAdapter(adapterLineWidth);

        btn_exit.setOnClickListener(this);
        colorPreviewer.setOnClickListener(this);

        // route arrows
        if (!Module.isRouteArrowsAvailable()) {
            // Hidden when the arrows feature is unavailable, but its checked state is still loaded
            // below and compared in save(), so a stored true stays true.
            useArrows.setVisibility(View.GONE);
        }
        useArrows.setChecked(settings.getAutoRouteUseArrowsEnabled());

        // max drive time/standard speed
        spinnerMaxDriveDaily.setSelection(settings.getAutoRouteAvgTimeIndex());
        // setSelection expects these stored indices to lie within the bounds of the label arrays.
        spinnerStandardSpeed.setSelection(settings.getAutoRouteAvgSpeedIndex());

        // line width
        spinnerLineWidth.setSelection(settings.getAutoRouteLineWidthIndex());

        useElwisMessages.setChecked(settings.getAutoRouteUseElwisEnabled());
        waterLevel.setChecked(settings.getAutoRouteUseWaterLevelEnabled());
        bridgeHeightWarning.setChecked(settings.getAutoRouteUseBridgeWarningEnabled());
        saveTour.setChecked(settings.getAutoRouteSaveTourEnabled());
        reverseFinder.setChecked(settings.getAutoRouteReverseEnabled());
        dayPointKM.setChecked(settings.getAutoRouteKMLabelEnabled());
        alternateRoutes.setChecked(settings.getAutoRouteAlternativesEnabled());

        // route color
        lastSelectedColor = settings.getAutoRouteColor();
        // The preview starts with the stored colour, so save() sees no colour change unless a pick
        // replaces lastSelectedColor.
        colorPreviewer.setBackgroundColor(lastSelectedColor);

        // use boat for route finding;
        useBoat.setChecked(settings.useBoatForAutoRoute());

        useAlternatives.setChecked(settings.useAutoRouteAlternatives());
    }

    /**
     * Re-applies the label and button texts from string resources. The view ids are used as they
     * stand while the texts are the drive time and speed captions.
     */
    @Override
    protected void onUpdateStrings() {
        ((TextView) findViewById(R.id.textLanguage)).setText(R.string.max_drive_time_day);
        ((TextView) findViewById(R.id.textEnergySaver)).setText(R.string.standard_speed);
        ((TextView) findViewById(R.id.lblAlternateRouteColor)).setText(R.string.alternate_route_color);
        ((Button) findViewById(R.id.buttonSaveAndContinue)).setText(R.string.action_save_and_continue);
        ((Button) findViewById(R.id.btn_exit)).setText(R.string.btn_exit);
    }

    /**
     * Writes each route-style setting only when it differs from the stored value, and marks
     * lineChanged. An unchanged form therefore triggers no repaint from these fields.
     */
    @Override
    protected void save() {
        // line width
        if (spinnerLineWidth.getSelectedItemPosition() != settings.getAutoRouteLineWidthIndex()) {
            settings.setAutoRouteLineWidthIndex(spinnerLineWidth.getSelectedItemPosition());
            lineChanged = true;
        }

        // route arrows
        if (useArrows.isChecked() != settings.getAutoRouteUseArrowsEnabled()) {
            settings.setAutoRouteUseArrowsEnabled(useArrows.isChecked());
            lineChanged = true;
        }

        // max drive time daily
        if (spinnerMaxDriveDaily.getSelectedItemPosition() != settings.getAutoRouteAvgTimeIndex()) {
            settings.setAutoRouteAvgTimeIndex(spinnerMaxDriveDaily.getSelectedItemPosition());
            // Drive time and speed also raise lineChanged, so changing either repaints the route
            // style in onSave(), although neither value is passed to RoutePainter there.
            lineChanged = true;
        }

        // standard speed
        if (spinnerStandardSpeed.getSelectedItemPosition() != settings.getAutoRouteAvgSpeedIndex()) {
            settings.setAutoRouteAvgSpeedIndex(spinnerStandardSpeed.getSelectedItemPosition());
            lineChanged = true;
        }

        // line color
        if (lastSelectedColor != settings.getAutoRouteColor()) {
            settings.setAutoRouteColor(lastSelectedColor);
            lineChanged = true;
        }

        if (dayPointKM.isChecked() != settings.getAutoRouteKMLabelEnabled()) {
            settings.setAutoRouteKMLabelEnabled(dayPointKM.isChecked());
            lineChanged = true;
        }

        // These values are written on every save, changed or not, and never raise lineChanged, so
        // they cause no repaint.
        settings.useBoatForAutoRouteEnabled(useBoat.isChecked());
        settings.useAutoRouteAlternativesEnabled(useAlternatives.isChecked());
        settings.setAutoRouteSwitches(useElwisMessages.isChecked(), waterLevel.isChecked(), bridgeHeightWarning.isChecked(),
                saveTour.isChecked(), reverseFinder.isChecked(), alternateRoutes.isChecked());
        // Base save runs only after every setting above has been written.
        super.save();
    }

    @Override
    protected View getBlockingOverlay() {
        // Returns the root layout view as the blocking overlay for the base class.
        return findViewById(R.id.linearLayout);
    }

    @Override
    protected boolean getModuleIsEnabled() {
        // Module state comes from AutoRouteModule, not from any switch on this screen.
        return AutoRouteModule.isActive();
    }

    @Override
    protected String getBuyPackageName() {
        // Package name taken from the AUTO_ROUTE entry of Module.
        return Module.AUTO_ROUTE.getPackageName();
    }

    @Override
    protected int getBuyResId() {
        return R.id.buy;
    }

    @Override
    protected int getSaveButtonResId() {
        // The save button is found by id through the base class; this fragment does not register
        // it as click listener.
        return R.id.buttonSaveAndContinue;
    }

    @Override
    protected int getViewResId() {
        return R.layout.fragment_module_autoroute;
    }
}
