/*
 * Simulates the remaining fuel from location fixes and shows it on a gauge. onResume loads the
 * consumption curve, level, capacity and alerts from Settings, then marks the handler resumed.
 * Each onLocationChanged keeps the last three fixes, derives a speed in km/h, looks up or
 * interpolates the rate at that speed, and subtracts the fuel used since the previous fix. It then
 * refreshes the gauge, fires any reached alerts and updates an open InfoDialog. onPause stores the
 * level, and the InfoDialog opened from the gauge writes settings and calls loadValues and
 * loadAlerts back.
 */
package de.calvania.specialpro.utils.fuel;

import android.location.Location;
import android.text.TextUtils;
import android.view.View;

import de.calvania.specialpro.components.GaugeMeter;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public final class FuelHandler implements View.OnClickListener {

    private final GaugeMeter gaugeMeter;

    private LinkedList<Location> registers;

    private TreeMap<Float, ConsumptionItem> items;
    private HashSet<FuelAlert> alerts;

    private InfoDialog dialog;

    private boolean enabled;
    private boolean resumed;

    double fuelLevel;
    double fuelCapacity;

    public FuelHandler(GaugeMeter gaugeMeter) {
        this.registers = new LinkedList<>();
        this.gaugeMeter = gaugeMeter;

        gaugeMeter.setOnClickListener(this);
    }

    /**
     * Fills the given items in place. Entries beyond the list's size are ignored, and list slots
     * without an entry are cleared.
     */
    public static void parseSettings(String value, ArrayList<ConsumptionItem> list) {
        String[] data = value.split(";");

        final int length = Math.min(data.length, list.size());

        for (int i = 0; i < length; i++)
            list.get(i).parse(data[i]);

        for (int i = length; i < list.size(); i++)
            list.get(i).clear();
    }

    /**
     * Sorts a copy, so the caller's order is kept, and drops invalid items. For example, items
     * 50:8, 0:0 and 20:5 become "20.00:5.00;50.00:8.00".
     */
    public static String parseSettings(ArrayList<ConsumptionItem> list) {
        final ArrayList<ConsumptionItem> items = new ArrayList<>(list);

        Collections.sort(items);

        final ArrayList<String> data = new ArrayList<>(list.size());

        for (ConsumptionItem item : items) {
            if (item.hasValidData())
                data.add(item.toString());
        }

        return TextUtils.join(";", data);
    }

    private void loadSettings() {
        final Settings settings = Settings.getInstance();

        loadItems(settings);
        loadValues(settings);
        loadAlerts(settings);
    }

    /**
     * Keyed by threshold, so a later entry with the same threshold replaces an earlier one, and
     * firstKey is the lowest threshold.
     */
    private void loadItems(Settings settings) {
        String[] items = settings.getFuelSettings().split(";");
        TreeMap<Float, ConsumptionItem> map = new TreeMap<>();

        for (String item : items) {
            ConsumptionItem ci = new ConsumptionItem();
            ci.parse(item);

            if (ci.hasValidData())
                map.put(ci.minLevel, ci);
        }

        this.items = map;
    }

    /**
     * Enabling needs both the setting and a positive capacity, which keeps updateGauge from
     * dividing by zero. Toggling the state drops old fixes so they are not mixed with new ones.
     */
    void loadValues(Settings settings) {
        fuelLevel = settings.getFuelLevel();
        fuelCapacity = settings.getFuelCapacity();

        final boolean enabled = settings.getFuelEngineEnabled() && (fuelCapacity > 0);

        if (this.enabled != enabled)
            registers.clear();

        this.enabled = enabled;

        gaugeMeter.setActive(enabled);

        if (this.enabled)
            updateGauge();
    }

    /**
     * Alerts of type NONE are removed so they can never fire. When enabled, the alerts are checked
     * at once, so a level already past a threshold alerts on load.
     */
    void loadAlerts(Settings settings) {
        final HashSet<FuelAlert> items = new HashSet<>();

        // 1: low fuel alert, 2: critical fuel alert
        if (settings.isFuelAlertAvailable(1)) {
            items.add(settings.getLowFuelAlert());
        }

        if (settings.isFuelAlertAvailable(2)) {
            items.add(settings.getCriticalFuelAlert());
        }

        Iterator<FuelAlert> iterator = items.iterator();

        while (iterator.hasNext()) {
            if (iterator.next().getType() == AlertType.NONE)
                iterator.remove();
        }

        this.alerts = items;

        if (enabled)
            checkAlerts();
    }

    /**
     * A fired alert is removed from the set and its mask bit is cleared from the saved
     * availability flags, so it fires only once per arming.
     */
    private void checkAlerts() {
        if (alerts.isEmpty())
            return;

        Iterator<FuelAlert> iterator = alerts.iterator();

        while (iterator.hasNext()) {
            FuelAlert alert = iterator.next();

            if (!alert.meetsRequirements((float) fuelCapacity, (float) fuelLevel))
                continue;

            iterator.remove();

            final Settings settings = Settings.getInstance();
            settings.setFuelAlertAvailable(settings.getFuelAlertAvailable() & ~alert.getMask());
            settings.save();

            onAlertDisplay(alert);
        }
    }

    private void onAlertDisplay(FuelAlert alert) {
        new LowFuelDialog(gaugeMeter.getContext(), alert.getMask()).show();
    }

    private void saveSettings() {
        final Settings settings = Settings.getInstance();
        settings.setFuelLevel((float) fuelLevel);
        settings.save();
    }

    /**
     * Fixes are collected even while paused, but fuel is consumed only when the handler is
     * resumed, has items and has fuel left.
     */
    public void onLocationChanged(Location location) {
        if (!enabled)
            return;

        /*
         * If there are no registers, add the location and wait for
         * more data.
         *
         * Otherwise, keep a reference to the last register so it can be
         * used later on calculations.
         */
        if (registers.isEmpty()) {
            registers.add(location);
            return;
        }

        // Taken before the add, so the elapsed time covers only the newest step.
        Location last = registers.getLast();

        registers.add(location);

        if (registers.size() < 3)
            return;

        // Keeps the window at three fixes by dropping the oldest one.
        if (registers.size() > 3)
            registers.removeFirst();

        if (!resumed || items == null) {
            return;
        }

        if (items.isEmpty() || (fuelLevel <= 0))
            return;

        // Averages the step lengths over the window: with steps of 10 m and 14 m, distance becomes
        // 12 m.
        Iterator<Location> iterator = registers.iterator();

        double distance = 0;
        Location l2, l1 = iterator.next();

        while (iterator.hasNext()) {
            l2 = iterator.next();

            distance += MathUtils.distanceInMeters(l1, l2);

            l1 = l2;
        }

        distance /= (double) (registers.size() - 1);

        // Converts milliseconds to seconds.
        final double time = (double) (location.getTime() - last.getTime()) * 0.001;

        // Gaps under 10 ms are skipped so a tiny time does not give a huge speed.
        if (time < 0.01)
            return;

        // Metres per second times 3.6 gives km/h: 12 m over 1 s is 43.2 km/h.
        final double mShift = distance * 3.6;
        final double speed = mShift / time;

        final float currentSpeed = (float) speed;
        final double consumption;

        // At or below the lowest threshold, or with one point only, the first point's rate applies
        // if the speed reaches its threshold, otherwise 0. With a first threshold of 5, a speed of
        // 3 consumes nothing.
        if ((speed <= items.firstKey()) || (items.size() == 1)) {
            ConsumptionItem item = items.firstEntry().getValue();

            consumption = (item.minLevel <= currentSpeed) ? item.consumption : 0;
        } else {
            Map.Entry<Float, ConsumptionItem> floor;
            floor = items.floorEntry(currentSpeed);

            if (floor == null) {
                consumption = 0;
            } else {
                ConsumptionItem low = floor.getValue();
                ConsumptionItem hi = low;

                // No ceiling means the speed is above the highest threshold, so the top two points
                // extrapolate linearly. lowerEntry exists here because the map has at least two
                // points.
                floor = items.ceilingEntry(currentSpeed);

                if (floor == null) {
                    hi = low;
                    low = items.lowerEntry(hi.minLevel).getValue();
                } else
                    hi = floor.getValue();

                if (low.minLevel != hi.minLevel) {
                    // With points 20:5 and 50:8, speed 30 gives 5 + (10/30)*3 = 6, and speed 60
                    // gives 5 + (40/30)*3 = 9. An exact threshold match has equal floor and
                    // ceiling and uses that point's rate.
                    consumption = low.consumption + (((currentSpeed - low.minLevel) / (hi.minLevel - low.minLevel)) * (hi.consumption - low.consumption));
                } else {
                    consumption = low.consumption;
                }
            }
        }

        // The rate is per hour, so it is scaled by seconds/3600: a rate of 6 over 1 s uses about
        // 0.00167.
        final double totalConsumption = (consumption * time / 3600.0);

        if (Double.isNaN(totalConsumption) || Double.isInfinite(totalConsumption))
            return;

        fuelLevel -= totalConsumption;

        if (fuelLevel < 0)
            fuelLevel = 0;

        updateGauge();
        checkAlerts();

        if ((dialog != null) && dialog.isShowing())
            updateDialog(dialog, false);
    }

    private void updateGauge() {
        // The int cast truncates: 17.9 of 60 gives 29 percent.
        int newValue = (int) ((100.0 * fuelLevel) / fuelCapacity);
        gaugeMeter.setValue(newValue);
    }

    public void onResume() {
        // Settings are loaded before resumed is set, so no fix is consumed against stale items.
        loadSettings();

        resumed = true;
    }

    public void onPause() {
        // Only the fuel level is persisted.
        resumed = false;
        saveSettings();
    }

    @Override
    public void onClick(View v) {
        // Only one dialog at a time; a new one is built whenever none is showing.
        if ((dialog != null) && dialog.isShowing())
            return;

        dialog = new InfoDialog(v.getContext(), this);
        dialog.show();
    }

    private void updateDialog(InfoDialog dialog, boolean force) {
        if (force || dialog.isShowing()) {

            dialog.update(fuelLevel, fuelCapacity);
        }
    }
}
