package de.calvania.specialpro.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

import org.codechimp.apprater.ApplicationRatingInfo;
import org.codechimp.apprater.GoogleMarket;
import org.codechimp.apprater.Market;

/**
 * Tracks launches and first-launch time in the "apprater" preferences and shows a rating dialog
 * once either threshold is met. All settings are static and shared by every caller in the process.
 */
public class MyAppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    /**
     * Not final: setNumDaysForRemindLater and the five-argument app_launched overwrite it, and the
     * new value stays for all later calls.
     */
    private static int DAYS_UNTIL_PROMPT_FOR_REMIND_LATER = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static int LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER = 7;

    private static final String PREF_NAME = "apprater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_APP_VERSION_CODE = "app_version_code";
    private static final String PREF_APP_VERSION_NAME = "app_version_name";
    private static final String PREF_REMIND_LATER = "remindmelater";
    private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";

    private static boolean themeSet = false;
    private static boolean isDark = false;
    private static boolean hideNoButton = false;
    private static boolean isCancelable = true;

    private static boolean isVersionCodeCheckEnabled = false;
    private static boolean isVersionNameCheckEnabled = false;

    private static Market market = new GoogleMarket();

    public static void setVersionNameCheckEnabled(boolean versionNameCheckEnabled) {
        isVersionNameCheckEnabled = versionNameCheckEnabled;
    }

    public static void setVersionCodeCheckEnabled(boolean versionCodeCheckEnabled) {
        isVersionCodeCheckEnabled = versionCodeCheckEnabled;
    }

    public static void setNumDaysForRemindLater(int numDaysForRemindLater) {
        DAYS_UNTIL_PROMPT_FOR_REMIND_LATER = numDaysForRemindLater;
    }

    public static void setNumLaunchesForRemindLater(int numLaunchesForRemindLater) {
        LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER = numLaunchesForRemindLater;
    }

    /**
     * Passing true hides the "no thanks" button; the argument is stored as hideNoButton unchanged.
     */
    public static void setDontRemindButtonVisible(boolean hideNoButton) {
        MyAppRater.hideNoButton = hideNoButton;
    }

    public static void setCancelable(boolean isCancelable) {
        MyAppRater.isCancelable = isCancelable;
    }

    /**
     * Defaults: prompt after 3 days or 7 launches, whichever comes first.
     */
    public static void app_launched(Context mContext) {
        app_launched(mContext, DAYS_UNTIL_PROMPT, LAUNCHES_UNTIL_PROMPT);
    }

    public static void app_launched(Context mContext, int daysUntilPrompt, int launchesUntilPrompt, int daysUntilRemindLater, int launchesUntilRemindLater) {
        setNumDaysForRemindLater(daysUntilRemindLater);
        setNumLaunchesForRemindLater(launchesUntilRemindLater);
        app_launched(mContext, daysUntilPrompt, launchesUntilPrompt);
    }

    /**
     * Call this method to initialize the rating library preferences and for
     * checking to see if we have reached the number of days or launches needed
     * to prompt the user.
     *
     * @param mContext - Context used to configure shared preferences
     * @param daysUntilPrompt - minimum number of days after the first launch of the App
     *               prior to prompting the user to rate
     * @param launchesUntilPrompt - minimum number of launches prior to prompting the user
     *                     to rate
     */
    public static void app_launched(Context mContext, int daysUntilPrompt, int launchesUntilPrompt) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        Editor editor = prefs.edit();

        ApplicationRatingInfo appInfo = ApplicationRatingInfo.createApplicationInfo(mContext);

        // If the app version name has changed, reset the preference data
        // this code only get executed in case where isVersionNameCheckEnabled is true.
        if (isVersionNameCheckEnabled && !appInfo.getApplicationVersionName().equals(prefs.getString(PREF_APP_VERSION_NAME, "none"))) {
            // resetData writes through its own editor and applies at once, so the reads below
            // already see the reset counters. This launch then stores a count of 1.
            editor.putString(PREF_APP_VERSION_NAME, appInfo.getApplicationVersionName());
            // Clearing dont-show-again here means a user who declined is asked again after an
            // update.
            resetData(mContext);
            commitOrApply(editor);
        }

        // If the app version code has changed, reset the preference data
        // this code only get executed in case where isVersionCodeCheckEnabled is true.
        if (isVersionCodeCheckEnabled && appInfo.getApplicationVersionCode() != prefs.getInt(PREF_APP_VERSION_CODE, -1)) {
            editor.putInt(PREF_APP_VERSION_CODE, appInfo.getApplicationVersionCode());
            resetData(mContext);
            commitOrApply(editor);
        }

        // Check to see if we opted to never be shown again
        if (prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
            return;
        }

        // Check to see if we opted to be reminded later
        if (prefs.getBoolean(PREF_REMIND_LATER, false)) {
            // After "remind me later" the caller's thresholds are replaced by the remind-later
            // ones, which are 3 days and 7 launches unless changed.
            daysUntilPrompt = DAYS_UNTIL_PROMPT_FOR_REMIND_LATER;
            launchesUntilPrompt = LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER;
        }

        // Increment the launch counter and editor to commit this change
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // If first time launched, store the current date in preferences
        Long date_firstLaunch = prefs.getLong(PREF_FIRST_LAUNCHED, 0);
        // 0 means no first-launch time has been stored yet.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCHED, date_firstLaunch);
        }

        // If the launch counter hits or exceeds the threshold, or current date exceeds due date, then prompt
        if (launch_count >= launchesUntilPrompt || System.currentTimeMillis() >= date_firstLaunch + daysUntilPrompt * 24L * 60 * 60 * 1000) {
            // The buttons reuse this editor and commit it again when tapped, after the launch
            // count has already been written.
            showRateAlertDialog(mContext, editor);
        }

        commitOrApply(editor);
    }

    /**
     * Without an editor, button taps here change no stored state.
     */
    public static void showRateDialog(final Context mContext) {
        showRateAlertDialog(mContext, null);
    }

    /**
     * If no app handles the market URI, the failure is only logged.
     */
    public static void rateNow(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, market.getMarketURI(context)));
        } catch (ActivityNotFoundException e2) {
            Log.e(MyAppRater.class.getSimpleName(), "Market Intent not found");
        }
    }

    public static void setMarket(Market market) {
        MyAppRater.market = market;
    }

    public static Market getMarket() {
        return market;
    }

    public static void setDarkTheme() {
        isDark = true;
        themeSet = true;
    }

    public static void setLightTheme() {
        isDark = false;
        themeSet = true;
    }

    private static void showRateAlertDialog(final Context mContext, final Editor editor) {

        AlertDialog.Builder dialogBuilder;

        ApplicationRatingInfo.createApplicationInfo(mContext);

        dialogBuilder = new AlertDialog.Builder(mContext);

        // Set Dialog Title
        dialogBuilder.setTitle(R.string.rate_title);
        // Uses the current version's launcher icon.
        dialogBuilder.setIcon(Module.getAppIcon());

        // Set Dialog Message
        dialogBuilder.setMessage(R.string.rate_message);

        // Make it cancelable
        dialogBuilder.setCancelable(isCancelable);

        // Set Rate Now button
        dialogBuilder.setPositiveButton(R.string.rate_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rateNow(mContext);
                // Save preference not to show the dialog again
                if (editor != null) {
                    editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                    commitOrApply(editor);
                }
                dialog.dismiss();
            }
        });

        // Set Remind Later button
        dialogBuilder.setNeutralButton(R.string.rate_later_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restarts both counters from now and switches to the remind-later thresholds for
                // the next prompt.
                if (editor != null) {
                    Long date_firstLaunch = System.currentTimeMillis();
                    editor.putLong(PREF_FIRST_LAUNCHED, date_firstLaunch);
                    editor.putLong(PREF_LAUNCH_COUNT, 0);
                    editor.putBoolean(PREF_REMIND_LATER, true);
                    editor.putBoolean(PREF_DONT_SHOW_AGAIN, false);
                    commitOrApply(editor);
                }
                dialog.dismiss();
            }
        });

        if (!hideNoButton) {
            // Set No button to remove this message from ever showing again
            dialogBuilder.setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Blocks further prompts until resetData runs, for example after a version
                    // change when a version check is enabled.
                    if (editor != null) {
                        editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                        editor.putBoolean(PREF_REMIND_LATER, false);
                        Long date_firstLaunch = System.currentTimeMillis();
                        editor.putLong(PREF_FIRST_LAUNCHED, date_firstLaunch);
                        editor.putLong(PREF_LAUNCH_COUNT, 0);
                        commitOrApply(editor);
                    }
                    dialog.dismiss();
                }
            });
        }

        // Create the dialog
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    private static void commitOrApply(Editor editor) {
        // apply, which writes asynchronously, exists from API 9 on. Older versions fall back to
        // the blocking commit.
        if (Build.VERSION.SDK_INT > 8) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Starts a fresh cycle: flags cleared, launch count 0 and first launch set to now, so the day
     * threshold counts from this call.
     */
    public static void resetData(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_DONT_SHOW_AGAIN, false);
        editor.putBoolean(PREF_REMIND_LATER, false);
        editor.putLong(PREF_LAUNCH_COUNT, 0);
        editor.putLong(PREF_FIRST_LAUNCHED, System.currentTimeMillis());
        commitOrApply(editor);
    }
}
