/*
 * Builds the settings popup menu, anchored to the activity's settings image, and sends each entry
 * to its dialog or action. The confirmation dialogs it opens report back through the listener
 * methods here, which exit the process, open the configuration screen or finish the activity.
 */
package de.calvania.specialpro.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.ConfigurationActivity;
import de.calvania.specialpro.files.LoadUtils;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.Module;

public class PopupMenuDialog extends PopupMenu implements PopupMenu.OnMenuItemClickListener,
        CheckForUpdatesDialog.CheckForUpdatesListener,
        PasswordDialog.PasswordListener,
        QuitDialog.QuitListener {

    private final Activity context;

    public PopupMenuDialog(Activity context) {
        // The activity must contain a view with the settings image id, because that view becomes
        // the popup's anchor.
        super(context, context.findViewById(R.id.imageSettings));

        this.context = context;

        getMenuInflater().inflate(R.menu.pro_settings_menu, getMenu());

        // INFO: hides the license item if licensing is disabled
        if (!Module.isLicenseEnabled()) {
            MenuItem item = getMenu().findItem(R.id.menu_license);
            if (item != null) {
                item.setVisible(false);
            }
        }

        setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result;

        // Every known entry returns true to mark the click as handled, and unknown ids return
        // false.
        switch (item.getItemId()) {
            case R.id.menu_license:
                new LicenseDialog(context).show();

                result = true;
                break;
            case R.id.menu_upload_log:
                // Sends the current log file through the app's file-sending helper.
                LoadUtils.sendFile(context, Logger.getLogFile());

                result = true;
                break;
            case R.id.menu_check_for_updates:
                new CheckForUpdatesDialog(context, this).show();

                result = true;
                break;
            case R.id.menu_configuration:
                new PasswordDialog(context, this).show();

                result = true;
                break;
            case R.id.menu_exit:
                new QuitDialog(context, this).show();

                result = true;
                break;
            default:
                result = false;
        }

        return result;
    }

    @Override
    public void onCheckForUpdates() {
        // Called back by CheckForUpdatesDialog, and ends the whole process.
        System.exit(0);
    }

    @Override
    public void onMenuAccess() {
        // Called back by PasswordDialog. Request code 100 is the value the activity's result
        // handler receives when the configuration screen closes.
        Intent intent = new Intent(this.context, ConfigurationActivity.class);
        context.startActivityForResult(intent, 100);
    }

    @Override
    public void onQuit() {
        // Finishing and exiting sit in separate try blocks, so the process exit still runs if
        // finishing the activity throws.
        try {
            context.finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
