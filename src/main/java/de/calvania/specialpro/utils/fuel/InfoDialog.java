/*
 * A dialog that shows the fuel level, capacity and percentage. It lets the user edit the current
 * level or fill it to capacity, switch the fuel engine on or off, and save. Saving writes
 * Settings, re-arms both alerts and pushes the values back into the owning FuelHandler. While the
 * dialog is open, FuelHandler calls update after each consumed step, and the edit field follows
 * the live level only until the user types a different value.
 */
package de.calvania.specialpro.utils.fuel;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import de.calvania.specialpro.R;
import de.calvania.specialpro.preferences.Settings;

import java.util.Locale;

public class InfoDialog extends AlertDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private final FuelHandler handler;

    final SwitchCompat enabledSwitch;
    final TextView fuelLevelTextView;
    private final TextInputLayout fuelLevelLayout;

    /**
     * The level last written into the edit field; it is used to tell whether the user has edited
     * the field since.
     */
    double lastLevel;

    protected InfoDialog(Context context, FuelHandler handler) {
        super(context);

        this.handler = handler;

        final View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_fuel_info, null, false);

        setCancelable(true);
        setTitle(R.string.title_fragment_fuel);
        setView(view);
        setOnCancelListener(this);

        enabledSwitch = view.findViewById(R.id.enabledSwitch);
        fuelLevelTextView = view.findViewById(R.id.fuelLevel);

        fuelLevelLayout = view.findViewById(R.id.currentFuelLevelLayout);

        enabledSwitch.setChecked(Settings.getInstance().getFuelEngineEnabled());
        changeCurrentLevel(this.handler.fuelLevel);
        lastLevel = this.handler.fuelLevel;

        view.findViewById(R.id.refillButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only fills the field with the capacity; nothing is stored until Save.
                        changeCurrentLevel(InfoDialog.this.handler.fuelCapacity);
                    }
                });

        setButton(BUTTON_POSITIVE, context.getString(R.string.action_save), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.lbl_cancel), this);
    }

    private void changeCurrentLevel(double level) {
        EditText editText = fuelLevelLayout.getEditText();

        if (editText != null) {
            editText.setText(String.format(Locale.ROOT, "%.2f", level));
        }
    }

    private boolean matchesCurrentLevel(double level) {
        // Uses the same "%.2f" ROOT formatting as changeCurrentLevel, so a value the dialog wrote
        // matches exactly; for example, 12.3 is written and compared as "12.30".
        String expectedText = String.format(Locale.ROOT, "%.2f", level);

        final EditText editText = fuelLevelLayout.getEditText();
        return editText != null && editText.getText().toString().equals(expectedText);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }

    @Override
    public void show() {
        // Refreshes first, because the level may have changed since the dialog was built.
        update(handler.fuelLevel, handler.fuelCapacity);
        super.show();
    }

    private boolean save() {
        String fuelLevel = fuelLevelLayout.getEditText().getText().toString();
        // Starts at -1 so unparsable text fails the negative check; empty text counts as 0.
        float newValue = -1.0f;

        if (TextUtils.isEmpty(fuelLevel)) {
            newValue = 0;
        } else {
            try {
                newValue = Float.valueOf(fuelLevel);
            } catch (Throwable ignore) {
            }
        }

        boolean isValid;

        // Accepts levels from 0 up to the capacity inclusive, and a valid value clears any earlier
        // error.
        if (newValue < 0) {
            fuelLevelLayout.setError(getContext().getString(R.string.invalid_decimal_number));
            fuelLevelLayout.requestFocus();
            isValid = false;
        } else if (newValue > handler.fuelCapacity) {
            fuelLevelLayout.setError(getContext().getString(R.string.fuel_level_error));
            fuelLevelLayout.requestFocus();
            isValid = false;
        } else {
            fuelLevelLayout.setError(null);
            isValid = true;
        }

        if (isValid) {
            final Settings settings = Settings.getInstance();
            settings.setFuelLevel(newValue);
            settings.setFuelEngineEnabled(enabledSwitch.isChecked());
            // re-arm both the low (1) and critical (2) fuel alerts
            settings.setFuelAlertAvailable(3);
            settings.save();

            // loadValues runs first so that loadAlerts checks the alerts against the new level and
            // enabled state.
            handler.loadValues(settings);
            handler.loadAlerts(settings);
        }

        return isValid;
    }

    public void update(double currentLevel, double fuelCapacity) {
        // If the field still shows the last written level, it follows the new one; text the user
        // typed is left alone. For example, with 20.00 shown, a new level of 19.98 replaces it,
        // but a typed 30 stays.
        if (matchesCurrentLevel(lastLevel)) {
            changeCurrentLevel(currentLevel);
        }

        lastLevel = currentLevel;

        // A capacity of 0 or less shows 0 percent instead of dividing by it.
        double percentage = (fuelCapacity > 0) ? ((currentLevel * 100d) / fuelCapacity) : 0;

        String text = getContext().getString(R.string.fuel_info_format, currentLevel, fuelCapacity, percentage);
        fuelLevelTextView.setText(text);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            // The confirmation appears only when save validated and stored the level.
            if (save()) {
                new AlertDialog.Builder(getContext())
                        .setCancelable(false)
                        .setTitle(R.string.app_name)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(R.string.configuration_saved)
                        .show();
            }
        } else {
            // Any other button cancels, which goes through onCancel.
            cancel();
        }
    }
}
