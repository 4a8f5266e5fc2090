/*
 * Renders Android drawables and text into ARGB bitmaps for map markers, sizing each one with the
 * screen-derived factor scaledUserFactor. Text is measured with an anti-aliased, center-aligned
 * Paint and drawn into a bitmap that fits its bounds, and icon and text bitmaps are merged by
 * centering the smaller one over the larger. The createSymbol family wraps these bitmaps in
 * AndroidBitmap and builds MarkerSymbol objects, using the CENTER hotspot unless one is passed in.
 * The unwrap helpers convert oscim or mapsforge bitmaps back to native ones.
 */
package de.calvania.specialpro.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.marker.MarkerSymbol.HotspotPlace;

public final class GraphicTools {
    private GraphicTools() {}

    /**
     * Grows with the square root of dpi, so a 400 dpi screen gives sqrt(400)/20 = 1.0 and a 160
     * dpi screen gives about 12.65/20 = 0.63.
     */
    public static final float DENSITY = (float) (Math.sqrt(CanvasAdapter.dpi) / 20.0);
    /**
     * Multiplier applied to every pixel size in this class, starting at DENSITY.
     */
    private static float scaledUserFactor = DENSITY;

    /**
     * Draws the drawable at its intrinsic size, then rescales by scaledUserFactor * scale. For
     * example, a 48x48 drawable with factor 1.0 and scale 0.5 becomes 24x24, with each side
     * truncated by the int cast. The 1-pixel floor covers drawables that report no intrinsic size
     * (-1).
     */
    public static Bitmap nativeBitmap(Context context, int resource, double scale) {
        double userFactor = (double) scaledUserFactor * scale;

        Drawable drawable = ContextCompat.getDrawable(context, resource);

        // default width & height in pixel
        int defaultWidth  = Math.max(1, drawable.getIntrinsicWidth());
        int defaultHeight = Math.max(1, drawable.getIntrinsicHeight());

        // create the bitmap
        final Bitmap bitmap = Bitmap.createBitmap(defaultWidth, defaultHeight, Bitmap.Config.ARGB_8888);

        // paint it on a canvas
        Canvas canvas = new Canvas(bitmap);
        // A Drawable only paints inside its bounds, so they must be set before draw().
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        // resize bitmap
        double resizeFactorNB = userFactor * (double) bitmap.getWidth();
        double resizeFactorSB = userFactor * (double) bitmap.getHeight();
        // Passing true turns on bilinear filtering, which smooths the result when enlarging or
        // shrinking.
        Bitmap result = Bitmap.createScaledBitmap(bitmap, (int) resizeFactorNB, (int) resizeFactorSB, true);

        return result;
    }

    /**
     * Sizes the icon so its longer side matches the measured width or height of the sample text
     * "88.88 m", plus a margin. The resource is rendered twice: first at scale 1 to learn its
     * size, then at the computed scale. Because both renders include scaledUserFactor, the factor
     * cancels out. For example, text bounds 100x30 with factor 1 give img = 105, and a 48x48
     * original gives scale 105/48, so the result is about 105x105.
     */
    public static Bitmap nativeBridge(Context context, int resource, float fText) {
        double userFactor = (double) scaledUserFactor;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize((float) (fText * userFactor));
        p.setTextAlign(Paint.Align.CENTER);
        final Rect bounds = new Rect();
        p.getTextBounds("88.88 m", 0, 7, bounds);

        // Margin of userFactor + 4 pixels around the larger text dimension.
        double img = Math.max(bounds.width(), bounds.height()) + userFactor + 4;

        Bitmap originalBitmap = nativeBitmap(context, resource, 1);
        float scale = (float) img/Math.max(originalBitmap.getWidth(), originalBitmap.getHeight());
        // create the bitmap
        final Bitmap bitmap = nativeBitmap(context, resource, scale);
        return bitmap;
    }

    /**
     * Returns null for null or empty text, and callers read that as "no text". The bitmap is
     * exactly the size of the text's tight bounds.
     */
    private static Bitmap nativeBitmap(String text, int color, float fontSize) {
        if (text == null || text.isEmpty()) return null;

        final Rect bounds = new Rect();
        float fText = fontSize * scaledUserFactor;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(fText);
        p.setTextAlign(Paint.Align.CENTER);
        p.getTextBounds(text, 0, text.length(), bounds);
        final Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // bounds.top is negative (above the baseline) and bounds.bottom is the descent below it.
        // Placing the baseline at height - bottom makes the glyphs fill the bitmap. For example,
        // top -20 and bottom 5 give height 25 and a baseline at y = 20.
        canvas.drawText(text, bitmap.getWidth() * .5f, bitmap.getHeight() - bounds.bottom, p);

        return bitmap;
    }

