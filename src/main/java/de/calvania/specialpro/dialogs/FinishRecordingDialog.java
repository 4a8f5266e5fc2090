/*
 * Asks for confirmation before ending a track recording. Yes passes the MapInterface to
 * RouteModule.finishRecording; No shows a SimpleAlertDialog with a follow-up notice. Both buttons
 * then close this dialog, and it acts as its own click listener, so all handling runs through
 * onClick.
 */
package de.calvania.specialpro.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;
import de.calvania.specialpro.handlers.MapInterface;
import de.calvania.specialpro.modules.RouteModule;

public class FinishRecordingDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final MapInterface mapInterface;

	public FinishRecordingDialog(Activity _act, MapInterface _mapInterface) {
		super(_act);
		mapInterface = _mapInterface;

		setTitle(R.string.stop_recoding_track);
		setMessage(_act.getString(R.string.stop_recording_track_warning));
		setButton(AlertDialog.BUTTON_POSITIVE, _act.getString(R.string.yes), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, _act.getString(R.string.no), this);
		setCancelable(true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				RouteModule.finishRecording(this.mapInterface);
				dialog.dismiss();
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				// Declining makes no RouteModule call. The notice is built on the map interface's
				// context rather than on this dialog, which is dismissed right after it is shown.
				new SimpleAlertDialog(
						this.mapInterface.getContext(),
						R.string.track_will_forward_,
						R.string.track_record_will_forward_write_track
				).show();
				dialog.dismiss();
				break;
		}
	}

}
