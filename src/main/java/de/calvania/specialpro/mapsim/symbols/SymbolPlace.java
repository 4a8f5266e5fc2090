/*
 * Nine anchor positions on a 3x3 grid, turned into pixel offsets within a bitmap so a symbol can
 * be placed relative to its point.
 */
package de.calvania.specialpro.mapsim.symbols;

import android.graphics.Bitmap;
import android.graphics.Point;

public enum SymbolPlace
{
    CENTER( new Point( 1, 1 ) ),
    TOP( new Point( 1, 0 ) ),
    BOTTOM( new Point( 1, 2 ) ),
    START( new Point( 0, 1 ) ),
    END( new Point( 2, 1 ) ),
    TOP_START( new Point( 0, 0 ) ),
    BOTTOM_START( new Point( 0, 2 ) ),
    TOP_END( new Point( 2, 0 ) ),
    BOTTOM_END( new Point( 2, 2 ) );

    SymbolPlace( Point anchor )
    {
        this.anchor = anchor;
    }

    private final Point anchor;

    /**
     * Integer division truncates: a 101-pixel-wide bitmap gives 50 for CENTER, 101 for END and 0
     * for START.
     */
    public int getX( Bitmap bitmap )
    {
        return bitmap.getWidth() * anchor.x / 2;
    }

    public int getY( Bitmap bitmap )
    {
        return bitmap.getHeight() * anchor.y / 2;
    }


    public Point getAnchor()
    {
        return anchor;
    }
}
