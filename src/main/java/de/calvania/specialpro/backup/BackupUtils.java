/*
 * Copies two app files into a "backup" directory, or restores them from there, on the
 * application's thread pool while a progress dialog is shown. backupData and restoreData build the
 * same two Info pairs and start a task. The task runs VTMLocalDataSource.backup before a backup
 * copy and VTMLocalDataSource.restore after a restore copy, then passes the combined result to the
 * listener on the main thread. Each copy writes to a temporary file first and renames it over the
 * target only after the copy succeeds. Restore reads from whichever candidate backup directory has
 * the newest timestamp.
 */
package de.calvania.specialpro.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.check.Storage;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.SimpleProgressDialog;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.files.FileSeeker;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copies the Calvania preferences XML and calvania.db.bak to and from a "backup" directory on
 * a pool thread, showing a progress dialog meanwhile.
 */
public final class BackupUtils {

    private final static Logger log = Logger.getLogger(BackupUtils.class);


    private static File getDatabaseBackupFile(Context context) {
        // Resolves to the app's databases directory; this is the .bak copy, not the live database.
        File dbfile = context.getDatabasePath("calvania.db.bak");
        return dbfile;
    }

    private static File getPreferencesFile(Context context) {
        // Builds dataDir/shared_prefs/Calvania.xml directly, the file that holds the "Calvania"
        // shared preferences.
        File filesDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File prefFile = new File(filesDir, "Calvania.xml");
        return prefFile;
    }

    public static void backupData(Context context, ThreadListener listener) {
        File settings = getPreferencesFile(context);
        File data = getDatabaseBackupFile(context);

        Thread backup = new Thread(context, true, listener);
        // The database maps to data.bak and the preferences to settings.bak; doInBackground
        // handles them in this order.
        backup.executeOnExecutor(Application.getPool(), new Info(data, "data.bak"), new Info(settings, "settings.bak"));
    }

    public static void restoreData(Context context, final ThreadListener listener) {
        File settings = getPreferencesFile(context);
        File data = getDatabaseBackupFile(context);

        // Same pairs as backupData, but here each internal file is the destination and the named
        // backup file is the source.
        Thread backup = new Thread(context, false, listener);
        backup.executeOnExecutor(Application.getPool(), new Info(data, "data.bak"), new Info(settings, "settings.bak"));
    }

    public static boolean hasBackup() {
        boolean result;
        result = hasBackup("data.bak");
        // The non-short-circuit | checks and logs both names; the result is true if at least one
        // of them exists.
        result = hasBackup("settings.bak") | result;
        log.info("App has backup = %s", result);
        return result;
    }


    private synchronized static boolean performBackup(File srcFile, String externalFileName) {
        final File root = FileBuilder.getInternalFile("backup");
        log.info("Performing backup = %s", root);
        // A missing directory is created here; if creation fails, nothing is copied.
        if (!root.exists() && !root.mkdirs()) {
            log.error("Can not read backup: %s. Access denied.", root);
            return false;
        }

        final File destFile = new File(root, externalFileName);
        log.info("Backup destination %s [%s free] [%s usable]", destFile, Storage.size(destFile.getFreeSpace()), Storage.size(destFile.getUsableSpace()));

        // copyFile below keeps the source timestamp, and the rename carries it over to destFile,
        // so equal times mean the source has not changed since the last copy. A missing destFile
        // reports 0, so an existing source is copied.
        if (srcFile.lastModified() == destFile.lastModified()) {
            log.info("No changes detected for  %s", srcFile.getAbsolutePath());
            return true;
        }

        log.info("Changes detected for: %s", srcFile);
        // Copying into a temporary file keeps the previous backup intact until a complete copy
        // exists.
        File temp = new File(root, externalFileName + ".tmp");

        // A temporary file left by an earlier failed run is removed first; if that fails, the
        // backup is abandoned.
        if (temp.exists() && !temp.delete()) {
            log.error("Error deleting old backup file: %s.", temp);
            return false;
        }
        try {
            FileUtils.copyFile(srcFile, temp, true);
        } catch (Exception e) {
            log.error(e, "Error performing backup from %s to %s.", srcFile, temp);
            return false;
        }

        // Removing the old backup makes room for the rename; if the rename then fails, only the
        // temporary file is left.
        if (destFile.exists() && !destFile.delete()) {
            log.error("Error deleting old backup file: %s.", destFile);
            return false;
        }

        if (temp.renameTo(destFile)) {
            log.info("Backup Success for file %s", destFile.getAbsolutePath());
            return true;
        }
        log.error("Error backing up file %s", destFile.getAbsolutePath());
        return false;
    }

