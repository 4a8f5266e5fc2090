/*
 * Decides which optional features and branding the app exposes, from a product VERSION and from
 * whether a feature's companion package is installed. Each Module constant ORs a per-version flag
 * with the package check in isAvailable, so a true flag makes the feature available with no
 * package present. The static helpers all go through getVersion and derive icons, licensing, the
 * map screen and the alternate-route button from its result. ModuleInstances is a separate list of
 * UI entries, each pairing a title string resource with an icon resource.
 */
package de.calvania.specialpro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.activities.VTMMapActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.preferences.Settings;

public enum Module {

    TRACCAR("calvania.module.traccar") {
        @Override
        public boolean isAvailable() {
            // The version flag is tested first, so the package lookup in the base isAvailable runs
            // only when the flag is false; every constant below follows the same pattern.
            return getVersion().traccarEnabled || super.isAvailable();
        }
    },
    ROUTE("calvania.module.route") {
        @Override
        public boolean isAvailable() {
            return getVersion().routeEnabled || super.isAvailable();
        }
    },
    ELWIS("calvania.module.elwis") {
        @Override
        public boolean isAvailable() {
            return getVersion().elwisEnabled || super.isAvailable();
        }
    },
    POI("calvania.module.poi") {
        @Override
        public boolean isAvailable() {
            return getVersion().poiEnabled || super.isAvailable();
        }
    },
    AUTO_ROUTE("calvania.module.autoroute") {
        @Override
        public boolean isAvailable() {
            return getVersion().autoroutesEnabled || super.isAvailable();
        }
    },
    /**
     * Shares the package name of ELWIS, so when pegelEnabled is false both constants fall back to
     * the same installed-package check.
     */
    PEGEL("calvania.module.elwis") {
        @Override
        public boolean isAvailable() {
            return getVersion().pegelEnabled || super.isAvailable();
        }
    };

    /**
     * Installer name that non-RASPBERRY versions require before they accept a package as
     * authentic.
     */
    public static final String ANDROID_VENDING = "com.android.vending";

    /**
     * Package whose installation the base isAvailable checks through isAuthentic.
     */
    private final String packageName;

    public enum VERSION {
            ECO(true, true, true, true) {
                @Override
                public int getSplashIcon() {
                    return R.drawable.calvania_eco_test;
                }

                @Override
                public int getLauncherIcon() {
                    return R.mipmap.ic_launcher_pro_special;
                }
            },
            // pro
            PRO(false, false, false, false) {
                @Override
                public int getSplashIcon() {
                    return R.drawable.calvania_pro;
                }

                @Override
                public int getLauncherIcon() {
                    return R.mipmap.ic_launcher_pro;
                }
            },
            // pro special
            SPECIAL_PRO(true, true, true, true) {
                @Override
                public int getSplashIcon() {
                    return R.drawable.calvania_prospecial;
                }

                @Override
                public int getLauncherIcon() {
                    return R.mipmap.ic_launcher_pro_special;
                }
            },
            // raspberry
            RASPBERRY(true, true, true, true) {
                @Override
                public int getSplashIcon() {
                    return R.drawable.calvania_prospecial;
                }

                @Override
                public int getLauncherIcon() {
                    return R.mipmap.ic_launcher_pro_special;
                }
            };

            final boolean traccarEnabled;
            final boolean routeEnabled;
            final boolean elwisEnabled;
            final boolean poiEnabled;
            final boolean autoroutesEnabled;
            final boolean pegelEnabled;

            /**
             * Only four flags are passed, and route and POI are forced true, so those two modules
             * are available in every version; PRO passes false for the other four and relies on
             * the package check for them.
             */
            VERSION(boolean traccarEnabled, boolean elwisEnabled, boolean autoroutesEnabled, boolean pegelEnabled) {
                this.traccarEnabled = traccarEnabled;
                this.routeEnabled = true;
                this.elwisEnabled = elwisEnabled;
                this.poiEnabled = true;
                this.autoroutesEnabled = autoroutesEnabled;
                this.pegelEnabled = pegelEnabled;
            }

            public abstract int getSplashIcon();
            public abstract int getLauncherIcon();

        }

