/*
 * Asks the user a yes-or-no question about checking for updates. Yes hands control to the caller's
 * CheckForUpdatesListener and then closes the dialog, while no simply closes it.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.utils.license.License;

public class CheckForUpdatesDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final CheckForUpdatesListener listener;

    /**
     * Interface zur Abfrage des Internet-Checks.
     */
    public interface CheckForUpdatesListener {

        /**
         * Called when the user confirms; the dialog dismisses itself right afterwards, so
         * implementations need not do it.
         */
        void onCheckForUpdates();
    }

    /**
     * Dialog zur Abfrage, ob nach Updates gesucht werden soll.
     *
     * @param context Context-Objekt für den Dialog.
     * @param listener Listener der weiter verarbeitet.
     */
    public CheckForUpdatesDialog(Context context, CheckForUpdatesListener listener) {
        super(context);

        this.listener = listener;

        // The license data is loaded as soon as the dialog is built, before the user answers
        // either way.
        License.getInstance(context).load();

        setTitle(R.string.app_name);
        setMessage(context.getString(R.string.restart_to_check_updates));
        setIcon(android.R.drawable.ic_dialog_alert);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.yes), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), this);

    }

    @Override
    public void onClick(DialogInterface dialog, int btn) {
        switch (btn) {
            case DialogInterface.BUTTON_POSITIVE:
                // The listener runs before dismiss(), so it is called while the dialog is still
                // showing.
                listener.onCheckForUpdates();
                dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

}
