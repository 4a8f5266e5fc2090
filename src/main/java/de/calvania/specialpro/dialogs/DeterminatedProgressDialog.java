package de.calvania.specialpro.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Dialog-Klasse um einen Dialog mit einer Progressbar darzustellen.
 */
public class DeterminatedProgressDialog extends ProgressDialog {

    /**
     * Resolves both string resources and delegates.
     */
    public DeterminatedProgressDialog(Context context, int titleResourceId, int messageResourceId) {
        this(context, context.getString(titleResourceId), context.getString(messageResourceId));
    }
	/**
	 * normaler Dialog, mit Progressbar anstelle Button.
	 * 
	 * @param context Context-Objekt für den Dialog.
     * @param title Titel des Dialogs.
     * @param message Messagetext.
     */
	public DeterminatedProgressDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
		// Horizontal bar with real progress values. It is not cancelable, so the owner must
		// dismiss it when finished.
		setIndeterminate(false);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setCancelable(false);
	}

}
