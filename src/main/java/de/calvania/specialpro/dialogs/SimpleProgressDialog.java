/*
 * Builds an indeterminate, non-cancelable ProgressDialog from a title and a message, so the caller
 * must dismiss it when its work ends.
 */
package de.calvania.specialpro.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Util-Class for very simple ProgressDialogs
 */
public class SimpleProgressDialog extends ProgressDialog {

    public SimpleProgressDialog(final Context context, int titleResource, int messageResource) {
        this(context, context.getString(titleResource), context.getString(messageResource));
    }

    public SimpleProgressDialog(final Context context, String title, String message) {
        super(context);

        this.setTitle(title);
        this.setMessage(message);
        this.setIndeterminate(true);
        this.setCancelable(false);
    }
}