    /**
     * Overlays the text bitmap on the icon on a canvas as large as the bigger of the two in each
     * dimension, centering whichever is smaller. For example, a 40x40 icon and a 60x20 text give a
     * 60x40 canvas, with the icon at (10, 0) and the text at (0, 10).
     */
    public static Bitmap nativeBitmap(Bitmap icon, String text, int color, float fontSize) {
        Bitmap textBitmap = nativeBitmap(text, color, fontSize);
        final int iconW = icon.getWidth();
        final int iconH = icon.getHeight();
        final int textW = textBitmap != null ? textBitmap.getWidth() : 0;
        final int textH = textBitmap != null ? textBitmap.getHeight() : 0;

        // Offsets use the absolute difference, so the same value serves whichever layer is smaller
        // on that axis. The larger layer is drawn at 0 on that axis.
        final int iconOffsetX = Math.abs(iconW - textW)/2;
        final int iconOffsetY = Math.abs(iconH - textH)/2;

        int width  = Math.max(iconW, textW);
        int height = Math.max(iconH, textH);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(icon, iconW > textW ? 0 : iconOffsetX, iconH > textH ? 0 : iconOffsetY, null);
        if (textBitmap != null)
            canvas.drawBitmap(textBitmap,
                    iconW >= textW ? iconOffsetX : 0,
                    iconH >= textH ? iconOffsetY : 0, null);

        return bitmap;
    }

    /**
     * Same compositing as the Bitmap overload, but the icon is first rendered from a resource at
     * the given scale.
     */
    public static Bitmap nativeBitmap(Context context, int resource, double scale, String text, int color, float fontSize) {
        final Bitmap iconBitmap = nativeBitmap(context, resource, scale);

        Bitmap textBitmap = nativeBitmap(text, color, fontSize);
        final int iconW = iconBitmap.getWidth();
        final int iconH = iconBitmap.getHeight();
        final int textW = textBitmap != null ? textBitmap.getWidth() : 0;
        final int textH = textBitmap != null ? textBitmap.getHeight() : 0;

        final int iconOffsetX = Math.abs(iconW - textW)/2;
        final int iconOffsetY = Math.abs(iconH - textH)/2;

        int width  = Math.max(iconW, textW);
        int height = Math.max(iconH, textH);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(iconBitmap, iconW > textW ? 0 : iconOffsetX, iconH > textH ? 0 : iconOffsetY, null);
        if (textBitmap != null)
            canvas.drawBitmap(textBitmap,
                    iconW >= textW ? iconOffsetX : 0,
                    iconH >= textH ? iconOffsetY : 0, null);

        return bitmap;
    }

    /**
     * Draws only the text, at the bottom of the bitmap. The icon's width and height (plus 8 px)
     * only reserve empty space above the text; without an icon, 48 * scaledUserFactor is reserved.
     * For example, a 32x32 icon and 50x14 text bounds give a 50x54 bitmap with the baseline at y =
     * 53.
     */
    public static Bitmap nativeBitmapLabel(Bitmap icon, String text, int color, float fontSize) {
        final Rect bounds = new Rect();
        float fText = fontSize * scaledUserFactor;
        final int iconW, iconH;
        if (icon == null) {
            iconW = 0;
            iconH = (int) (48 * scaledUserFactor);
        } else {
            iconW = icon.getWidth();
            iconH = icon.getHeight() + 8;
        }
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(fText);
        p.setTextAlign(Paint.Align.CENTER);
        p.getTextBounds(text, 0, text.length(), bounds);
        final int width = Math.max(bounds.width(), iconW);
        final int height = bounds.height() + iconH;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, bitmap.getWidth() * .5f, bitmap.getHeight() - 1, p);

