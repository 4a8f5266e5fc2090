/*
 * Runs the launcher from CompanySplashActivity through HostFlow and checks where each start comes
 * to rest. With the installer set to the store and a Google account present, a first start
 * registers the company and ends in the licence refusal, with continue disabled and
 * "license-validity" stored false. Refused permissions stop with the no-permissions toast and no
 * company stored. Without the installer set, the start stops at the store check with its toast, no
 * dialog and no licence entry written.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.host.HostFlow;

/** The launcher from a first start to where it rests (permissions, store check, licence). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new application per test, as TestSupport.newRun returns it.
     */
    private Application app;
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() {
        app = TestSupport.newRun();
        // Every start has a Google account available on the device.
        shadowOf(AccountManager.get(app)).addAccount(new Account("skipper@mail.example", "com.google"));
    }

    @Test
    public void firstStartRegistersTheCompanyAndEndsInTheLicenceRefusal() {
        // Set only here: the other tests leave the installer unset, so the store check stops them.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        HostFlow flow = new HostFlow(null);
        flow.start(CompanySplashActivity.class, launcher);

        assertEquals("Rhine Charter Services", VTMLocalDataSource.getInstance().loadCompany().getName());
        CompanySplashActivity splash = (CompanySplashActivity) flow.current();
        assertFalse(splash.isFinishing());
        // the stand-in's "error-6": the demo period is over
        assertTrue(flow.shown(), flow.shown().contains(app.getString(R.string.trial_expired)));
        assertFalse(splash.findViewById(R.id.btn_continue).isEnabled());
        // The default true in getBoolean means the assertion passes only if false was actually
        // stored.
        assertFalse(app.getSharedPreferences("Calvania", 0).getBoolean("license-validity", true));
    }

    @Test
    public void refusedPermissionsStopTheStartWithAToast() {
        // HostFlow is told to refuse the permission requests, ending the start before the company
        // is registered.
        HostFlow flow = new HostFlow(null).grantPermissions(false);
        flow.start(CompanySplashActivity.class, launcher);

        assertEquals(app.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        assertEquals(CompanySplashActivity.class, flow.current().getClass());
        assertNull(VTMLocalDataSource.getInstance().loadCompany());
    }

    @Test
    public void anInstallNotFromTheStoreStopsBeforeTheLicence() {
        HostFlow flow = new HostFlow(null);
        flow.start(CompanySplashActivity.class, launcher);

        assertEquals(app.getString(R.string.no_play_store), ShadowToast.getTextOfLatestToast());
        assertEquals(CompanySplashActivity.class, flow.current().getClass());
        assertNull(HostFlow.dialog());
        // Checked with contains: no licence result was stored at all, not even false.
        assertFalse(app.getSharedPreferences("Calvania", 0).contains("license-validity"));
    }
}
