// Stand-in for codechimp AppRater's GoogleMarket (not served by any registry here): market:// details URI of the app.
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public class GoogleMarket extends Market {

    @Override
    public Uri getMarketURI(Context context) {
        return Uri.parse("market://details?id=" + context.getPackageName());
    }
}
