/*
 * Holds one point of a consumption curve: a threshold (minLevel) and a consumption rate, read from
 * and written as a "threshold:rate" text. FuelHandler keys these points by minLevel, compares the
 * computed speed against that key, and interpolates the rate between neighbouring points.
 */
package de.calvania.specialpro.utils.fuel;

import android.text.TextUtils;

import java.util.Locale;

public class ConsumptionItem implements Comparable<ConsumptionItem> {

    public float consumption;
    public float minLevel;

    /**
     * Clears first, so a partial or failed parse leaves zeros. For example, "abc:5" gives minLevel
     * 0 and consumption 5, and text without a colon fails on rItem[1], leaving consumption 0.
     */
    public void parse(String item) {
        clear();

        try {
            String[] rItem = item.split(":");

            try {
                minLevel = Float.valueOf(rItem[0]);
            } catch (Throwable ignore) {
            }

            consumption = Float.valueOf(rItem[1]);
        } catch (Throwable ignore) {
        }
    }

    void clear() {
        minLevel = consumption = 0;
    }

    public String txtMinLevel() {
        return hasValidData() ? String.format(Locale.ROOT, "%.2f", minLevel) : "";
    }

    public String txtConsumption() {
        return hasValidData() ? String.format(Locale.ROOT, "%.2f", consumption) : "";
    }

    /**
     * Empty text counts as 0 and is accepted. Unparsable text resets the field to 0 and returns
     * false, and a negative number is stored but returns false.
     */
    public boolean txtMinLevel(String text) {
        try {
            if (TextUtils.isEmpty(text))
                minLevel = 0;
            else
                minLevel = Float.valueOf(text);

            return (minLevel >= 0);
        } catch (Throwable ignore) {
            minLevel = 0;
        }

        return false;
    }

    public boolean txtConsumption(String text) {
        try {
            if (TextUtils.isEmpty(text))
                consumption = 0;
            else
                consumption = Float.valueOf(text);

            return (consumption >= 0);
        } catch (Throwable ignore) {
            consumption = 0;
        }

        return false;
    }

    /**
     * A zero rate makes the item invalid, so both settings readers in FuelHandler drop it.
     */
    public boolean hasValidData() {
        return (minLevel >= 0) && (consumption > 0);
    }

    @Override
    public String toString() {
        // An invalid item prints as ":" because both parts come out empty.
        return String.format("%s:%s", txtMinLevel(), txtConsumption());
    }

    @Override
    public int compareTo(ConsumptionItem another) {
        if (minLevel < another.minLevel)
            return -1;

        if (minLevel > another.minLevel)
            return 1;

        if (consumption < another.consumption)
            return -1;

        if (consumption > another.consumption)
            return 1;

        return 0;
    }
}
