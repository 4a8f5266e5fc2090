/*
 * Builds an e-mail send intent addressed to the support address, attaches the given file through
 * this app's FileProvider with read access granted, wraps it in a system chooser and starts it.
 * The Context overload starts the chooser and forgets it. The Activity overload puts the error
 * text in the mail body and uses startActivityForResult, so the caller gets the chooser's outcome
 * under its request code. Failures to start are logged, not thrown.
 */
package de.calvania.specialpro.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import de.calvania.specialpro.R;
import de.calvania.specialpro.utils.Logger;

import java.io.File;

/**
 * Sends the log file to support with the device's e-mail app.
 */
public final class LoadUtils {

    private static final Logger log = Logger.getLogger(LoadUtils.class);
    /** The support address of the licence dialogs (CompanySplashActivity). */
    private static final String SUPPORT_EMAIL = "info@support.example";

    private LoadUtils() {}

    public static void sendFile(Context context, File file) {
        Intent chooser = chooser(context, file, null);
        // Starting an activity from a non-activity context such as the application needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity keeps the chooser in its own task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (RuntimeException e) {
            log.error(e, "sendFile: unable to send %s", file);
        }
    }

    /**
     * As sendFile(Context, File), with the error text as the mail's text; the chooser's result
     * comes back to the activity under requestCode.
     */
    public static void sendFile(Activity activity, File file, String error, int requestCode) {
        try {
            // Here the chooser is built inside the try, so a failing getUriForFile is logged as
            // well.
            activity.startActivityForResult(chooser(activity, file, error), requestCode);
        } catch (RuntimeException e) {
            log.error(e, "sendFile: unable to send %s", file);
        }
    }

    private static Intent chooser(Context context, File file, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + ": " + file.getName());
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The authority is the package name plus ".files" and must match a declared FileProvider;
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".files", file));
        // Without this grant the receiving mail app cannot open the content URI of the attachment.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, context.getString(R.string.send_to_email));
    }
}
