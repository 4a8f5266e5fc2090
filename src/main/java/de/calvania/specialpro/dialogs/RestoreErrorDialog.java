/*
 * Tells the user that restoring a backup failed and asks whether to try again, reporting the
 * choice to a RestoreErrorListener. The dialog cannot be cancelled, so closing it always goes
 * through one of the two buttons and their listener methods.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

public final class RestoreErrorDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private final RestoreErrorListener listener;

    public RestoreErrorDialog(Context context, RestoreErrorListener listener) {
        super(context);

        this.listener = listener;

        // Not cancellable, so the caller is always told retry or ignore.
        setCancelable(false);

        setTitle(R.string.failed_to_restore_backup);
        setMessage(context.getString(R.string.retry_to_restore_backup));

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes_button), this);
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no_button), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                // Retry and ignore each call the listener before dismissing.
                this.listener.onRetryRestoration();
                this.dismiss();

                break;
            case AlertDialog.BUTTON_NEGATIVE:
                this.listener.onIgnoreRestoration();
                this.dismiss();

                break;
        }
    }

    public interface RestoreErrorListener {
        void onRetryRestoration();

        void onIgnoreRestoration();
    }

}
