/*
 * Tests the licence checks against StubServer. Each test starts from a registered app installed
 * from the Play store, so the splash goes on to the licence. Accounts are added to the
 * AccountManager's shadow, and with none the splash asks for one through a chooser. HostFlow
 * starts the activities, and flow.run() follows every step that starts work before results are
 * checked. The latest dialog and the text shown are matched against the app's string resources.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.dialogs.LicenseDialog;
import de.calvania.specialpro.dialogs.LicenseExpiredDialog;
import de.calvania.specialpro.host.HostFlow;
import de.calvania.specialpro.host.StubServer;
import de.calvania.specialpro.utils.MCrypt;
import de.calvania.specialpro.utils.license.License;

/**
 * The licence as the splash and LauncherActivity generate and check it against the licence
 * server's stand-in, which refuses (stubs/data/licensing.example/accounts.json).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /** An account whose two licences are linked to two other devices. */
    private static final String USED_UP = "crew@harbour-mail.example";
    private Application app;
    /**
     * JUnit creates a new instance for each test, so each test gets its own HostFlow.
     */
    private final HostFlow flow = new HostFlow(null);

    @Before
    public void setUp() {
        app = TestSupport.newRun();
        // Without the registered state the splash would go to registration instead of checking the
        // licence.
        TestSupport.registeredFromTheStore(app);
    }

    @After
    public void tearDown() {
        // Restarting the server undoes a test that stopped it; the next newRun starts it again
        // either way.
        StubServer.start();
    }

    private void account(String email) {
        // The account type com.google makes these accounts visible as Google accounts.
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
    }

    private Activity splash() {
        return flow.start(CompanySplashActivity.class, new Intent(app, CompanySplashActivity.class));
    }

    private String shown() {
        return flow.shown();
    }

    @Test
    public void withoutAnAccountTheChosenOneIsTakenEncryptedAndRefusedAsAnExpiredDemo() throws Exception {
        Activity splash = splash();
        ShadowActivity.IntentForResult chooser = shadowOf(splash).getNextStartedActivityForResult();
        // Without any account the splash starts an account chooser for a result with this request
        // code.
        assertEquals(8754, chooser.requestCode);

        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "skipper@mail.example");
        // Handing back the chosen name as the chooser's result makes the splash continue with that
        // account.
        shadowOf(splash).receiveResult(chooser.intent, Activity.RESULT_OK, chosen);
        flow.run();

        String email = License.getInstance(app).getEmail();
        // The licence stores the email encrypted; decrypting it with MCrypt must give back the
        // chosen name as UTF-8 bytes.
        assertNotEquals("skipper@mail.example", email);
        assertEquals("skipper@mail.example", new String(new MCrypt().decrypt(email), "UTF-8"));
        assertTrue(shown(), shown().contains(app.getString(R.string.trial_expired)));
    }

    @Test
    public void aUsedUpLicenceListsTheLinkedDevices() {
        account(USED_UP);
        splash();

        assertTrue(shown(), shown().contains(app.getString(R.string.license_exhausted)));
        assertTrue(shown(), shown().contains("Galaxy Tab A (cabin)") && shown().contains("Pixel 6 (helm)"));
        // A used-up account leaves no licence available.
        assertFalse(License.getInstance(app).licenseAvailable());
    }

    @Test
    public void launcherOffersToUnlinkADeviceAndTheServerRefuses() {
        account(USED_UP);
        Activity launcher = flow.start(LauncherActivity.class, new Intent(app, LauncherActivity.class));
        AlertDialog quota = (AlertDialog) HostFlow.dialog();
        assertTrue(shown(), shown().contains(app.getString(R.string.license_exhausted)));

        ListView devices = quota.getListView();
        // The quota dialog lists the linked devices; the first one is selected by clicking
        // position 0 before it is confirmed.
        assertEquals("Galaxy Tab A (cabin)", devices.getItemAtPosition(0));
        devices.performItemClick(null, 0, 0);
        quota.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flow.run();

        // "error-7": no unlinks left
        assertTrue(shown(), shown().contains(app.getString(R.string.max_unlinks_reached)));
        ((AlertDialog) HostFlow.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flow.run();
        // Confirming the refusal finishes the launcher.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theLicenceInformationAsksForALongTermLicenceAndTheServerRefusesIt() {
        account("skipper@mail.example");
        Activity splash = splash();
        // as the map's settings menu opens it
        LicenseDialog info = new LicenseDialog(splash);
        info.show();
        // The neutral button asks for a long-term licence and opens the dialog that chooses the
        // number of days.
        info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        flow.run();

        AlertDialog days = (AlertDialog) HostFlow.dialog();
        // Item 3 of the days list is chosen; the stored value checked below is 30.
        days.getListView().performItemClick(null, 3, 3);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flow.run();
        License lic = License.getInstance(app);
        // The days are stored encrypted, and the licence's own decrypt turns them back into the
        // chosen value.
        assertEquals("30", lic.decrypt(lic.getDays()));
        // "error-4": a demo licence lends no device
        assertTrue(shown(), shown().contains(app.getString(R.string.ltl_enabled_failed)));
    }

    @Test
    public void noAnswerFromTheLicenceServerShowsTheLicenceAsExpired() {
        account("skipper@mail.example");
        // The server is stopped before the splash starts, so the licence check gets no answer.
        StubServer.stop();
        splash();

        // With no answer the splash shows LicenseExpiredDialog, asking for the licence to be
        // validated.
        assertTrue(HostFlow.dialog() instanceof LicenseExpiredDialog);
        assertTrue(shown(), shown().contains(app.getString(R.string.license_needs_validation)));
    }
}
