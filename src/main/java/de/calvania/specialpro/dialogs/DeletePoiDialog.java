package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import de.calvania.specialpro.R;

/**
 * Dialog, um den POI zu loeschen.
 */
public class DeletePoiDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private final DeletePoiListener listener;

	/**
	 * The listener decides whether the dialog closes after deletion.
	 */
	public interface DeletePoiListener {
		/**
		 * wird aufgerufen, um den POI zu loeschen.
		 * 
		 * @return true, wenn der Dialog geschlossen werden soll.
		 */
		boolean onDeletePoi();
	}

	/**
	 * Dialog um einen POI loeschen.
	 * 
	 * @param context Context-Objekt für den Dialog.
	 * @param listener Default Listener.
	 */
	public DeletePoiDialog(Context context, DeletePoiListener listener) {
		super(context);
		this.listener = listener;

		setTitle(R.string.lbl_delete_poi);
		setMessage(context.getString(R.string.lbl_confirm_poi_deletion));
		setButton(AlertDialog.BUTTON_POSITIVE,context.getString(R.string.yes), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int btn) {
		switch (btn) {
		case AlertDialog.BUTTON_POSITIVE:
			// If onDeletePoi returns false, the dialog stays open, so the user can retry or
			// cancel.
			if (listener.onDeletePoi()) {
				dismiss();
			}
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}
}
