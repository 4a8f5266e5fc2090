/*
 * Subclasses the mapsforge MapView and passes both constructors straight through to it. It adds a
 * package-visible touchEnabled flag that defaults to false.
 */
package de.calvania.specialpro.map.mapsforge;

import android.content.Context;
import android.util.AttributeSet;

public final class MapView
        extends org.mapsforge.map.android.view.MapView
{
    boolean touchEnabled;

    public MapView(Context context)
    {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