        Module(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Account selection for updates is off for ECO and RASPBERRY; PRO and SPECIAL_PRO keep it.
         */
        public static boolean isUpdatesAccountSelectionDisabled() {
            VERSION version = Module.getVersion();
            return version == VERSION.ECO || version == Module.VERSION.RASPBERRY;
        }

        public static int getSplashIcon() {
            return getVersion().getSplashIcon();
        }

        public static boolean isLicenseDemoVersion() {
            return getVersion() == VERSION.ECO;
        }

        public static boolean isLicenseEnabled() {
            // Licensing applies only to ECO and PRO.
            return getVersion() != VERSION.RASPBERRY && getVersion() != VERSION.SPECIAL_PRO;
        }

        public static boolean isFullUpdatesEnabled() {
            return true;
        }

        public static boolean isRouteArrowsAvailable() {
            return true;
        }

        public static boolean isAlternateMapDownloadEnabled() {
            return getVersion() == VERSION.ECO;
        }

        public static int getAppIcon() {
            return getVersion().getLauncherIcon();
        }

        /**
         * Every static helper in this enum depends on this result, so changing the chosen version
         * changes icons, licensing, the map activity and module availability together.
         */
        public static VERSION getVersion() {
            VERSION version;
            // build flavor
            switch ("eco") {
                // The switch compares a fixed literal, so this branch is taken and ECO is
                // returned; any other literal would fall through to PRO.
                case "eco":
                    version = VERSION.ECO;
                    break;
                default:
                    version = VERSION.PRO;
                    break;
            }
            return version;
    }

    /**
     * Any failure from the package manager, such as an unknown package name, yields null, so
     * callers must handle a missing icon.
     */
    public static Drawable getModuleIcon(String packageName) {
        PackageManager packageManager = Application.getInstance().getPackageManager();
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    public static Intent makeMapIntent(Context context) {
        Intent intent;
        // RASPBERRY always gets VTMMapActivity; other versions get it on Android M (API 23) and
        // newer, and MapActivity below that.
        if (getVersion() == Module.VERSION.RASPBERRY)
            intent = new Intent(context, VTMMapActivity.class);
        else
            intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                new Intent(context, VTMMapActivity.class) :
                new Intent(context, MapActivity.class);
        return intent;
    }

    public static boolean isAlternateRouteButtonEnabled() {
        // Because of short-circuit evaluation the setting is read only for RASPBERRY; every other
        // version shows the button regardless of it.
        return Module.getVersion() != Module.VERSION.RASPBERRY ||
                Settings.getInstance().getAutoRouteAlternativesEnabled();
    }

    /**
     * RASPBERRY only needs the package to be installed, since getApplicationInfo throws when it is
     * not; other versions also need ANDROID_VENDING as installer. A missing package or a null
     * installer name raises inside the try and is reported as false.
     */
    private static boolean isAuthentic(String packageName) {
        PackageManager packageManager = Application.getInstance().getPackageManager();
        try {
            if (Module.getVersion() == Module.VERSION.RASPBERRY) {
                packageManager.getApplicationInfo(packageName, 0);
                return true;
            } else
                return packageManager.getInstallerPackageName(packageName).equals(ANDROID_VENDING);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the running app itself rather than a module package; RASPBERRY returns true without
     * any lookup, and any exception, including one from a null installer name, is printed and ends
     * in false.
     */
    public static boolean isAuthentic(Context context) {
        String installerName;
        PackageManager packageManager = context.getPackageManager();
        try {
            if (Module.getVersion() == Module.VERSION.RASPBERRY) return true;
            installerName = packageManager.getInstallerPackageName(context.getPackageName());
            return installerName.equals(ANDROID_VENDING);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Fallback each constant uses when its version flag is false.
     */
    public boolean isAvailable() {
        return isAuthentic(this.packageName);
    }

    public final String getPackageName() {
        return packageName;
    }

    // UI operations
    public enum ModuleInstances {
        /**
         * Callers read the two resource ids through the public fields; declaration order also
         * fixes ordinal() and the order of values().
         */
        CONFIGURATION(R.string.title_fragment_configuration_step_1, R.drawable.ic_configuration),
        BOAT_INFO(R.string.title_fragment_configuration_step_2, R.mipmap.ic_boat_marker),
        FUEL_SETTINGS(R.string.title_fragment_fuel, R.drawable.gas_icon),
        TRACCAR(R.string.title_fragment_configuration_step_3, R.drawable.ic_launcher_traccar),
        ROUTE(R.string.title_fragment_configuration_step_4, R.drawable.ic_launcher_route),
        POI(R.string.title_fragment_configuration_step_5, R.drawable.ic_launcher_poi),
        ELWIS(R.string.title_elwis, R.drawable.elwis_icon),
        AUTOROUTE(R.string.title_autoroute, R.drawable.ic_launcher_autoroute),
        MAP(R.string.title_fragment_map_configuration, R.drawable.map_icon),
        MAP_SELECTOR(R.string.title_map_selector, R.drawable.ic_launcher),
        AIS(R.string.ais_name, R.drawable.ais_icon),
        DEBUG_UTILS(R.string.app_name, R.drawable.ic_configuration);

        public final int nameResId;
        public final int drawableResId;

        ModuleInstances(int nameResId, int drawableResId) {
            this.nameResId = nameResId;
            this.drawableResId = drawableResId;
        }
    }
}
