/*
 * Map marker for a Sign, placed at the sign's latitude and longitude and created with no bitmap,
 * so update must be called with a zoom level before it shows an image. update hides the marker at
 * zoom 13 and below. Above that it picks a scale factor for the zoom, renders the sign's SVG from
 * SVGManager, rotates it when SVGManager gives a nonzero angle, converts it to a mapsforge bitmap,
 * scales it and sets it on the marker.
 */
package de.calvania.specialpro.layer;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import de.calvania.specialpro.models.Sign;
import de.calvania.specialpro.utils.SVGManager;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

public class SignMarker extends Marker {
    Sign mSign;
    public SignMarker(Sign sign) {
        super(new LatLong(sign.latitude, sign.longitude), null, 0, 0);
        mSign = sign;
    }

    public void update(byte zoomLevel) {
        if(zoomLevel<=13){
            setVisible(false);
            return;
        }

        setVisible(true);
        // Zoom levels above 22 match no case and keep this factor.
        double factor = 0.1;
        switch (zoomLevel) {
            case 14:
                factor = 0.15;
                break;
            case 15:
                factor = 0.2;
                break;
            case 16:
                factor = 0.3;
                break;
            case 17:
                factor = 0.35;
                break;
            case 18:
                factor = 0.5;
                break;
            case 19:
                factor = 0.7;
                break;
            case 20:
                factor = 0.8;
                break;
            case 21:
                factor = 0.8;
                break;
            case 22:
                factor = 1;
                break;
        }

        SVG svg = SVGManager.getInstance().getSVG(mSign);
        // Without an SVG the marker stays visible and keeps whatever bitmap it already had.
        if(svg == null){
            return;
        }
        int angle = SVGManager.getInstance().getSymbolAngle(mSign);
            Picture pict = svg.renderToPicture();
            PictureDrawable draw = new PictureDrawable(pict);

        Bitmap bitmap = angle == 0 ? AndroidGraphicFactory.convertToBitmap(draw): AndroidGraphicFactory.convertToBitmap(getRotateDrawable(draw,angle));
            if(bitmap==null)
                return;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Sizes are truncated to int: a 200 by 100 bitmap at zoom 16 (factor 0.3) becomes 60
            // by 30.
            bitmap.scaleTo((int)(width*factor),(int)(height*factor));
        bitmap.incrementRefCount();
        setBitmap(bitmap);
    }


    /**
     * Wraps the drawable so that each draw rotates the canvas by angle degrees about the centre of
     * the drawable's bounds. The canvas is restored afterwards, so later drawing on it is not
     * rotated.
     */
    private Drawable getRotateDrawable(final Drawable draw, final float angle) {

        final Drawable[] arD = { draw };
        return new LayerDrawable(arD) {
            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, draw.getBounds().width()/2, draw.getBounds().height()/2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }
}
