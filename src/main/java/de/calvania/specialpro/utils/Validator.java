/*
 * Null-safe checks of a whole character sequence against Android's built-in email and web URL
 * patterns; matches() requires the entire input to fit, so surrounding text fails.
 */
package de.calvania.specialpro.utils;

import android.util.Patterns;

@SuppressWarnings("ALL")
public final class Validator {
    private Validator() {}

    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidUrl(CharSequence target) {
        return target != null && Patterns.WEB_URL.matcher(target).matches();
    }
}
