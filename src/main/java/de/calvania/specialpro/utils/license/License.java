/*
 * Manages a single shared license record for the app. generate fills encrypted hex fields for the
 * license type, a device key kept in an internal ".key" file, and the first Google account email.
 * When no account is found, it launches an account chooser, and the chosen name comes back through
 * onResult. load and store copy every field to and from the "Calvania" shared preferences, while
 * licenseAvailable and invalidate work on those preferences directly. Validation, the demo start
 * date, the expiration date and the key file's creation time live in fields and persist only when
 * store runs.
 */
package de.calvania.specialpro.utils.license;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.MCrypt;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class License {

    /**
     * Set by retrieveLicenseUUID when a key-file line splits into an odd number of "&" parts. It
     * is later used to drop that line before a new key is appended; being static, it survives
     * discard.
     */
    public static String oldKey = null;

    private static final Logger log = Logger.getLogger(License.class);

    /**
     * Created lazily by getInstance and replaced by discard; the Context given on creation is kept
     * for the instance's lifetime.
     */
    private static License ourInstance = null;
    /**
     * Holds encrypt output of the account name, or "" until generate, onResult or load sets it;
     * isLoaded tests this field.
     */
    private String email;
    private String device;
    private String license;
    private Context context;
    private boolean validatedlicense;

    private boolean ltlEnabled = false;

    private MCrypt crypter;
    /**
     * Epoch milliseconds when the demo period started; -1 means none has been recorded.
     */
    private long validationDate;
    /**
     * Last-modified time of the key file formatted with sdf; loadLicDate fills it only while it is
     * null, so the first value sticks.
     */
    private String licCreationDate;

    private LicenseListener generateListener;

    /**
     * Used both to format the key file date and to parse the server's created_at, so both must
     * share this pattern; Locale.ROOT keeps the output independent of the device locale.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.ROOT);

    public interface LicenseListener {
        void onLicenseGenerated(License inst);
    }

    /**
     * Epoch milliseconds; 0 means unset, which getExpirationDate treats specially in demo builds.
     */
    private long expirationDate;
    private String days;

    /**
     * Later calls ignore their context argument and return the existing instance.
     */
    public static License getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new License(context);
        }
        return ourInstance;
    }

    /**
     * Returns the first "com.google" account whose name matches the email pattern, or null when
     * none matches.
     */
    private static String getFirstAccount(Context context) {
        final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                return possibleEmail;
            }
        }
        return null;
    }

    private License(Context context) {
        this.context = context;
        this.license = "";
        this.device = "";
        this.email = "";
        this.validatedlicense = false;
        this.crypter = new MCrypt();
        this.validationDate = -1;
    }

    /**
     * The listener is called at once when an account exists. Otherwise it is stored, and the
     * hosting Activity must pass the chooser result for request code 8754 to onResult. The context
     * must be an Activity on that path or the cast throws ClassCastException.
     */
    public void generate(LicenseListener inst) {

        String type = "de.calvania.android";

        license = encrypt(type);
        device = encrypt(retrieveLicenseUUID());
        String email = getFirstAccount(context);
        days = encrypt("0");

        if (email != null) {
            this.email = encrypt(email);

            inst.onLicenseGenerated(this);
        } else {
            Intent intent = null;
            // The newer overload has no alwaysPromptForAccount flag; the older one passes true so
            // the chooser appears even when there is only one account.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null,null);
            } else {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null,null,null);
            }

            final Bundle bundle = new Bundle();

            this.generateListener = inst;
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 8754);
        }
    }


    public boolean isEco() {
        // Compares against a fresh encryption of the same type string, so this holds only when
        // encrypt yields identical output for identical input.
        if(license.equals(encrypt("de.calvania.android"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each key-file line has the form "package&key". For example, "de.calvania.android&abc-123"
     * splits into two parts and yields "abc-123". When no matching line exists, a random UUID is
     * appended and the file is rewritten.
     */
    private String retrieveLicenseUUID() {

        //load key
        File licenseKeyFile = FileBuilder.getInternalFile(".key");
        String key = null;
        List<String> lines = null;
        try {
            if (licenseKeyFile.exists()) {

                // Captures the file's existing modification time before any rewrite below can
                // change it.
                loadLicDate();

                lines = FileUtils.readLines(licenseKeyFile, "UTF-8");


                for (String line : lines) {
                    String[] parts = line.split("&");

                    // Any even part count is accepted, but only the first two parts are read.
                    if (parts.length % 2 == 0) {
                        if (parts[0].equalsIgnoreCase("de.calvania.android")) {
                            key = parts[1];
                            log.info("retrieveLicenseUUID: key: %s", key);
                        }
                    } else {
                        log.warn("retrieveLicenseUUID: no package name");
                        // A single-part line such as "abc" is taken as an old-format key. The file
                        // is deleted, but lines stay in memory and are written back below without
                        // that line, so the file is recreated.
                        oldKey = parts[0];

                        if(licenseKeyFile.delete()) {
                            log.info("retrieveLicenseUUID: oldKey deleted [%s]", oldKey);
                            // The loop stops only after a successful delete; on failure it keeps
                            // scanning the remaining lines.
                            break;
                        } else {
                            log.warn("retrieveLicenseUUID: oldKey delete error [%s]", oldKey);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any read failure leaves key null, so a fresh key is generated and lines may still be
            // null.
            log.error(t, "retrieveLicenseUUID error");
        }

        if (key == null) {
            //generate new key
            key = UUID.randomUUID().toString();
            log.info("retrieveLicenseUUID: generated key: %s", key);

            try {
                // Save key
                if (lines == null) {
                    lines = new ArrayList<>();
                }
                int line_to_delete = -1;

                // Keeps the last matching index. When oldKey is null, equalsIgnoreCase returns
                // false, so nothing is removed.
                for(int i = 0; i< lines.size(); i++) {
                    if(lines.get(i).equalsIgnoreCase(oldKey)) {
                        line_to_delete = i;
                    }
                }

                if(line_to_delete!=-1) {
                    // line_to_delete is an int, so this removes by position rather than by value.
                    lines.remove(line_to_delete);
                }

                lines.add("de.calvania.android" + "&" + key);

                if (licenseKeyFile.exists()) {
                    loadLicDate();
                }

                // The false argument overwrites the file instead of appending.
                FileUtils.writeLines(licenseKeyFile, "UTF-8", lines, false);

                // For a newly created file, licCreationDate is still null here and now takes that
                // file's modification time.
                loadLicDate();

            } catch (Throwable t1) {
                log.error(t1, "retrieveLicenseUUID error generating");
            }
        }

        // The generated key is returned even if saving failed, in which case the next call creates
        // a different one.
        return key;
    }

    /**
     * Check if Calvania was licensed
     *
     * @return true if licensed. Otherwise false
     */
    public boolean licenseAvailable() {
        // Reads the stored preferences rather than the fields, so unsaved changes do not count
        // until store has run.
        SharedPreferences prefs = context.getSharedPreferences("Calvania", Context.MODE_PRIVATE);

        String email = prefs.getString("license-email", "");
        String device = prefs.getString("license-device", "");
        String license = prefs.getString("license-type", "");
        boolean validlicense = prefs.getBoolean("license-validity", false);
        long validationdate = prefs.getLong("license-validation-date", -1);

        // Demo builds additionally require a stored validation date.
        return !device.equals("") && !email.equals("") && ! license.equals("") && (!de.calvania.specialpro.utils.Module.isLicenseDemoVersion() || validationdate != -1) && validlicense;
    }


    private void loadLicDate() {
        if(licCreationDate==null) {
            File licenseKeyFile = FileBuilder.getInternalFile(".key");
            // If the file does not exist, lastModified returns 0 and the epoch start is formatted.
            licCreationDate = sdf.format(new Date(licenseKeyFile.lastModified()));
        }
    }

    /**
     * Load license from shared preferences
     */
    public void load() {
        SharedPreferences prefs = context.getSharedPreferences("Calvania", Context.MODE_PRIVATE);

        email = prefs.getString("license-email", "");
        device = prefs.getString("license-device", "");
        license = prefs.getString("license-type", "");
        validatedlicense = prefs.getBoolean("license-validity", false);
        days = prefs.getString("license-days", "");
        expirationDate = prefs.getLong("license-expiration", 0);
        ltlEnabled = prefs.getBoolean("license-ltl", false);
        validationDate = prefs.getLong("license-validation-date", -1);
        // The null default lets loadLicDate fill the date from the key file when none was ever
        // stored.
        licCreationDate = prefs.getString("license-creation-date", null);

        loadLicDate();
    }

    public void store() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Calvania", Context.MODE_PRIVATE).edit();

        loadLicDate();

        editor.putString("license-email", email);
        editor.putString("license-device", device);
        editor.putString("license-type", license);
        editor.putString("license-days", days);
        editor.putBoolean("license-validity", validatedlicense);
        editor.putLong("license-expiration", expirationDate);
        editor.putBoolean("license-ltl", ltlEnabled);
        editor.putLong("license-validation-date", validationDate);
        editor.putString("license-creation-date", licCreationDate);

        // apply writes asynchronously; fields changed since the last store are lost unless this
        // runs.
        editor.apply();
    }

    public void validate() {
        this.validatedlicense = true;
    }

    public void invalidate() {
        // Unlike validate, which changes only the field until store, this writes the false
        // validity to preferences immediately.
        SharedPreferences.Editor editor = context.getSharedPreferences("Calvania", Context.MODE_PRIVATE).edit();

        editor.putBoolean("license-validity", false);
        editor.apply();

        this.validatedlicense = false;

        if (de.calvania.specialpro.utils.Module.isLicenseDemoVersion()) {
            // In demo builds the validation date is cleared in memory only; it is persisted on the
            // next store.
            this.validationDate = -1;
        }
    }

    public String encrypt(String what) {
        String result = "";
        try {
            // Any exception yields "", which leaves the field empty and makes isLoaded or
            // licenseAvailable fail for that value.
            result = MCrypt.bytesToHex(crypter.encrypt(what));
        } catch (Exception e) {
            log.error(e, "License encrypt error");
            e.printStackTrace();
        }
        return result;
    }

    public String decrypt(String what) {
        String result = "";
        try {
            // The bytes are turned into text with the platform default charset.
            result = new String(crypter.decrypt(what));
        } catch (Exception e) {
            log.error(e, "License decrypt error");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads content.created_at in the sdf pattern. A missing field makes optString return "",
     * which fails parsing and leaves validationDate unchanged.
     */
    public void setValidationDate(JSONObject json) {
        try {
            JSONObject content = json.getJSONObject("content");
            String date = content.optString("created_at");
            validationDate = sdf.parse(date).getTime();
        } catch (JSONException e) {
            log.error(e, "License JSON error");
            e.printStackTrace();
        } catch (ParseException e) {
            log.error(e, "License JSON parse error");
            e.printStackTrace();
        }
    }

    public boolean validateDemoPeriod() {

        if (validationDate != -1) {
            Date now = new Date();
            Date valid = new Date(validationDate);
            long diffInMillisec = now.getTime() - valid.getTime();
            // The conversion truncates toward zero. At 7 days 23 hours the result is 7 and still
            // valid, while 8 full days fails. A start up to 23 hours in the future also gives 0.
            long days = TimeUnit.DAYS.convert(diffInMillisec, TimeUnit.MILLISECONDS);
            log.info("Demo generated %s valid until %s days %s", now.getTime(), valid.getTime(), days);
            return days >= 0 && days <= 7;
        }

        log.info("Demo invalid");

        return false;
    }

    public boolean isLoaded() {
        return !TextUtils.isEmpty(email);
    }

    public String getEmail() {
        return email;
    }

    public String getLicense() {
        return license;
    }

    public String getDevice() {
        return device;
    }

    public Context getContext() {
        return context;
    }

    public void setLTLEnabled(boolean enabled) {
        ltlEnabled = enabled;
    }

    public boolean getLTLEnabled() {
        return ltlEnabled;
    }

    public void setExpirationDate(long expiration) {
        expirationDate = expiration;
    }

    public long getExpirationDate() {
        //In demo mode set expiration date to validation date + 7 days
        if (de.calvania.specialpro.utils.Module.isLicenseDemoVersion()) {
            if ((expirationDate == 0) && (validationDate != -1)) {
                // Derived on each call and never stored, so store still saves 0 for the
                // expiration.
                return validationDate + TimeUnit.DAYS.toMillis(7);
            } else {
                return expirationDate;
            }
        }
        return expirationDate;
    }

    public String getDays() {
        return days;
    }

    public void setDays(int days) {
        // Stored as the encrypted decimal text, matching how generate sets "0".
        this.days = encrypt(String.valueOf(days));
    }

    public void refresh() {
        if (!ltlEnabled) {
            // Sets the expiration to now plus 31,536,000,000 ms (365 days); it stays unchanged
            // while LTL is enabled.
            expirationDate = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365);
        }
    }

    public void discard() {
        // Replaces the singleton with a blank record on the same context. Existing references keep
        // the old state, and the static oldKey is not reset.
        ourInstance = new License(context);
    }

    public String getDate() {
        return encrypt(licCreationDate);
    }

    public void onResult(String accountname) {
        if(this.generateListener!=null) {
            if (accountname == null) {
                // A cancelled chooser (null name) reruns generate, which searches accounts again
                // and may relaunch the chooser.
                generate(this.generateListener);
            } else {
                this.email = encrypt(accountname);
                this.generateListener.onLicenseGenerated(this);
            }
        }
    }
}
