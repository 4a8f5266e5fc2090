/*
 * Asks whether a found backup should be restored and reports the answer to a
 * RestoreBackupListener. The dialog cannot be cancelled, so the user must press one of the two
 * buttons, and each button runs exactly one listener method.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.utils.Module;

public final class RestoreDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final RestoreBackupListener listener;

    public RestoreDialog(Context context, RestoreBackupListener listener) {
        super(context);

        this.listener = listener;

        // Back presses and outside taps do not close the dialog, so the listener always hears
        // either restore or discard.
        setCancelable(false);

        setTitle(R.string.backup_title);
        setMessage(context.getString(R.string.backup_found));
        setIcon(Module.getAppIcon());

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes_button), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no_button), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // Each button notifies the listener first and then closes the dialog.
                this.listener.onRestoreBackup();
                this.dismiss();

                break;
            case AlertDialog.BUTTON_NEGATIVE:
                this.listener.onBackUpDiscarded();
                this.dismiss();

                break;
        }
    }

    public interface RestoreBackupListener {
        void onRestoreBackup();

        void onBackUpDiscarded();
    }

}
