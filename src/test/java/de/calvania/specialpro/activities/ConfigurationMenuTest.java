/*
 * Robolectric tests of the map screen's popup settings menu. Each test stores a company with a
 * configuration password, opens VTMMapActivity and builds a PopupMenuDialog on it, then triggers
 * menu items by id. The configuration item asks for the password in a dialog. The right password
 * starts ConfigurationActivity for a result, and the test follows that screen through the module
 * list into one module's screen. A wrong password only shows a toast. The upload-log item starts a
 * mail chooser with the log file attached. The password is typed into the EditText found by
 * walking the dialog's view tree.
 */
package de.calvania.specialpro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.dialogs.PopupMenuDialog;
import de.calvania.specialpro.fragments.TraccarModuleFragment;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

/** The map screen's settings menu: configuration behind the company password, send the log. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationMenuTest {

    private VTMMapActivity map;
    private PopupMenuDialog menu;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // The company's password, stored as registration stores it.
        Company company = new Company();
        company.setName("Harbour Charter");
        company.setConfigPass("harbour-7");
        // Stored before the map screen is built, so the password check finds this company.
        VTMLocalDataSource.getInstance().storeCompany(company);
        map = Robolectric.buildActivity(VTMMapActivity.class).setup().get();
        // The menu is built directly on the activity; getMenu exposes its items so they can be
        // triggered by id.
        menu = new PopupMenuDialog(map);
    }

    @Test
    public void thePasswordOpensTheModulesAndEachModuleItsScreen() {
        menu.getMenu().performIdentifierAction(R.id.menu_configuration, 0);
        enterPassword("harbour-7");
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ConfigurationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The configuration screen must be started under request code 100 so that its result comes
        // back to the map screen.
        assertEquals(100, started.requestCode);

        ConfigurationActivity modules = Robolectric.buildActivity(ConfigurationActivity.class, started.intent).setup().get();
        RecyclerView list = modules.findViewById(R.id.modulesRecyclerView);
        // A RecyclerView creates view holders only during layout; measuring and laying it out 4000
        // px tall binds every row, so findViewHolderForAdapterPosition(4) is not null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // One row per module, 11 in all.
        assertEquals(11, list.getAdapter().getItemCount());
        // The fifth row's edit button; the next assertion ties this row to the TRACCAR module.
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.editButton).performClick();

        Intent module = shadowOf(modules).getNextStartedActivity();
        // The module travels as its enum ordinal in the "module" extra; -1 is the default if the
        // extra is absent.
        assertEquals(Module.ModuleInstances.TRACCAR.ordinal(), module.getIntExtra("module", -1));
        ModuleActivity screen = Robolectric.buildActivity(ModuleActivity.class, module).setup().get();
        // ModuleActivity shows the chosen module's own fragment in its container.
        assertEquals(TraccarModuleFragment.class, screen.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        menu.getMenu().performIdentifierAction(R.id.menu_configuration, 0);
        enterPassword("harbour-8");
        assertEquals(map.getString(R.string.verify_you_password_and_try_again), ShadowToast.getTextOfLatestToast());
        // A wrong password starts no activity at all, not just no configuration screen.
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void sendLogHandsTheLogFileToEmail() {
        menu.getMenu().performIdentifierAction(R.id.menu_upload_log, 0);
        // Started with plain startActivity, not for a result, and recorded on the map activity's
        // shadow.
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals(Logger.getLogFile().getName(), TestSupport.attachedName(map, send));
    }

    /**
     * Relies on the password dialog being the latest dialog shown; idle runs the work posted by
     * its positive button.
     */
    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
