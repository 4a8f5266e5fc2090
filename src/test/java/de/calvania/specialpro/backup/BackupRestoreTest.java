/*
 * Robolectric tests of the automatic backup and of its restore at start. setUp stores a run with a
 * two-point track, a POI and headMode false. backUp runs BackupUtils.backupData through a HostFlow
 * and asserts that it succeeded. The tests then either read data.bak and settings.bak directly, or
 * lose the data, start the launcher or splash screen, accept the offered restore and run until the
 * app's System.exit is turned into an exception by a temporary SecurityManager. Tests follow the
 * order backUp, then loseData, then start, and each one removes the SecurityManager again in a
 * finally block.
 */
package de.calvania.specialpro.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.activities.CompanySplashActivity;
import de.calvania.specialpro.activities.LauncherActivity;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.RestoreDialog;
import de.calvania.specialpro.dialogs.RestoreErrorDialog;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.host.HostFlow;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.license.LicenseChecker;

/** The automatic backup (BackupUtils.backupData, as the map screens call it) and its restore at start. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private Application app;
    /**
     * JUnit builds a new test instance for each test, so each test gets its own flow.
     */
    private final HostFlow flow = new HostFlow(null);
    private Track track;
    private int poi;

    @Before
    public void setUp() {
        // Every later helper and the activities use this Application.
        app = TestSupport.newRun();

        // a run with a track, a POI and a setting
        track = new Track();
        track.setName("Koblenz - Lahnstein");
        // The start and end points are the two rows expected in line_points_tracks.
        track.getTrackLine().getLinePointList().add(new LinePoint(50.3597, 7.6040, LinePoint.PointType.ROUTE_START_POINT));
        track.getTrackLine().getLinePointList().add(new LinePoint(50.3107, 7.6086, LinePoint.PointType.ROUTE_END_POINT));
        VTMLocalDataSource.getInstance().storeTrack(track);
        GPXWayPoint fuel = new GPXWayPoint(50.3550, 7.5990);
        fuel.setName("Fuel berth");
        // storePoist returns a long id; deletePoi takes it as an int.
        poi = (int) VTMLocalDataSource.getInstance().storePoist(fuel);
        // false is the value a restore must bring back; loseData sets it to true so that a
        // restored file can be told apart.
        Settings.getInstance().setHeadModeEnabled(false);
        Settings.getInstance().save();
    }

    private File backup(String name) {
        // Both backup files live in the internal backup directory.
        return new File(FileBuilder.getInternalFile("backup"), name);
    }

    private void backUp() {
        // A one-element array, because the lambda may only capture effectively final locals yet
        // must pass back the result.
        boolean[] ended = new boolean[1];
        BackupUtils.backupData(app, success -> ended[0] = success);
        // Lets the backup's background work finish, so ended[0] holds the callback's value.
        flow.settle();
        assertTrue(ended[0]);
    }

    private static long rows(SQLiteDatabase db, String table, String where) {
        // A null where counts every row of the table.
        return DatabaseUtils.queryNumEntries(db, table, where);
    }

    /** Loses the run's data and setting; the device has an account, the licence is refused. */
    private void loseData() {
        VTMLocalDataSource.getInstance().deleteTrack(track);
        VTMLocalDataSource.getInstance().deletePoi(poi);
        Settings.getInstance().setHeadModeEnabled(true);
        Settings.getInstance().save();
        // Gives the device an account before the launcher or splash starts.
        shadowOf(AccountManager.get(app)).addAccount(new Account("skipper@mail.example", "com.google"));
    }

    /** Loses the data, then starts with the licence refused and takes the continue action. */
    private LauncherActivity loseDataAndStart() {
        loseData();
        LauncherActivity launcher = flow.start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
        // what its continue button does once a licence is valid
        launcher.askForPermissions();
        // Runs the pending work until the restore offer is shown.
        flow.run();
        assertTrue(HostFlow.dialog() instanceof RestoreDialog);
        return launcher;
    }

    @Test
    public void backupWritesTheTracksPoisAndSettingsOfTheRun() throws Exception {
        backUp();

        // Opened read-only straight from the backup file, not through the app's data source.
        SQLiteDatabase data = SQLiteDatabase.openDatabase(backup("data.bak").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, rows(data, "tracks", "name = 'Koblenz - Lahnstein'"));
        assertEquals(2, rows(data, "line_points_tracks", null));
        // A null track_id marks the POI stored on its own, not as a point of a track.
        assertEquals(1, rows(data, "way_points", "track_id is null and name = 'Fuel berth'"));
        data.close();
        String settings = new String(Files.readAllBytes(backup("settings.bak").toPath()), StandardCharsets.UTF_8);
        // The string is the attribute form SharedPreferences writes in its XML file.
        assertTrue(settings, settings.contains("<boolean name=\"headMode\" value=\"false\" />"));
    }

    @Test
    public void restoreOfferedAtStartPutsTheBackupBack() throws Exception {
        backUp();
        loseDataAndStart();

        ((AlertDialog) HostFlow.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntilTheRestart();

        // Read after the restart, so the rows come from the restored database.
        SQLiteDatabase db = VTMLocalDataSource.getInstance().getDb();
        assertEquals(1, rows(db, "tracks", "name = 'Koblenz - Lahnstein'"));
        assertEquals(1, rows(db, "way_points", "track_id is null and name = 'Fuel berth'"));
        assertRestoredSettings();

        // the restarted app tells of the restore and offers none again
        flow.start(LauncherActivity.class, new Intent(app, LauncherActivity.class)).askForPermissions();
        flow.run();
        assertEquals(app.getString(R.string.success_to_restore_backup), ShadowToast.getTextOfLatestToast());
        assertRestoredSettings();
    }

    @Test
    public void theSplashOffersTheRestoreAndKeepsTheRestoredSettings() throws Exception {
        backUp();
        loseData();
        TestSupport.registeredFromTheStore(app);
        CompanySplashActivity splash = flow.start(CompanySplashActivity.class, new Intent(app, CompanySplashActivity.class));
        // what a valid licence calls, then the continue button
        splash.onValidLicense(LicenseChecker.LicenseAction.CHECK);
        splash.findViewById(R.id.btn_continue).performClick();
        AlertDialog offer = (AlertDialog) HostFlow.dialog();
        assertEquals(app.getString(R.string.backup_found), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntilTheRestart();
        assertEquals(1, rows(VTMLocalDataSource.getInstance().getDb(), "tracks", "name = 'Koblenz - Lahnstein'"));
        assertRestoredSettings();
    }

    private void assertRestoredSettings() throws Exception {
        // The settings file the app writes under its data directory; the restore must have
        // overwritten it.
        File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs/Calvania.xml");
        String settings = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains("<boolean name=\"headMode\" value=\"false\" />"));
    }

    /**
     * Runs the main looper while the restore runs on the app's pool, until its end restarts the app
     * with System.exit, which is refused here so that the test JVM stays up.
     */
    @SuppressWarnings("removal")
    private static void runUntilTheRestart() {
        // Installed before the wait, so the app's System.exit throws instead of stopping the JVM.
        refuseExit();
        try {
            // The condition is never true, so the wait ends when the app's exit throws
            // SecurityException.
            TestSupport.waitUntil(() -> false);
        } catch (SecurityException restarted) {
            // the restart, as the app ends its restore
        } finally {
            // Removing the manager in finally restores normal exits for later tests.
            System.setSecurityManager(null);
        }
    }

    /** From now on System.exit throws a SecurityException instead of ending the test JVM. */
    @SuppressWarnings("removal")
    private static void refuseExit() {
        // The empty checkPermission allows every other check, including the later
        // setSecurityManager(null) that removes it again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the app restarts");
            }
        });
    }

    @SuppressWarnings("removal")
    @Test
    public void aBackupWithoutItsSettingsOrItsDataFailsToRestoreAndOffersToRetry() {
        // Each pass backs up afresh, so the settings.bak deleted in the first pass is back for the
        // second pass, where only data.bak is missing.
        for (String missing : new String[] {"settings.bak", "data.bak"}) {
            backUp();
            assertTrue(backup(missing).delete());
            loseDataAndStart();

            ((AlertDialog) HostFlow.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A failed restore may still reach System.exit; refusing it keeps the JVM up while
            // flow.run drains the work.
            refuseExit();
            try {
                flow.run();
            } finally {
                System.setSecurityManager(null);
            }
            // The missing file name is the assertion message, so a failure shows which pass broke.
            assertTrue(missing, HostFlow.dialog() instanceof RestoreErrorDialog);
            assertEquals(app.getString(R.string.failed_to_restore_backup), ShadowToast.getTextOfLatestToast());
        }
    }
}
