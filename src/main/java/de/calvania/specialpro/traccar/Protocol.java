/*
 * Formats the strings ClientController sends: a login sentence naming the device, and one position
 * sentence per fix in plain or extended form. Both build a comma-separated body and pass it to
 * sentence, which adds the '$' start, the checksum and the line end.
 */
package de.calvania.specialpro.traccar;

import android.location.Location;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Messages of the Traccar text protocol: NMEA-style sentences "$...,...*CS\r\n", where CS is the
 * XOR of the bytes between '$' and '*' as two hex digits.
 */
public final class Protocol {

    /**
     * Converts metres per second to knots.
     */
    private static final double KNOTS_PER_MPS = 1.943844;

    private Protocol() {}

    /** "$PGID,<id>*CS": names the device; sent first on every connection. */
    public static String createLoginMessage(String id) {
        return sentence("PGID," + id);
    }

    /**
     * A position from the fix's time (UTC), coordinates, speed (knots) and bearing. Plain: a
     * "$GPRMC" sentence (ddmm.mmmm coordinates). Extended: "$TRCCR" with the full date, decimal
     * degrees, altitude (m) and the battery level (percent).
     */
    public static String createLocationMessage(boolean extended, Location location, double battery) {
        // A UTC calendar keeps the time and date fields independent of the device's time zone.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        time.setTimeInMillis(location.getTime());
        double knots = location.getSpeed() * KNOTS_PER_MPS;
        StringBuilder body = new StringBuilder();
        if (extended) {
            // One calendar fills date and time as yyyyMMddHHmmss.SSS. Coordinates are signed with
            // six decimals; speed, bearing and altitude have two; the battery is rounded to a
            // whole number; a trailing comma ends the body.
            body.append(String.format(Locale.ROOT, "TRCCR,%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.%1$tL,A,%2$.6f,%3$.6f,%4$.2f,%5$.2f,%6$.2f,%7$.0f,",
                    time, location.getLatitude(), location.getLongitude(), knots, location.getBearing(),
                    location.getAltitude(), battery));
        } else {
            body.append(String.format(Locale.ROOT, "GPRMC,%1$tH%1$tM%1$tS.%1$tL,A,", time))
                    .append(coordinate(location.getLatitude(), 2, 'N', 'S'))
                    .append(coordinate(location.getLongitude(), 3, 'E', 'W'))
                    .append(String.format(Locale.ROOT, "%1$.2f,%2$.2f,%3$td%3$tm%3$ty,,", knots, location.getBearing(), time));
        }
        return sentence(body.toString());
    }

    /** "dd(d)mm.mmmm,H," with the minutes rounded to 4 places before splitting off the degrees. */
    private static String coordinate(double value, int degreeDigits, char positive, char negative) {
        // Rounding before the split carries a minute value that would round to 60.0000 into the
        // degrees: 50.9999999 gives 30599999.94, rounded to 30600000, so 51 degrees and 0.0000
        // minutes. 50.304 gives 30182400, so "5018.2400,N,". A longitude of -7.5 with three digits
        // gives "00730.0000,W,".
        long tenThousandths = Math.round(Math.abs(value) * 60 * 10000);
        long degrees = tenThousandths / 600000;
        double minutes = (tenThousandths % 600000) / 10000.0;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f,%c,", degrees, minutes,
                value < 0 ? negative : positive);
    }

    private static String sentence(String body) {
        int checksum = 0;
        // XOR of every byte of the body; "AB" gives 0x41 ^ 0x42 = 0x03, printed "03".
        for (byte b : body.getBytes()) {
            checksum ^= b;
        }
        // The mask keeps only the low 8 bits, since negative bytes sign-extend when XORed into the
        // int.
        return String.format(Locale.ROOT, "$%s*%02X\r\n", body, checksum & 0xFF);
    }
}
