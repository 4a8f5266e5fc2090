/*
 * Map display settings screen. Ten seek bars set scale factors for the map, text, icons and
 * several overlay layers, a spinner sets the route line width, and four switches toggle map
 * behaviour. onCreateView loads stored values into the controls, and onProgressChanged turns each
 * bar position into a scale and shows it. save() writes changed values to settings and raises
 * per-area flags, and onSave() reads each flag to refresh or discard the matching layer, then
 * clears it. The line width index is the same auto-route setting that the auto-route module screen
 * edits, mapped to a width through the same resource arrays.
 */
package de.calvania.specialpro.fragments;

import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.layers_vtm.BridgesLayer;
import de.calvania.specialpro.layers_vtm.GasStationLayer;
import de.calvania.specialpro.layers_vtm.RoutePainter;
import de.calvania.specialpro.modules.AISLayer;
import de.calvania.specialpro.modules.ElwisModule;
import de.calvania.specialpro.modules.PegelModule;
import de.calvania.specialpro.modules.PoiModule;

import java.util.Locale;

public class VTMMapSettingsFragment extends ConfigurationFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Bar range is 0 to 50. With the mapping below this spans scales 0.50x to 3.00x in steps of
     * 0.05.
     */
    private static final int MAX_PROGRESS = 50;

    /**
     * A bar position is divided by this factor and offset by MIN_SCALE_VALUE. Progress 10 gives
     * 0.5 + 10 / 20 = 1.00x, and progress 50 gives 3.00x.
     */
    public static final float SCALE_FACTOR = 20f;
    public static final float MIN_SCALE_VALUE = 0.5f;

    private AppCompatSpinner spinnerLineWidth;
    private SwitchCompat headUpMode;
    private SwitchCompat allowTilt;
    private SwitchCompat distanceMarks;
    private SwitchCompat bridgesLayer;

    private TextView mapScaleValueView;
    /**
     * Each scale value pairs with a text view. The float is what save() compares against settings,
     * and the view only displays it.
     */
    private float mapScaleValue;

    private TextView textScaleValueView;
    private float textScaleValue;

    private TextView iconScaleValueView;
    private float iconScaleValue;

    private TextView elwisScaleValueView;
    private float elwisScaleValue;

    private TextView poiScaleValueView;
    private float poiScaleValue;

    private TextView routeScaleValueView;
    private float routeScaleValue;

    private TextView pegelScaleValueView;
    private float pegelScaleValue;

    private TextView bridgeScaleValueView;
    private float bridgeScaleValue;

    private TextView aisScaleValueView;
    private float aisScaleValue;

    private TextView gasScaleValueView;
    private float gasScaleValue;

    /**
     * Map, text and icon scales share scaleChanged because onSave() handles them with one
     * application-wide scale update.
     */
    private boolean lineChanged = false;
    private boolean scaleChanged = false;

    /**
     * One flag per layer, so onSave() only discards layers whose scale actually changed.
     */
    private boolean elwisChanged = false;
    private boolean poiChanged = false;
    private boolean routeChanged = false;
    private boolean pegelChanged = false;
    private boolean bridgesChanged = false;
    private boolean aisChanged = false;
    private boolean gasChanged = false;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so both drags and the setProgress calls in onCreateView update the
        // field and its label.
        switch (seekBar.getId()) {
            case R.id.mapScale:
                mapScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                // Locale.ROOT keeps a dot as decimal separator whatever the device locale, giving
                // for example 1.25x.
                mapScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", mapScaleValue));
                break;

            case R.id.textScale:
                textScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                textScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", textScaleValue));
                break;

            case R.id.iconScale:
                iconScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                iconScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", iconScaleValue));
                break;

            case R.id.elwisScale:
                elwisScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                elwisScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", elwisScaleValue));
                break;

            case R.id.poiScale:
                poiScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                poiScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", poiScaleValue));
                break;

            case R.id.routeScale:
                routeScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                routeScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", routeScaleValue));
                break;

            case R.id.pegelScale:
                pegelScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                pegelScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", pegelScaleValue));
                break;

            case R.id.bridgeScale:
                bridgeScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                bridgeScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", bridgeScaleValue));
                break;

            case R.id.aisScale:
                aisScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                aisScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", aisScaleValue));
                break;

            case R.id.gasScale:
                gasScaleValue = MIN_SCALE_VALUE + progress / SCALE_FACTOR;
                gasScaleValueView.setText(String.format(Locale.ROOT, "%.2fx", gasScaleValue));
                break;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onSave() {
        if (lineChanged) {
            // Only the width changes here; route colour and arrows are set from the auto-route
            // screen. The stored index selects an entry of the values array, which must parse as
            // an integer.
            RoutePainter.changeWidth(Integer.parseInt(getActivity().getResources().getStringArray(R.array.autoroute_line_width_values)[settings.getAutoRouteLineWidthIndex()]));
            RoutePainter.update();
            lineChanged = false;
        }
        if (scaleChanged) {
            // Map, text and icon scale go through one application-wide update, followed by the
            // reinitialize_map message as a long toast.
            Application.getInstance().updateScale();
            Toast.makeText(getContext(), R.string.reinitialize_map, Toast.LENGTH_LONG).show();
            scaleChanged = false;
        }
        if (elwisChanged) {
            // Each changed layer is unloaded or its instance removed rather than rescaled in
            // place. Each flag is cleared right after its action, so a second onSave() does
            // nothing.
            ElwisModule.unload();
            elwisChanged = false;
        }
        if (pegelChanged) {
            PegelModule.unload();
            pegelChanged = false;
        }
        if (poiChanged) {
            PoiModule.unload();
            poiChanged = false;
        }
        if (routeChanged) {
            // The route layer is reinitialized through RoutePainter instead of unloaded.
            RoutePainter.reinitialize();
            routeChanged = false;
        }
        if (bridgesChanged) {
            BridgesLayer.removeInstance();
            bridgesChanged = false;
        }
        if (aisChanged) {
            AISLayer.unload();
            aisChanged = false;
        }
        if (gasChanged) {
            GasStationLayer.removeInstance();
            gasChanged = false;
        }
    }

    @Override
    protected void onCreateView() {
        spinnerLineWidth = (AppCompatSpinner) findViewById(R.id.spinnerLineWidth);
        headUpMode = (SwitchCompat) findViewById(R.id.headUpMode);
        allowTilt = (SwitchCompat) findViewById(R.id.allowTilt);
        distanceMarks = (SwitchCompat) findViewById(R.id.distanceMarksLayerState);
        bridgesLayer = (SwitchCompat) findViewById(R.id.bridgesLayerState);

        // Each bar is set up the same way. The stored scale is read, the maximum fixed at
        // MAX_PROGRESS and the listener attached, and only then is the stored bar position
        // applied, so onProgressChanged can fill the label and field from that position.
        mapScaleValue = settings.getMapUserScale();
        AppCompatSeekBar seekMapScale = (AppCompatSeekBar) findViewById(R.id.mapScale);
        mapScaleValueView = (TextView) findViewById(R.id.mapScaleValue);
        seekMapScale.setMax(MAX_PROGRESS);
        seekMapScale.setOnSeekBarChangeListener(this);
        seekMapScale.setProgress(settings.getMapUserScaleForBar());

        textScaleValue = settings.getTextUserScale();
        AppCompatSeekBar seekTextScale = (AppCompatSeekBar) findViewById(R.id.textScale);
        textScaleValueView = (TextView) findViewById(R.id.textScaleValue);
        seekTextScale.setMax(MAX_PROGRESS);
        seekTextScale.setOnSeekBarChangeListener(this);
        seekTextScale.setProgress(settings.getTextUserScaleForBar());

        iconScaleValue = settings.getIconUserScale();
        AppCompatSeekBar seekIconScale = (AppCompatSeekBar) findViewById(R.id.iconScale);
        iconScaleValueView = (TextView) findViewById(R.id.iconScaleValue);
        seekIconScale.setMax(MAX_PROGRESS);
        seekIconScale.setOnSeekBarChangeListener(this);
        seekIconScale.setProgress(settings.getIconUserScaleForBar());

        elwisScaleValue = settings.getElwisUserScale();
        AppCompatSeekBar seekElwisScale = (AppCompatSeekBar) findViewById(R.id.elwisScale);
        elwisScaleValueView = (TextView) findViewById(R.id.elwisScaleValue);
        seekElwisScale.setMax(MAX_PROGRESS);
        seekElwisScale.setOnSeekBarChangeListener(this);
        seekElwisScale.setProgress(settings.getElwisUserScaleForBar());

        poiScaleValue = settings.getPOIUserScale();
        AppCompatSeekBar seekPoiScale = (AppCompatSeekBar) findViewById(R.id.poiScale);
        poiScaleValueView = (TextView) findViewById(R.id.poiScaleValue);
        seekPoiScale.setMax(MAX_PROGRESS);
        seekPoiScale.setOnSeekBarChangeListener(this);
        seekPoiScale.setProgress(settings.getPOIUserScaleForBar());

        routeScaleValue = settings.getRouteUserScale();
        AppCompatSeekBar seekRouteScale = (AppCompatSeekBar) findViewById(R.id.routeScale);
        routeScaleValueView = (TextView) findViewById(R.id.routeScaleValue);
        seekRouteScale.setMax(MAX_PROGRESS);
        seekRouteScale.setOnSeekBarChangeListener(this);
        seekRouteScale.setProgress(settings.getRouteUserScaleForBar());

        pegelScaleValue = settings.getPegelUserScale();
        AppCompatSeekBar seekPegelScale = (AppCompatSeekBar) findViewById(R.id.pegelScale);
        pegelScaleValueView = (TextView) findViewById(R.id.pegelScaleValue);
        seekPegelScale.setMax(MAX_PROGRESS);
        seekPegelScale.setOnSeekBarChangeListener(this);
        seekPegelScale.setProgress(settings.getPegelUserScaleForBar());

        bridgeScaleValue = settings.getBridgesUserScale();
        AppCompatSeekBar seekBridgeScale = (AppCompatSeekBar) findViewById(R.id.bridgeScale);
        bridgeScaleValueView = (TextView) findViewById(R.id.bridgeScaleValue);
        seekBridgeScale.setMax(MAX_PROGRESS);
        seekBridgeScale.setOnSeekBarChangeListener(this);
        seekBridgeScale.setProgress(settings.getBridgesUserScaleForBar());

        aisScaleValue = settings.getAISUserScale();
        AppCompatSeekBar seekAisScale = (AppCompatSeekBar) findViewById(R.id.aisScale);
        aisScaleValueView = (TextView) findViewById(R.id.aisScaleValue);
        seekAisScale.setMax(MAX_PROGRESS);
        seekAisScale.setOnSeekBarChangeListener(this);
        seekAisScale.setProgress(settings.getAISUserScaleForBar());

        gasScaleValue = settings.getGasUserScale();
        AppCompatSeekBar seekGasScale = (AppCompatSeekBar) findViewById(R.id.gasScale);
        gasScaleValueView = (TextView) findViewById(R.id.gasScaleValue);
        seekGasScale.setMax(MAX_PROGRESS);
        seekGasScale.setOnSeekBarChangeListener(this);
        seekGasScale.setProgress(settings.getGasUserScaleForBar());

        // line width
        ArrayAdapter<String> adapterLineWidth = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.autoroute_line_width_labels));
        adapterLineWidth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLineWidth.setAdapter(adapterLineWidth);
        // The same stored index that the auto-route screen uses. It must lie within the labels
        // array.
        spinnerLineWidth.setSelection(settings.getAutoRouteLineWidthIndex());

        // The four switches start from their stored states, so save() only writes those the user
        // toggled.
        headUpMode.setChecked(settings.getHeadModeEnabled());
        allowTilt.setChecked(settings.getTiltModeEnabled());
        distanceMarks.setChecked(settings.getDistanceMarksEnabled());
        bridgesLayer.setChecked(settings.getBridgesLayerEnabled());
    }

    @Override
    protected void onUpdateStrings() {
    }

    /**
     * Settings are written only when they differ from stored values, and each write raises the
     * flag that onSave() acts on.
     */
    @Override
    protected void save() {
        // line width
        if (spinnerLineWidth.getSelectedItemPosition() != settings.getAutoRouteLineWidthIndex()) {
            settings.setAutoRouteLineWidthIndex(spinnerLineWidth.getSelectedItemPosition());
            lineChanged = true;
        }

        // These four switches are persisted without any flag, so onSave() performs no refresh for
        // them.
        if (headUpMode.isChecked() != settings.getHeadModeEnabled()) {
            settings.setHeadModeEnabled(headUpMode.isChecked());
        }

        if (allowTilt.isChecked() != settings.getTiltModeEnabled()) {
            settings.setTiltModeEnabled(allowTilt.isChecked());
        }

        if (distanceMarks.isChecked() != settings.getDistanceMarksEnabled()) {
            settings.setDistanceMarksEnabled(distanceMarks.isChecked());
        }

        if (bridgesLayer.isChecked() != settings.getBridgesLayerEnabled()) {
            settings.setBridgesLayerEnabled(bridgesLayer.isChecked());
        }

        // Scales are compared with !=, so any difference in the computed float counts as a change.
        if (mapScaleValue != settings.getMapUserScale()) {
            settings.setMapUserScale(mapScaleValue);
            scaleChanged = true;
        }

        if (textScaleValue != settings.getTextUserScale()) {
            settings.setTextUserScale(textScaleValue);
            scaleChanged = true;
        }

        if (iconScaleValue != settings.getIconUserScale()) {
            settings.setIconUserScale(iconScaleValue);
            scaleChanged = true;
        }

        // From here each layer raises its own flag, matched one to one by the branches in
        // onSave().
        if (elwisScaleValue != settings.getElwisUserScale()) {
            settings.setElwisUserScale(elwisScaleValue);
            elwisChanged = true;
        }

        if (pegelScaleValue != settings.getPegelUserScale()) {
            settings.setPegelUserScale(pegelScaleValue);
            pegelChanged = true;
        }

        if (poiScaleValue != settings.getPOIUserScale()) {
            settings.setPOIUserScale(poiScaleValue);
            poiChanged = true;
        }

        if (routeScaleValue != settings.getRouteUserScale()) {
            settings.setRouteUserScale(routeScaleValue);
            routeChanged = true;
        }

        if (bridgeScaleValue != settings.getBridgesUserScale()) {
            settings.setBridgesUserScale(bridgeScaleValue);
            bridgesChanged = true;
        }

        if (aisScaleValue != settings.getAISUserScale()) {
            settings.setAISUserScale(aisScaleValue);
            aisChanged = true;
        }

        if (gasScaleValue != settings.getGasUserScale()) {
            settings.setGasUserScale(gasScaleValue);
            gasChanged = true;
        }

        // Base save runs after all settings above are stored.
        super.save();
    }

    @Override
    protected int getSaveButtonResId() {
        return R.id.buttonSaveAndContinue;
    }

    @Override
    protected int getViewResId() {
        // Layout that must contain every view id looked up in onCreateView.
        return R.layout.fragment_map_settings_vtm;
    }
}
