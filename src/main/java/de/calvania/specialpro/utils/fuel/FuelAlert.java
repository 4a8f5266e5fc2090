/*
 * A fuel alert threshold, given either as a percentage of the tank or as an absolute amount, and
 * tagged with a bit mask that FuelHandler clears from the saved settings once the alert fires.
 * isCorrect checks the text the user typed against the alert type and stores it only when it
 * passes. meetsRequirements then tells whether a given fuel level has reached the threshold.
 */
package de.calvania.specialpro.utils.fuel;

import com.google.android.material.textfield.TextInputLayout;

import de.calvania.specialpro.R;
import de.calvania.specialpro.fragments.FuelModuleFragment;

public class FuelAlert {
    private AlertType type;
    private final int mask;
    private float value;

    public FuelAlert(int mask, AlertType type, float value) {
        this.mask = mask;
        // TIME is not supported here and is stored as NONE. set(AlertType) stores whatever type it
        // is given.
        this.type = (type == AlertType.TIME) ? AlertType.NONE : type;
        this.value = value;
    }

    public void set(AlertType type) {
        this.type = type;
    }

    private void set(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    /**
     * For PERCENT 25 with maxFuel 60 this returns 15. NONE or TIME returns -1, so
     * meetsRequirements is false for any level of 0 or more.
     */
    public float getValue(float maxFuel) {
        switch (type) {
            case PERCENT:
                return maxFuel * value / 100.0f;
            case VALUE:
                return value;
        }

        return -1;
    }

    public AlertType getType() {
        return type;
    }

    /**
     * NONE accepts any text without parsing it. Otherwise the value must be above 0, PERCENT must
     * be at most 100, and VALUE must be strictly below the holder's capacity. On failure the
     * layout shows an error, takes focus, and the stored value stays unchanged.
     */
    public boolean isCorrect(TextInputLayout layout, FuelModuleFragment.FuelHolder holder) {
        if (type == AlertType.NONE)
            return true;

        String txtValue = layout.getEditText().getText().toString();
        float newValue;

        try {
            newValue = Float.valueOf(txtValue);

            if (newValue <= 0) {
                layout.setError(layout.getContext().getString(R.string.invalid_decimal_number));
                layout.requestFocus();
                return false;
            }
        } catch (Exception ex) {
            layout.setError(layout.getContext().getString(R.string.invalid_decimal_number));
            layout.requestFocus();
            return false;
        }

        switch (type) {
            case PERCENT:
                if (newValue > 100) {
                    layout.setError(layout.getContext().getString(R.string.invalid_percentage));
                    layout.requestFocus();
                    return false;
                }
                break;
            case VALUE:
                if (newValue >= holder.getFuelCapacity()) {
                    layout.setError(layout.getContext().getString(R.string.fuel_level_error));
                    layout.requestFocus();
                    return false;
                }
                break;
        }

        set(newValue);
        return true;
    }

    /**
     * The comparison is inclusive. With VALUE 10, a level of 10 meets the threshold and a level of
     * 10.1 does not.
     */
    public boolean meetsRequirements(float capacity, float level) {
        return (level <= getValue(capacity));
    }

    int getMask() {
        return mask;
    }
}
