package de.calvania.specialpro.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;

import java.io.File;

public final class FileHandler {

    private static final Logger log = Logger.getLogger(FileHandler.class);

    private FileHandler() {}

    /**
     * Hands the file to the device's e-mail app, addressed to "to"; "from" (the user's own
     * address, may be empty) gets a copy. Safe to call off the main thread. False when the file
     * is missing, no e-mail app is installed or starting it fails.
     */
    public static boolean sendEmail(String path, String to, String from) {
        File file = new File(path);
        if (!file.isFile()) {
            log.warn("sendEmail: no file %s", path);
            return false;
        }
        Context context = Application.getInstance();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        if (!TextUtils.isEmpty(from)) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{from});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + ": " + file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".files", file));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            log.warn("sendEmail: no e-mail app");
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // ActivityNotFoundException
            log.error(e, "sendEmail: unable to start the e-mail app");
            return false;
        }
    }
}
