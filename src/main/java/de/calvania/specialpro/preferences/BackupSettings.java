/*
 * A lazily created singleton over the private "CalvaniaBackup" preferences. edit() hands out one
 * shared editor, and save() commits it synchronously and discards it, so hasUnsavedChanges() is
 * true only between the first edit and the next save.
 */
package de.calvania.specialpro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import de.calvania.specialpro.application.Application;

/**
 * Singleton over the "CalvaniaBackup" preferences. One pending editor collects writes until
 * save().
 */
public final class BackupSettings {

    private static BackupSettings instance;
    private final SharedPreferences preferences;
    private Editor editor;

    private BackupSettings() {
        preferences = Application.getInstance().getSharedPreferences("CalvaniaBackup", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized BackupSettings getInstance() {
        if (instance == null) {
            instance = new BackupSettings();
        }
        return instance;
    }

    private synchronized Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public void save() {
        synchronized (this) {
            if (editor != null) {
                editor.commit();
                // Clearing the editor makes the next edit() start a fresh batch and
                // hasUnsavedChanges() report false.
                editor = null;
            }
        }
    }

    public boolean hasUnsavedChanges() {
        synchronized (this) {
            return editor != null;
        }
    }
}
