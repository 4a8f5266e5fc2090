/*
 * Prompts for the configuration password in a masked, centred text field. It calls the listener's
 * onMenuAccess only when the typed text is non-empty and equals the password read from
 * VTMLocalDataSource. A wrong entry or a failed lookup shows a toast, and the dialog closes after
 * either button.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import de.calvania.specialpro.R;
import de.calvania.specialpro.database.VTMLocalDataSource;

public class PasswordDialog extends FocusDialog implements DialogInterface.OnClickListener {
    private final EditText passwordField;
    private final PasswordListener listener;


    public PasswordDialog(Context context, PasswordListener listener) {
        super(context);
        passwordField = new EditText(context);
        this.listener = listener;
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setGravity(Gravity.CENTER_HORIZONTAL);
        setView(passwordField);
        setTitle(R.string.configuration_sec);
        setMessage(String.format("%s %s", context.getString(R.string.entry_pass), context.getString(R.string.default_password)));
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.lbl_entry), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.lbl_cancel), this);
        setCancelable(true);
        enableKeyboardFor(passwordField);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // The stored password is read on each positive click; if reading it throws,
                    // the exception message is shown and access is not granted.
                    String password = VTMLocalDataSource.getInstance().getConfigPassword();
                    if (!passwordField.getText().toString().isEmpty() && passwordField.getText().toString().equals(password)) {
                        listener.onMenuAccess();
                    } else {
                        Toast.makeText(getContext(), R.string.verify_you_password_and_try_again, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // The dialog closes after every positive click, whether or not access was granted.
                dismiss();
                break;
        }
    }

    /**
     * Implemented by the caller; onMenuAccess is called only after a matching password is entered.
     */
    public interface PasswordListener {
        void onMenuAccess();
    }

}
