/*
 * Fuel settings screen: it fills switches, tank capacity and level fields, two alert selectors and
 * a fixed set of consumption rows from Settings, and on Save checks them before writing back. Each
 * row pairs a ViewHolder in fuelRows with a ConsumptionItem in itemHolders at the same index.
 * FuelHandler.parseSettings fills the items from the stored string and turns them back into a
 * string. FuelHolder parses the capacity and level fields, and the FuelAlert objects are changed
 * in place by the spinners. save() runs every check so every bad field is marked, and stores
 * nothing unless all checks pass, including that the low alert lies above the critical one.
 */
package de.calvania.specialpro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import de.calvania.specialpro.R;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.fuel.AlertType;
import de.calvania.specialpro.utils.fuel.ConsumptionItem;
import de.calvania.specialpro.utils.fuel.FuelAlert;
import de.calvania.specialpro.utils.fuel.FuelHandler;

import java.util.ArrayList;
import java.util.Locale;

public class FuelModuleFragment extends BaseModuleFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Number of consumption rows built; both lists are sized for it.
     */
    private static final int ROW_COUNT = 10;

    private final Settings settings = Settings.getInstance();
    /**
     * Index i of fuelRows shows and edits index i of itemHolders, so both lists must stay the same
     * length and order.
     */
    private final ArrayList<ViewHolder> fuelRows = new ArrayList<>(ROW_COUNT);
    private final ArrayList<ConsumptionItem> itemHolders = new ArrayList<>(ROW_COUNT);
    /**
     * Inner, not static, so it can read this fragment's capacity and level fields.
     */
    private final FuelHolder fuelHolder = new FuelHolder();

    private LinearLayout fuelItemsLayout;
    private SwitchCompat fuelEngineStatus;
    private SwitchCompat fuelLayerStatus;
    private TextInputLayout maxFuelLevelLayout;
    private TextInputLayout currentFuelLevelLayout;
    private AppCompatSpinner lowFuelAlertSpinner;
    private TextInputLayout lowFuelAlertLayout;
    private AppCompatSpinner criticalFuelAlertSpinner;
    private TextInputLayout criticalFuelAlertLayout;

    private FuelAlert lowFuelAlert;
    private FuelAlert criticalFuelAlert;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_module_fuel, container, false);


        v.findViewById(R.id.buttonSaveAndContinue).setOnClickListener(this);
        v.findViewById(R.id.refillButton).setOnClickListener(this);

        fuelEngineStatus = v.findViewById(R.id.enabledSwitch);
        fuelLayerStatus = v.findViewById(R.id.layerSwitch);
        maxFuelLevelLayout = v.findViewById(R.id.maxFuelLevelLayout);
        currentFuelLevelLayout = v.findViewById(R.id.currentFuelLevelLayout);
        fuelItemsLayout = v.findViewById(R.id.fuelItemsLayout);
        lowFuelAlertSpinner = v.findViewById(R.id.lowFuelAlertSpinner);
        criticalFuelAlertSpinner = v.findViewById(R.id.criticalFuelAlertSpinner);
        lowFuelAlertLayout = v.findViewById(R.id.lowFuelAlertLayout);
        criticalFuelAlertLayout = v.findViewById(R.id.criticalFuelAlertLayout);

        // Rows are built only into an empty layout, and both lists are cleared first so their
        // indices stay in step with the child views.
        if (fuelItemsLayout.getChildCount() == 0) {
            fuelRows.clear();
            itemHolders.clear();
            for (int i = 0; i < ROW_COUNT; i++) {
                final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_fuel_data, fuelItemsLayout, false);
                fuelItemsLayout.addView(view);
                fuelRows.add(new ViewHolder(view));
                itemHolders.add(new ConsumptionItem());
            }
        }

        loadSettings();

        lowFuelAlertSpinner.setOnItemSelectedListener(this);
        criticalFuelAlertSpinner.setOnItemSelectedListener(this);

        return v;
    }

    private void loadSettings() {
        fuelEngineStatus.setChecked(settings.getFuelEngineEnabled());
        fuelLayerStatus.setChecked(settings.getGasLayerEnabled());
        fuelHolder.fuelCapacity = settings.getFuelCapacity();
        fuelHolder.fuelLevel = settings.getFuelLevel();
        fuelHolder.load();

        lowFuelAlert = settings.getLowFuelAlert();
        // The spinner position is the AlertType ordinal, and onItemSelected maps back with
        // AlertType.values()[i], so the spinner entries must follow AlertType's declaration order.
        lowFuelAlertSpinner.setSelection(lowFuelAlert.getType().ordinal());
        lowFuelAlertLayout.getEditText().setText(String.format(Locale.ROOT, "%.2f", lowFuelAlert.getValue()));
        update(lowFuelAlert, lowFuelAlertLayout);

        criticalFuelAlert = settings.getCriticalFuelAlert();
        criticalFuelAlertSpinner.setSelection(criticalFuelAlert.getType().ordinal());
        criticalFuelAlertLayout.getEditText().setText(String.format(Locale.ROOT, "%.2f", criticalFuelAlert.getValue()));
        update(criticalFuelAlert, criticalFuelAlertLayout);

        // Fills the items already in itemHolders in place from the stored string; the loop below
        // then binds each item to its row.
        FuelHandler.parseSettings(settings.getFuelSettings(), itemHolders);

        for (int i = 0; i < itemHolders.size(); i++) {
            final ConsumptionItem item = itemHolders.get(i);
            fuelRows.get(i).load(item);
        }
    }

    /**
     * For NONE the value field is hidden; otherwise its hint matches the type. The switch has no
     * default, so any other type keeps the hint it had before.
     */
    private void update(FuelAlert alert, TextInputLayout layout) {
        if (alert.getType() == AlertType.NONE) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);

            switch (alert.getType()) {
                case PERCENT:
                    layout.setHint(getString(R.string.fuel_percent_hint));
                    break;
                case VALUE:
                    layout.setHint(getString(R.string.fuel_value_hint));
                    break;
                case TIME:
                    layout.setHint(getString(R.string.fuel_time_hint));
                    break;
            }
        }
    }

    private void save() {
        // A failed row does not stop the loop, and &= still evaluates its right side, so every
        // field is checked and marked. The field whose requestFocus runs last gets the focus.
        boolean save = true;

        for (int i = 0; i < itemHolders.size(); i++) {
            if (!fuelRows.get(i).save()) {
                save = false;
            }
        }

        save &= fuelHolder.save();
        save &= lowFuelAlert.isCorrect(lowFuelAlertLayout, fuelHolder);
        save &= criticalFuelAlert.isCorrect(criticalFuelAlertLayout, fuelHolder);

        // Both alerts are turned into numbers using the parsed capacity, so their order can be
        // compared.
        final float lowAlert = lowFuelAlert.getValue(fuelHolder.getFuelCapacity());
        final float criticalAlert = criticalFuelAlert.getValue(fuelHolder.getFuelCapacity());

        if (save) {
            // When both values are non-negative, low must be strictly greater than critical. For
            // example, low 20 and critical 30 fails, equal values fail too, and low 30 with
            // critical 10 passes. A negative value skips this check.
            if (lowAlert >= 0.F && criticalAlert >= 0.F && lowAlert <= criticalAlert) {
                save = false;
            }

            // The critical field's error is set or cleared only when every earlier check passed.
            if (save) {
                criticalFuelAlertLayout.setError(null);
            } else {
                criticalFuelAlertLayout.setError(getString(R.string.critical_level_error));
                criticalFuelAlertLayout.requestFocus();
            }
        }

        if (save) {
            settings.setFuelEngineEnabled(fuelEngineStatus.isChecked());
            settings.setGasLayerEnabled(fuelLayerStatus.isChecked());
            settings.setFuelCapacity(fuelHolder.fuelCapacity);
            settings.setFuelLevel(fuelHolder.fuelLevel);
            settings.setLowFuelAlert(lowFuelAlert);
            settings.setCriticalFuelAlert(criticalFuelAlert);
            settings.setFuelAlertAvailable(3);

            // Turns the items, just updated by each row's save, back into the stored string before
            // the settings are written.
            final String fuelSettings = FuelHandler.parseSettings(itemHolders);
            settings.setFuelSettings(fuelSettings);
            settings.save();
            showConfigSavedDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonSaveAndContinue) {
            save();
        } else if (v.getId() == R.id.refillButton) {
            // Refill copies the capacity text exactly as typed; it is checked only on the next
            // save.
            currentFuelLevelLayout.getEditText().setText(maxFuelLevelLayout.getEditText().getText().toString());
        }
    }

    @Override
    public void reloadStrings() {
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        final int id = adapterView.getId();
        if (id == R.id.lowFuelAlertSpinner) {
            // The alert object is changed in place, and save() checks and stores it later.
            lowFuelAlert.set(AlertType.values()[i]);
            update(lowFuelAlert, lowFuelAlertLayout);
        } else if (id == R.id.criticalFuelAlertSpinner) {
            criticalFuelAlert.set(AlertType.values()[i]);
            update(criticalFuelAlert, criticalFuelAlertLayout);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Holds the capacity and level parsed from the two text fields; save() checks that text and
     * sets the field errors.
     */
    public class FuelHolder {
        private float fuelCapacity;
        private float fuelLevel;

        public float getFuelCapacity() {
            return fuelCapacity;
        }

        /**
         * Capacity is parsed first because the level check compares against it. For example,
         * capacity "abc" and level "5" resets capacity to 0, so the level field also shows the
         * level error. Capacity "-3" keeps -3 but is rejected.
         */
        public boolean save() {
            boolean save = true;

            if (!txtCapacity(maxFuelLevelLayout.getEditText().getText().toString())) {
                maxFuelLevelLayout.setError(getString(R.string.invalid_decimal_number));
                maxFuelLevelLayout.requestFocus();
                save = false;
            } else {
                maxFuelLevelLayout.setError(null);
            }

            if (!txtLevel(currentFuelLevelLayout.getEditText().getText().toString())) {
                currentFuelLevelLayout.setError(getString(R.string.invalid_decimal_number));
                currentFuelLevelLayout.requestFocus();
                save = false;
            } else if (fuelLevel > fuelCapacity) {
                currentFuelLevelLayout.setError(getString(R.string.fuel_level_error));
                currentFuelLevelLayout.requestFocus();
                save = false;
            } else {
                currentFuelLevelLayout.setError(null);
            }

            return save;
        }

        public void load() {
            // Zero for both counts as unset and shows empty fields; empty text parses back to 0,
            // so loading and saving again keeps the same values.
            if (fuelCapacity == 0.F && fuelLevel == 0.F) {
                maxFuelLevelLayout.getEditText().setText("");
                currentFuelLevelLayout.getEditText().setText("");
            } else {
                // Locale.ROOT writes a dot as decimal separator, which Float.valueOf reads back;
                // for example, 12.5 shows as "12.50".
                maxFuelLevelLayout.getEditText().setText(String.format(Locale.ROOT, "%.2f", fuelCapacity));
                currentFuelLevelLayout.getEditText().setText(String.format(Locale.ROOT, "%.2f", fuelLevel));
            }
        }

        /**
         * Empty text means 0. A parse failure resets capacity to 0 and returns false. A negative
         * value such as -1 is stored but rejected, and "NaN" is rejected because NaN >= 0 is
         * false.
         */
        private boolean txtCapacity(String txt) {
            try {
                if (TextUtils.isEmpty(txt)) {
                    fuelCapacity = 0.F;
                } else {
                    fuelCapacity = Float.valueOf(txt);
                }

                return fuelCapacity >= 0.F;
            } catch (Throwable e) {
                fuelCapacity = 0.F;
                return false;
            }
        }

        /**
         * Same rules as txtCapacity, applied to the fuel level.
         */
        private boolean txtLevel(String txt) {
            try {
                if (TextUtils.isEmpty(txt)) {
                    fuelLevel = 0.F;
                } else {
                    fuelLevel = Float.valueOf(txt);
                }

                return fuelLevel >= 0.F;
            } catch (Throwable e) {
                fuelLevel = 0.F;
                return false;
            }
        }
    }

    /**
     * Static, so it keeps the row view's Context for error strings. It holds the two fields of one
     * row and the item last loaded into it.
     */
    private static class ViewHolder {

        private final Context context;
        private final TextInputLayout minFuelSpeedRangeLayout;
        private final TextInputLayout fuelConsumptionLayout;
        private ConsumptionItem item;

        ViewHolder(View v) {
            context = v.getContext();
            minFuelSpeedRangeLayout = v.findViewById(R.id.minFuelSpeedRangeLayout);
            fuelConsumptionLayout = v.findViewById(R.id.fuelConsumptionLayout);
        }

        /**
         * load must run before save, because save writes into the item stored here.
         */
        public void load(ConsumptionItem item) {
            this.item = item;
            minFuelSpeedRangeLayout.getEditText().setText(item.txtMinLevel());
            fuelConsumptionLayout.getEditText().setText(item.txtConsumption());
        }

        /**
         * Both fields are checked without stopping at the first failure. The parsed values go into
         * the item through ConsumptionItem's setters, which decide validity.
         */
        public boolean save() {
            boolean valid = true;

            if (!item.txtMinLevel(minFuelSpeedRangeLayout.getEditText().getText().toString())) {
                minFuelSpeedRangeLayout.setError(context.getString(R.string.invalid_decimal_number));
                minFuelSpeedRangeLayout.requestFocus();
                valid = false;
            } else {
                minFuelSpeedRangeLayout.setError(null);
            }

            if (!item.txtConsumption(fuelConsumptionLayout.getEditText().getText().toString())) {
                fuelConsumptionLayout.setError(context.getString(R.string.invalid_decimal_number));
                fuelConsumptionLayout.requestFocus();
                valid = false;
            } else {
                fuelConsumptionLayout.setError(null);
            }


            return valid;
        }
    }
}
