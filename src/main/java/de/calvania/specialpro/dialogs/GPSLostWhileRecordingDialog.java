/*
 * Warns that GPS was lost during a recording and offers to save the recording or keep waiting for
 * GPS. A static field holds the most recently constructed dialog. This lets hideDialogIfShowing
 * close it from elsewhere, with a toast, once GPS is back. dismiss clears that field.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

public class GPSLostWhileRecordingDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface GPSLostListener {
		void onStopRecording();
	}

	/**
	 * Set by each constructor call and cleared by dismiss or by hideDialogIfShowing.
	 */
	private static GPSLostWhileRecordingDialog instance;

	private final GPSLostListener listener;

	public GPSLostWhileRecordingDialog(Context context, GPSLostListener listener) {
		super(context);
		this.listener = listener;
		instance = this;

		setTitle(R.string.app_name);
		setMessage(context.getString(R.string.text_gps_lost_while_recording));
		setIcon(android.R.drawable.ic_dialog_alert);

		setButton(BUTTON_POSITIVE, context.getString(R.string.save_recording), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.wait_for_gps), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case BUTTON_POSITIVE:
				listener.onStopRecording();
				dismiss();
				break;
			case BUTTON_NEGATIVE:
				dismiss();
				break;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		instance = null;
	}

	public static void hideDialogIfShowing() {
		if (instance != null) {
			if (instance.isShowing()) {
				Toast.makeText(instance.getContext(), R.string.gps_recovered, Toast.LENGTH_SHORT).show();
				instance.dismiss();
			} else {
				instance = null;
			}
		}
	}

}
