/*
 * A lazily created singleton over the "CalvaniaInvalidate" preferences that records whether a
 * backup was performed. It reads through pref() and queues writes through the inherited editor
 * until save().
 */
package de.calvania.specialpro.preferences;

import android.content.Context;

import de.calvania.specialpro.application.Application;

public final class InstallSettings extends BaseSettings {

    private static final String BACKUP_PERFORMED = "backupPerformed";
    private static InstallSettings instance;

    private InstallSettings(Context context) {
        super("CalvaniaInvalidate", context);
    }

    /**
     * Created on first use with the application context; this method takes no lock.
     */
    public static InstallSettings getInstance() {
        if (instance == null) {
            instance = new InstallSettings(Application.getInstance());
        }
        return instance;
    }

    public boolean isBackupPerformed() {
        // Defaults to false when the key was never written.
        return pref().getBoolean(BACKUP_PERFORMED, false);
    }

    /**
     * Returns this for chaining. The value is only queued, and isBackupPerformed() reflects it
     * after save() commits.
     */
    public InstallSettings setBackupPerformed(boolean value) {
        edit().putBoolean(BACKUP_PERFORMED, value);
        return this;
    }

}
