/*
 * Threshold kinds for a fuel alert; FuelAlert's constructor turns TIME into NONE.
 */
package de.calvania.specialpro.utils.fuel;

public enum AlertType {
    NONE,
    PERCENT,
    VALUE,
    TIME
}