    private synchronized static boolean performRestore(File destFile, String fileName) {
        // Starting candidate; a storage directory replaces it only if its timestamp is strictly
        // greater.
        File backupFilePath = FileBuilder.getInternalFile("backup");

        log.info("Backup directory found in %s", backupFilePath);

        // Any CalvaniaPro/backup directory on a storage root whose directory timestamp is newer
        // replaces the current choice, so the newest one is used.
        for (File root : FileSeeker.findStorage()) {
            File wp = new File(root, "CalvaniaPro");
            File backupRoot = new File(wp, "backup");
            if (backupRoot.exists() && backupRoot.lastModified() > backupFilePath.lastModified()) {
                log.info("Newer backup directory found in %s", backupRoot);
                backupFilePath = backupRoot;
            }
        }

        final File srcFile = new File(backupFilePath, fileName);
        // The temporary file sits in the destination's own directory, so the final rename stays
        // within one directory.
        final File tmpFile = new File(destFile.getParentFile(), destFile.getName() + ".tmp");

        log.info("Performing restore for %s <-- %s", destFile, srcFile);

        // Without a source the current destination file is left untouched.
        if (!srcFile.exists()) {
            log.warn("No backup Found for %s", destFile.getAbsolutePath());
            return false;
        }

        if (tmpFile.exists() && !tmpFile.delete()) {
            log.error("Error deleting %s", tmpFile.getAbsolutePath());
            return false;
        }

        try {
            log.info("Backup destination %s [%s free] [%s usable]", destFile, Storage.size(destFile.getFreeSpace()), Storage.size(destFile.getUsableSpace()));
            FileUtils.copyFile(srcFile, tmpFile, true);
        } catch (IOException e) {
            log.error(e, "Error copying %s", srcFile.getAbsolutePath());
            return false;
        }

        // Reached only after a full copy, so the current file is deleted only when its replacement
        // is ready.
        if (destFile.exists() && !destFile.delete()) {
            log.error("Error deleting %s", destFile.getAbsolutePath());
            return false;
        }

        if (!tmpFile.renameTo(destFile)) {
            log.warn("Error performing restoration for %s", destFile.getAbsolutePath());
            return false;
        } else {
            log.info("Restore success for %s", destFile.getAbsolutePath());
            return true;
        }
    }

    /**
     * Checks the directory that performBackup writes to, then CalvaniaPro/backup on the storage
     * roots.
     */
    private static boolean hasBackup(String backupFileName) {
        // Found in the internal directory, so the storage roots are not checked.
        if (new File(FileBuilder.getInternalFile("backup"), backupFileName).exists()) {
            return true;
        }
        for (File root : FileSeeker.findStorage()) {
            File wp = new File(root, "CalvaniaPro");
            File backupRoot = new File(wp, "backup");
            File backupFilePath = new File(backupRoot, backupFileName);
            log.info("Checking backup: %s", backupFilePath.getAbsolutePath());

            if (backupFilePath.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onPostExecute on the main thread, with true only if every file succeeded.
     */
    public static interface ThreadListener {
        void onBackupEnded(boolean success);
    }

    /**
     * The direction of the copy depends on the task: internalFile is the source when backing up
     * and the destination when restoring.
     */
    private static class Info {
        private final File internalFile;
        private final String externalName;

        Info(File internalFile, String externalName) {
            this.internalFile = internalFile;
            this.externalName = externalName;
        }
    }


    /**
     * Inside BackupUtils this name hides java.lang.Thread, so plain "Thread" here means this task.
     */
    private static class Thread extends AsyncTask<Info, Void, Boolean> {
        private final boolean backup;
        private final ThreadListener listener;
        private ProgressDialog dialog;

        Thread(Context context, boolean backup, ThreadListener listener) {
            this.backup = backup;
            this.listener = listener;
            // The message resource depends on the direction, so the same dialog serves both
            // operations.
            this.dialog = new SimpleProgressDialog(context, R.string.backup_busy, (backup) ? R.string.backing_up : R.string.restoring);
        }

        @Override
        protected void onPreExecute() {
            if (dialog != null) {
                try {
                    // A failure to show the dialog is only printed, and the work still runs
                    // without it.
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Info... infos) {
            // True only when every entry was backed up or restored.
            boolean result = true;
            // Runs before any copying, so the copies see its result.
            if (backup) VTMLocalDataSource.getInstance().backup();

            for (Info info : infos)
                if (backup) //Backup
                    result &= performBackup(info.internalFile, info.externalName);
                else
                    result &= performRestore(info.internalFile, info.externalName);

            // Runs even if some restore copies failed.
            if (!backup) VTMLocalDataSource.getInstance().restore();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            // Cleared so the finished task no longer holds the dialog or its context.
            dialog = null;
            if (listener != null) listener.onBackupEnded(result);
        }
    }

}
