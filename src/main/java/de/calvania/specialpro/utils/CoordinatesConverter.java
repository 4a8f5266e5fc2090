/*
 * Formats a decimal coordinate as a degrees, minutes and seconds string and drops the sign.
 */
package de.calvania.specialpro.utils;

import java.util.Locale;

public class CoordinatesConverter {

    public static String dec2Dms(double latOrLng) {
        if (latOrLng < 0) {
            latOrLng = Math.abs(latOrLng);
        }
        // Example: -12.5 becomes 12.5 and gives 12° 30' 0.000".
        int degree = (int) latOrLng;
        double delta = (latOrLng - degree) * 60;
        int minute = (int) delta;
        double second = (delta - minute) * 60;

        return String.format(Locale.getDefault(), "%d%c %d' %.3f\"", degree, '\u00b0', minute, second);
    }
}
