/*
 * Map marker for the own boat, whose bitmap is regenerated for each new bearing. setBearing wraps
 * the boat drawable in a LayerDrawable that rotates the canvas while drawing, then converts the
 * result into the marker bitmap.
 */
package de.calvania.specialpro.layer;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import de.calvania.specialpro.R;
import de.calvania.specialpro.application.Application;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class Boat extends Marker {

    public Boat(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    public void setBearing(float rotation) {

        Drawable boat = Application.getInstance().getResources().getDrawable(R.mipmap.ic_boat_marker);

        setBitmap(AndroidGraphicFactory.convertToBitmap(getRotateDrawable(boat, rotation)));
    }

    private Drawable getRotateDrawable(final Drawable d, final float angle) {

        Drawable[] ary = {d};

        return new LayerDrawable(ary) {

            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                // Rotates by angle degrees around the center of the drawable's bounds; save and
                // restore keep the rotation from affecting later drawing on this canvas.
                canvas.rotate(angle, d.getBounds().width() / 2, d.getBounds().height() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }
}
