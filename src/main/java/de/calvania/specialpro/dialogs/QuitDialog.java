/*
 * Asks the user to confirm quitting. Yes calls the QuitListener's onQuit and then closes the
 * dialog, and no only closes it.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

public class QuitDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final QuitListener listener;

    public QuitDialog(Context context, QuitListener listener) {
        super(context);

        this.listener = listener;

        setTitle(R.string.app_name);
        setMessage(context.getString(R.string.text_confirm_quit));
        setIcon(android.R.drawable.ic_dialog_alert);

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.yes), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.no), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // The listener runs before dismiss, so a listener that exits the process can end
                // the app before the dialog closes.
                listener.onQuit();

                dismiss();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    public interface QuitListener {
        void onQuit();
    }

}
