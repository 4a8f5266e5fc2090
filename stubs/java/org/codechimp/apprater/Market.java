// Stand-in for codechimp AppRater's Market (not served by any registry here): the store a rating opens.
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public abstract class Market {

    public abstract Uri getMarketURI(Context context);
}
