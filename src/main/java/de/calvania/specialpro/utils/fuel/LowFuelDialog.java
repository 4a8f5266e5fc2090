/*
 * An alert dialog that tells the user fuel is low or critical, depending on the alert's mask, with
 * a single cancel button that closes it.
 */
package de.calvania.specialpro.utils.fuel;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

public class LowFuelDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Any mask other than 2, including 1, gets the low-fuel message.
     */
    protected LowFuelDialog(Context context, int mask) {
        super(context);

        setCancelable(true);
        setTitle(R.string.title_alert);

        // mask 2 is the critical fuel alert
        if (mask != 2)
            setMessage(context.getString(R.string.low_fuel_message));
        else
            setMessage(context.getString(R.string.critical_fuel_message));

        // The only button is negative; since the dialog is cancelable, back also closes it.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.lbl_cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }
}
