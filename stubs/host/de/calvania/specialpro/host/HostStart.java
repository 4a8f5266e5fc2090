/*
 * The start command (README "Start"): the launcher CompanySplashActivity under Robolectric as the
 * host (the app's manifest and Application), with the server stand-in in place, printing what each
 * screen shows until the flow rests. The host's facts: the app was installed from the Play store,
 * the device has a Google account and mounted external storage, the user allows the permissions.
 *   mvn -B -q test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false
 * Its name matches none of surefire's default patterns, so `mvn test` does not run it.
 */
package de.calvania.specialpro.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.CompanySplashActivity;
import de.calvania.specialpro.application.Application;

@RunWith(RobolectricTestRunner.class)
public class HostStart {

    /** The device's account, which the licence takes its e-mail from. */
    private static final String ACCOUNT = "skipper@mail.example";

    @Test
    public void start() {
        StubServer.start();
        Application app = (Application) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));

        System.out.println("Start: " + app.getPackageName() + ", server stand-in on 127.0.0.1:80/443");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, CompanySplashActivity.class);
        HostFlow flow = new HostFlow(System.out);
        flow.start(CompanySplashActivity.class, launcher);
        System.out.println("Rests at:");
        System.out.print(flow.shown());
        assertTrue("not at the licence refusal", flow.shown().contains(app.getString(R.string.licensing)));
    }
}
