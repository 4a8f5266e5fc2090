/*
 * Non-cancelable notice that the license needs validation; its only button dismisses it and then
 * ends the process with System.exit(0).
 */
package de.calvania.specialpro.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

public class LicenseExpiredDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final Activity activity;

	public LicenseExpiredDialog(Activity activity) {
		super(activity);
		this.activity = activity;

		setTitle(activity.getString(R.string.licensing));
		setMessage(activity.getString(R.string.license_needs_validation));
		setButton(
				AlertDialog.BUTTON_POSITIVE,
				activity.getString(android.R.string.ok),
				this
		);
		// Because the dialog can't be cancelled, back presses and outside taps can't close it, so
		// OK and the exit that follows are the only way out.
		setCancelable(false);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == AlertDialog.BUTTON_POSITIVE) {
			dismiss();
			System.exit(0);
		}
	}

}
