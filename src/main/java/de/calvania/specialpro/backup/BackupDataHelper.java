/*
 * Android backup agent that saves the app's shared preferences and its live database through the
 * platform backup service. The constructor reads the backup_api_key metadata once and derives two
 * helper keys from it. onCreate registers one helper under each key, and the framework's later
 * onBackup and onRestore calls reach those helpers through the superclass. Other code calls the
 * static backupRequest to tell the service that data changed, using one BackupManager that is
 * created on first use.
 */
package de.calvania.specialpro.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.calvania.specialpro.application.Application;

import java.io.IOException;

/**
 * Backup agent that registers one helper for three preference files and one for calvania.db,
 * under keys built from the backup_api_key metadata.
 */
public class BackupDataHelper extends BackupAgentHelper {
    static {
        try {
            // Loads the platform BackupManager class when this class initialises; if the load
            // fails, the RuntimeException aborts class initialisation.
            Class.forName("android.app.backup.BackupManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Created on the first getInstance call and reused after that, bound to the application
     * instance rather than to this agent.
     */
    private static BackupManager instance;

    private final String[] preferences = new String[]{"Calvania", "CalvaniaCharter","Calvania-Database"};

    private final String preferencesId;
    private final String databaseId;

    public BackupDataHelper() {
        String key = null;
        try {
            Context pack = createPackageContext("de.calvania.specialpro", Context.CONTEXT_IGNORE_SECURITY);
            PackageManager packMan = pack.getPackageManager();
            // A package without a meta-data bundle throws NullPointerException here, which is
            // caught below; a bundle without the key returns null, and format then writes it as
            // "null".
            key = packMan.getApplicationInfo("de.calvania.specialpro", PackageManager.GET_META_DATA).metaData.getString("backup_api_key");
        } catch (PackageManager.NameNotFoundException | NullPointerException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
            // With the fallback key the helper ids become "INVALID_API_KEY.preference" and
            // "INVALID_API_KEY.database", so the agent still registers both helpers.
            key="INVALID_API_KEY";
            Log.e("BackupDataHelper", "Backup API is not working for de.calvania.specialpro");
        }

        // For example, key "abc" gives "abc.preference" here and "abc.database" below.
        preferencesId = String.format("%s.preference", key);
        databaseId = String.format("%s.database", key);
    }

    public static BackupManager getInstance() {
        if (instance == null)
            instance = new BackupManager(Application.getInstance());
        return instance;
    }

    @Override
    public void onCreate() {
        Log.d("Backup", "onCreate");
        SharedPreferencesBackupHelper preferencesHelper = new SharedPreferencesBackupHelper(this, preferences);
        // Backs up the live calvania.db, not the .bak copy that BackupUtils uses.
        FileBackupHelper databaseHelper = new FileBackupHelper(this, getDatabasePath("calvania.db").getAbsolutePath());
        // Registration has to happen in onCreate, before the framework calls onBackup or
        // onRestore, because the superclass sends each entity to the helper whose key prefixes it.
        addHelper(preferencesId, preferencesHelper);
        addHelper(databaseId, databaseHelper);
    }

    public static void backupRequest() {
        Log.d("Backup", "backup requested");
        // Only marks the data as changed; the framework runs onBackup later, at a time it chooses.
        getInstance().dataChanged();
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        // The superclass runs every registered helper; the log line follows only if none of them
        // threw.
        super.onBackup(oldState, data, newState);
        Log.d("Backup", "backup performed");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        Log.d("Backup", "backup restored");
    }
}
