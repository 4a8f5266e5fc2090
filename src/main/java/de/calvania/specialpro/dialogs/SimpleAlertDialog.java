/*
 * Shows a title and a message with a single OK button that only closes the dialog. The constructor
 * that takes resource ids resolves both strings and delegates to the constructor that takes String
 * values.
 */
package de.calvania.specialpro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

public class SimpleAlertDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public SimpleAlertDialog(Context context, int titleResource, int messageResource) {
        this(context, context.getString(titleResource), context.getString(messageResource));
    }

    public SimpleAlertDialog(Context context, String title, String message) {
        super(context);

        this.setTitle(title);
        this.setMessage(message);
        this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is set, so no other value of which is expected here.
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                this.dismiss();
                break;
        }
    }
}