        return bitmap;
    }

    /**
     * Like the private text renderer, but it never returns null and always produces at least a 1x1
     * bitmap.
     */
    public static Bitmap nativeCenteredLabel(String text, int color, float fontSize) {
        final Rect bounds = new Rect();
        float fText = fontSize * scaledUserFactor;

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(fText);
        p.setTextAlign(Paint.Align.CENTER);
        p.getTextBounds(text, 0, text.length(), bounds);
        // At least one pixel each way, as text without visible characters has empty bounds.
        final int width = Math.max(bounds.width(), 1);
        final int height = Math.max(bounds.height(), 1);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, bitmap.getWidth() * .5f, bitmap.getHeight() - bounds.bottom, p);

        return bitmap;
    }

    /**
     * Uses the CENTER hotspot, and the chain below sets billboard to true.
     */
    public static MarkerSymbol createSymbol(Context context, int resource, double scale) {
        return createSymbol(context, resource, scale, HotspotPlace.CENTER);
    }

    public static MarkerSymbol createSymbol(Context context, int resource, double scale, boolean isBillboard) {
        return createSymbol(context, resource, scale, HotspotPlace.CENTER, isBillboard);
    }

    public static MarkerSymbol createSymbol(Context context, int resource, double scale, HotspotPlace hotspotPlace) {
        return createSymbol(context, resource, scale, hotspotPlace, true);
    }

    /**
     * Every resource-based symbol is built here, using the bitmap from nativeBitmap with the
     * resource's scale applied.
     */
    public static MarkerSymbol createSymbol(Context context, int resource, double scale, HotspotPlace hotspotPlace, boolean isBillboard) {
        Bitmap bitmap = nativeBitmap(context, resource, scale);
        return new MarkerSymbol(new AndroidBitmap(bitmap), hotspotPlace, isBillboard);
    }

    /**
     * Marker whose resource icon carries centered text, anchored at its center.
     */
    public static MarkerSymbol createSymbol(Context context, int resource, double scale, String text, int color, float fontSize) {
        Bitmap bitmap = nativeBitmap(context, resource, scale, text, color, fontSize);
        return new MarkerSymbol(new AndroidBitmap(bitmap), HotspotPlace.CENTER);
    }

    /**
     * The marker's center falls in the middle of the combined area reserved for the icon and the
     * text.
     */
    public static MarkerSymbol createSymbolLabel(Bitmap icon, String text, int color, float fontSize) {
        Bitmap bitmap = nativeBitmapLabel(icon, text, color, fontSize);
        return new MarkerSymbol(new AndroidBitmap(bitmap), HotspotPlace.CENTER);
    }

    /**
     * Passes null through, otherwise extracts the Android bitmap held by the VTM wrapper.
     */
    public static Bitmap unwrap(org.oscim.backend.canvas.Bitmap bitmap) {
        if (bitmap == null) return null;
        return AndroidGraphics.getBitmap(bitmap);
    }

    /**
     * Same as above, for mapsforge bitmaps.
     */
    public static Bitmap unwrap(org.mapsforge.core.graphics.Bitmap bitmap) {
        if (bitmap == null) return null;
        return AndroidGraphicFactory.getBitmap(bitmap);
    }

    /**
     * With no icon, the label reserves 48 * scaledUserFactor pixels of blank space above the text.
     */
    public static MarkerSymbol createSymbolLabel(String text, int color, float fontSize) {
        return createSymbolLabel(null, text, color, fontSize);
    }

    public static MarkerSymbol createSymbol(Bitmap bitmap, String text, int color, float fontSize) {
        Bitmap result = nativeBitmap(bitmap, text, color, fontSize);
        return new MarkerSymbol(new AndroidBitmap(result), HotspotPlace.CENTER);
    }

    /**
     * Same as the overload above, but the caller picks the anchor point.
     */
    public static MarkerSymbol createSymbol(Bitmap bitmap, String text, int color, float fontSize, HotspotPlace hotspotPlace) {
        Bitmap result = nativeBitmap(bitmap, text, color, fontSize);
        return new MarkerSymbol(new AndroidBitmap(result), hotspotPlace);
    }

    /**
     * Unlike nativeBitmap, draws the drawable directly at the target size, so no second scaled
     * copy is made. Sizes are rounded and kept at least 1. For example, a 24x24 drawable with
     * factor 0.63 and scale 2 gives round(30.2) = 30, so 30x30.
     */
    public static Bitmap createNativeRotatedBitmap(Drawable drawable, float rotation, double scale) {
        double userFactor = (double) scaledUserFactor * scale;

        // default width & height in pixel
        int defaultWidth  = Math.max((int) Math.round(drawable.getIntrinsicWidth() * userFactor), 1);
        int defaultHeight = Math.max((int) Math.round(drawable.getIntrinsicHeight() * userFactor), 1);

        // create the bitmap
        final Bitmap bitmap = Bitmap.createBitmap(defaultWidth, defaultHeight, Bitmap.Config.ARGB_8888);

        // paint it on a canvas
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        // Rotates in degrees around the bitmap center. The rotation has to come before draw()
        // because a canvas transform only affects later drawing, and the bitmap is not enlarged to
        // fit the rotated content. A rotation of 0 skips the call entirely.
        if(rotation != 0) canvas.rotate(rotation, canvas.getWidth()/2, canvas.getHeight()/2);

        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Unrotated variant.
     */
    public static Bitmap createNativeBitmap(Drawable drawable, double scale) {
        return createNativeRotatedBitmap(drawable, 0, scale);
    }

    public static org.oscim.backend.canvas.Bitmap createRotatedBitmap(Drawable drawable, float rotation, double scale) {
        return new AndroidBitmap(createNativeRotatedBitmap(drawable, rotation, scale));
    }

    /**
     * Uses scale 1, so only scaledUserFactor sets the size.
     */
    public static org.oscim.backend.canvas.Bitmap createRotatedBitmap(Drawable drawable, float rotation) {
        return new AndroidBitmap(createNativeRotatedBitmap(drawable , rotation, 1));
    }

    /**
     * Wraps the unrotated native bitmap in the VTM type.
     */
    public static org.oscim.backend.canvas.Bitmap createBitmap(Drawable drawable, double scale) {
        return new AndroidBitmap(createNativeBitmap(drawable, scale));
    }
}
