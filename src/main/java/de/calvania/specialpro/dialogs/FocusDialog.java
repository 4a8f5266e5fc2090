/*
 * Base dialog that brings up the soft keyboard once a registered view gains focus. Subclasses call
 * enableKeyboardFor on each input view, and one shared listener then sets the window's soft-input
 * mode to always visible with resize.
 */
package de.calvania.specialpro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

public abstract class FocusDialog extends AlertDialog {

	protected FocusDialog(Context context) {
		super(context);
	}

	protected FocusDialog(Context context, int theme) {
		super(context, theme);
	}

	protected FocusDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private View.OnFocusChangeListener keyboardShow = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only gaining focus changes the mode; losing focus leaves the mode as it was.
			if (hasFocus)
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	};

	protected void enableKeyboardFor(View view) {
		view.setOnFocusChangeListener(keyboardShow);
	}

}
