package de.calvania.specialpro.mapsim.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.mapsim.symbols.MapIcon;
import de.calvania.specialpro.mapsim.symbols.MapSymbol;
import de.calvania.specialpro.mapsim.symbols.SymbolPlace;
import de.calvania.specialpro.mapsim.symbols.TapListener;
import de.calvania.specialpro.models.features.Positionable;

/**
 * A factory for creating MapSymbol and MapIcon objects.
 *
 * @param <Icon> the generic type
 */
public abstract class SymbolFactory<Icon extends MapIcon> {

    private static final int dpi;
    private static final float dpiConversion;
    private static final float bitmapDensity, textDensity;

    private static float bitmapScale, textScale;

    static {
        // This runs once, when the class is first used. Application.getInstance() must already
        // return an instance by then. All factories share these scales, so changing them affects
        // only bitmaps and paints created later.
        DisplayMetrics metrics = Application.getInstance().getResources().getDisplayMetrics();

        dpi = metrics.densityDpi;
        // For example, a 320 dpi display gives 640 / 320 = 2.0.
        dpiConversion = 640f / dpi;

        bitmapDensity = metrics.density;
        textDensity = metrics.scaledDensity;

        bitmapScale = 1f;
        // A text scale equal to the scaled density means getScaleSettings reports a text scale of
        // 1 at startup.
        textScale = textDensity;

        Log.i("SymbolFactory", "dpi: " + dpi);
        Log.i("SymbolFactory", "dpiConversion: " + dpiConversion);
        Log.i("SymbolFactory", "density: " + bitmapDensity + " / " + textDensity);

        info();
    }

    private static void info() {
        Log.i("SymbolFactory", "scale: " + bitmapScale + " / " + textScale);
    }

    /**
     * Get the current scale settings.
     *
     * @return The scale settings
     */
    public static ScaleSettings getScaleSettings() {
        ScaleSettings scaleSettings = new ScaleSettings();
        scaleSettings.setBitmapScale(bitmapScale);
        // This divides out the density that setScaleSettings multiplied in, so a get followed by a
        // set gives back the same values. For example, 3.6 / 3 gives 1.2.
        scaleSettings.setTextScale(textScale / textDensity);

        return scaleSettings;
    }

    /**
     * Set the ScaleSettings of the application.
     *
     * @param scaleSettings The settings.
     */
    public static void setScaleSettings(ScaleSettings scaleSettings) {
        bitmapScale = scaleSettings.getBitmapScale();
        // The text scale is stored with the display density already applied, so createTextPaint
        // needs only one multiply. For example, a scaledDensity of 3 and a setting of 1.2 gives
        // 3.6 internally.
        textScale = scaleSettings.getTextScale() * textDensity;
        info();
    }

    private final Context context;

    /**
     * Instantiates a new symbol factory.
     *
     * @param context the context
     */
    public SymbolFactory(Context context) {
        this.context = context;
    }

    /**
     * Creates the symbol.
     *
     * @param bitmap    the bitmap
     * @param x         the x
     * @param y         the y
     * @param clickable the clickable
     * @return the map symbol
     */
    public abstract MapSymbol createSymbol(Bitmap bitmap, int x, int y, boolean clickable);

    /**
     * Creates the symbol.
     *
     * @param bitmap the bitmap
     * @param x      the x
     * @param y      the y
     * @return the map symbol
     */
    public final MapSymbol createSymbol(Bitmap bitmap, int x, int y) {
        return createSymbol(bitmap, x, y, true);
    }

    /**
     * Creates the symbol as a percentage point on the bitmap.
     *
     * @param bitmap    the bitmap
     * @param anchor    the anchor
     * @param clickable the clickable
     * @return the map symbol
     */
    public final MapSymbol createSymbol(Bitmap bitmap, PointF anchor, boolean clickable) {
        // The anchor is a fraction of the bitmap size, truncated to whole pixels. For example,
        // (0.5, 1) on a 40x60 bitmap gives (20, 60).
        int x = (int) (bitmap.getWidth() * anchor.x);
        int y = (int) (bitmap.getHeight() * anchor.y);

        return createSymbol(bitmap, x, y, clickable);
    }

    /**
     * Creates the symbol.
     *
     * @param bitmap the bitmap
     * @param point  the point
     * @return the map symbol
     */
    public final MapSymbol createSymbol(Bitmap bitmap, PointF point) {
        return createSymbol(bitmap, point, true);
    }

    /**
     * Creates the symbol.
     *
     * @param bitmap    the bitmap
     * @param anchor    the anchor
     * @param clickable the clickable
     * @return the map symbol
     */
    public final MapSymbol createSymbol(Bitmap bitmap, SymbolPlace anchor, boolean clickable) {
        int x = anchor.getX(bitmap);
        int y = anchor.getY(bitmap);

        return createSymbol(bitmap, x, y, clickable);
    }

    /**
     * Creates the symbol.
     *
     * @param bitmap the bitmap
     * @param anchor the anchor
     * @return the map symbol
     */
    public final MapSymbol createSymbol(Bitmap bitmap, SymbolPlace anchor) {
        return createSymbol(bitmap, anchor, true);
    }

    /**
     * Creates the symbol.
     *
     * @param bitmap    the bitmap
     * @param clickable the clickable
     * @return the map symbol
     */
    public final MapSymbol createSymbol(Bitmap bitmap, boolean clickable) {
        return createSymbol(bitmap, SymbolPlace.CENTER, clickable);
    }

    /**
     * Creates the symbol.
     *
     * @param bitmap the bitmap
     * @return the map symbol
     */
    public final MapSymbol createSymbol(Bitmap bitmap) {
        return createSymbol(bitmap, true);
    }

    /**
     * Creates the icon.
     *
     * @param <T>      the generic type
     * @param Item     the item
     * @param symbol   the symbol
     * @param listener the listener
     * @return the icon
     */
    public abstract <T extends Positionable> Icon createIcon(T Item, MapSymbol symbol, TapListener<T> listener);

    /**
     * Creates the icon.
     *
     * @param <T>    the generic type
     * @param Item   the item
     * @param symbol the symbol
     * @return the icon
     */
    public final <T extends Positionable> Icon createIcon(T Item, MapSymbol symbol) {
        // A null listener creates an icon with no tap callback.
        return createIcon(Item, symbol, null);
    }

    /**
     * Creates the text paint.
     *
     * @param textSize the text size
     * @param color    the color
     * @return the paint
     */
    public final Paint createTextPaint(float textSize, @ColorInt int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The size is multiplied by textScale, which already includes the display's scaledDensity.
        // For example, 10 at a textScale of 3.6 gives 36 px.
        paint.setTextSize(textSize * textScale);

        return paint;
    }

    /**
     * Gets the text bounds.
     *
     * @param text  the text
     * @param paint the paint
     * @return the text bounds
     */
    public final Rect getTextBounds(String text, Paint paint) {
        final Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        return r;
    }

    /**
     * Creates the drawable.
     *
     * @param drawableRes the drawable res
     * @return the drawable
     */
    public final Drawable createDrawable(int drawableRes) {
        return ContextCompat.getDrawable(this.context, drawableRes);
    }

    /**
     * Creates the bitmap.
     *
     * @param drawable the drawable
     * @return the bitmap
     */
    public final Bitmap createBitmap(Drawable drawable) {
        return createBitmap(drawable, 1f);
    }

    /**
     * Creates the bitmap.
     *
     * @param drawable  the drawable
     * @param scaleDown the scale down
     * @return the bitmap
     */
    public final Bitmap createBitmap(Drawable drawable, float scaleDown) {
        return createBitmap(drawable, scaleDown, 0f);
    }

    /**
     * Creates the bitmap.
     *
     * @param drawable  the drawable
     * @param scaleDown the scale down
     * @param rotation  the rotation
     * @return the bitmap
     */
    public final Bitmap createBitmap(Drawable drawable, float scaleDown, float rotation) {
        // The global bitmap scale is applied on top of the caller's factor. For example, 0.5 with
        // a bitmapScale of 1.5 gives 0.75.
        scaleDown *= bitmapScale;

        // The size is clamped to at least 1 px, because Bitmap.createBitmap rejects zero sizes.
        // This also covers drawables that report an intrinsic size of -1. For example, 48 * 0.75
        // gives 36.
        final int w = Math.max(Math.round(drawable.getIntrinsicWidth() * scaleDown), 1);
        final int h = Math.max(Math.round(drawable.getIntrinsicHeight() * scaleDown), 1);

        final Bitmap bitmap =
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The canvas keeps its unrotated size, so the corners of a rotated drawable can fall
        // outside it and be cut off.
        if (rotation != 0) {
            final float x = canvas.getWidth() * 0.5f;
            final float y = canvas.getHeight() * 0.5f;
            canvas.rotate(rotation, x, y);
        }
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Creates the bitmap.
     *
     * @param drawable the drawable
     * @param width    the width
     * @param height   the height
     * @return the bitmap
     */
    public final Bitmap createBitmap(Drawable drawable, int width, int height) {
        final Bitmap bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Creates the bitmap.
     *
     * @param drawableRes the drawable res
     * @return the bitmap
     */
    public final Bitmap createBitmap(int drawableRes) {
        return createBitmap(drawableRes, 1f);
    }

    /**
     * Creates the bitmap.
     *
     * @param drawableRes the drawable res
     * @param scaleDown   the scale down
     * @return the bitmap
     */
    public final Bitmap createBitmap(int drawableRes, float scaleDown) {
        return createBitmap(drawableRes, scaleDown, 0f);
    }

    /**
     * Creates the bitmap.
     *
     * @param drawableRes the drawable res
     * @param scaleDown   the scale down
     * @param rotation    the rotation
     * @return the bitmap
     */
    public final Bitmap createBitmap(int drawableRes, float scaleDown, float rotation) {
        Bitmap b1 = BitmapFactory.decodeResource(this.context.getResources(), drawableRes);
        // Only this resource path applies bitmapScale. The Bitmap overload it calls uses the
        // factor exactly as given.
        Bitmap b2 = createBitmap(b1, scaleDown * bitmapScale, rotation);
        if (b2 != b1)
            b1.recycle();

        return b2;
    }

    /**
     * Creates the bitmap.
     *
     * @param drawableRes the drawable res
     * @param width       the width
     * @param height      the height
     * @return the bitmap
     */
    public final Bitmap createBitmap(int drawableRes, int width, int height) {
        Bitmap b1 = BitmapFactory.decodeResource(this.context.getResources(), drawableRes);
        Bitmap b2 = createBitmap(b1, width, height);
        if (b2 != b1)
            b1.recycle();

        return b2;
    }

    /**
     * Creates the bitmap.
     *
     * @param bitmap    the bitmap
     * @param scaleDown the scale down
     * @param rotation  the rotation
     * @return the bitmap
     */
    public final Bitmap createBitmap(Bitmap bitmap, float scaleDown, float rotation) {
        final Matrix m = new Matrix();
        // The scale is applied before the rotation. With a rotation, the result grows to the
        // rotated bounding box; for example, 100x50 at 90 degrees gives 50x100.
        m.postScale(scaleDown, scaleDown);
        if (rotation != 0f)
            m.postRotate(rotation);

        // The filter flag set to true smooths the scaled pixels.
        final Bitmap bitmap2 = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                m, true);
        return bitmap2;
    }

    /**
     * Creates the bitmap.
     *
     * @param bitmap    the bitmap
     * @param scaleDown the scale down
     * @return the bitmap
     */
    public final Bitmap createBitmap(Bitmap bitmap, float scaleDown) {
        return createBitmap(bitmap, scaleDown, 0f);
    }

    /**
     * Creates the bitmap.
     *
     * @param bitmap the bitmap
     * @param width  the width
     * @param height the height
     * @return the bitmap
     */
    public final Bitmap createBitmap(Bitmap bitmap, int width, int height) {
        final Bitmap bitmap2 = Bitmap.createScaledBitmap(
                bitmap, width, height, true);
        return bitmap2;
    }

    /**
     * Creates the bitmap.
     *
     * @param text  the text
     * @param paint the paint
     * @return the bitmap
     */
    public final Bitmap createBitmap(String text, Paint paint) {
        // The bitmap is exactly as large as the text bounds. Empty text gives zero bounds, which
        // Bitmap.createBitmap rejects.
        Rect bounds = getTextBounds(text, paint);
        Bitmap result = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        switch (paint.getTextAlign()) {
            case LEFT:
                // The baseline sits at the bounds height. The x position depends on the paint's
                // alignment, because drawText treats x as the left, right or centre of the text.
                canvas.drawText(text, 0, bounds.height(), paint);
                break;
            case RIGHT:
                canvas.drawText(text, bounds.width(), bounds.height(), paint);
                break;
            default:
                canvas.drawText(text, bounds.width() / 2, bounds.height(), paint);
        }

        return result;
    }

    /**
     * Draw bitmap overlay.
     *
     * @param bitmap  the bitmap
     * @param overlay the overlay
     * @param x       the x
     * @param y       the y
     */
    public final void drawBitmapOverlay(Bitmap bitmap, Bitmap overlay, float x, float y) {
        Canvas c = new Canvas(bitmap);
        c.drawBitmap(overlay, x, y, null);
    }

    /**
     * Creates the bitmap overlay.
     *
     * @param bitmap  the bitmap
     * @param overlay the overlay
     * @param x       the x
     * @param y       the y
     * @return the bitmap
     */
    public final Bitmap createBitmapOverlay(Bitmap bitmap, Bitmap overlay, float x, float y) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawBitmapOverlay(result, overlay, x, y);

        return result;
    }

    /**
     * Draw bitmap overlay.
     *
     * @param bitmap  the bitmap
     * @param overlay the overlay
     * @param anchor  the anchor
     */
    public final void drawBitmapOverlay(Bitmap bitmap, Bitmap overlay, SymbolPlace anchor) {
        Point offset = anchor.getAnchor();
        float xf = (float) (bitmap.getWidth() - overlay.getWidth());
        float yf = (float) (bitmap.getHeight() - overlay.getHeight());

        // Each anchor component is multiplied by half of the free space. The values 0, 1 and 2
        // place the overlay at the start, the middle and the end. For example, a 100 px bitmap
        // with a 40 px overlay and x = 1 gives 30. An overlay larger than the bitmap gives
        // negative offsets.
        drawBitmapOverlay(bitmap, overlay, (xf * offset.x / 2f), (yf * offset.y / 2f));
    }

    /**
     * Creates the bitmap overlay.
     *
     * @param bitmap    the bitmap
     * @param overlay   the overlay
     * @param alignment the alignment
     * @return the bitmap
     */
    public final Bitmap createBitmapOverlay(Bitmap bitmap, Bitmap overlay, SymbolPlace alignment) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawBitmapOverlay(result, overlay, alignment);

        return result;
    }

    /**
     * Draw bitmap overlay.
     *
     * @param bitmap  the bitmap
     * @param overlay the overlay
     */
    public final void drawBitmapOverlay(Bitmap bitmap, Bitmap overlay) {
        // This centres the overlay, the same as an anchor component of 1 in both axes.
        drawBitmapOverlay(bitmap, overlay, (bitmap.getWidth() - overlay.getWidth()) / 2f, (bitmap.getHeight() - overlay.getHeight()) / 2f);
    }

    /**
     * Creates the bitmap overlay.
     *
     * @param bitmap  the bitmap
     * @param overlay the overlay
     * @return the bitmap
     */
    public final Bitmap createBitmapOverlay(Bitmap bitmap, Bitmap overlay) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawBitmapOverlay(result, overlay);

        return result;
    }

    /**
     * Draws text onto a bitmap.
     *
     * @param bitmap the bitmap
     * @param text   the text
     * @param paint  the paint
     * @param x      the x
     * @param y      the y
     */
    public final void drawTextOverlay(Bitmap bitmap, String text, Paint paint, float x, float y) {
        Canvas c = new Canvas(bitmap);
        c.drawText(text, x, y, paint);
    }

    /**
     * Writes text with an anchor onto a bitmap.
     *
     * @param bitmap the bitmap
     * @param text   the text
     * @param paint  the paint
     * @param anchor the anchor
     */
    public final void drawTextOverlay(Bitmap bitmap, String text, @NonNull Paint paint, SymbolPlace anchor) {
        Rect bounds = getTextBounds(text, paint);
        // The baseline is put one bounds height down, so the text starts at the top edge before
        // the anchor shift.
        float yOffset = bounds.height();
        float xOffset = 0f;

        switch (paint.getTextAlign()) {
            case CENTER:
                // This shifts x so that drawText's alignment point lands where the text block
                // should start. It uses integer division, so a width of 7 gives 3.
                xOffset = bounds.width() / 2;
                break;
            case RIGHT:
                xOffset = bounds.width();
                break;
            case LEFT:
                break;
        }

        Point offset = anchor.getAnchor();
        float xf = (float) (bitmap.getWidth() - bounds.width());
        float yf = (float) (bitmap.getHeight() - bounds.height());

        // For example, a 100x50 bitmap with 40x10 text, CENTER alignment and anchor (1,1) gives x
        // = 20 + 30 = 50 and y = 10 + 20 = 30.
        drawTextOverlay(bitmap, text, paint, xOffset + ((xf * offset.x) / 2f),
                yOffset + ((yf * offset.y) / 2f));
    }

    /**
     * Creates the text overlay.
     *
     * @param bitmap the bitmap
     * @param text   the text
     * @param paint  the paint
     * @param anchor the anchor
     * @return the bitmap
     */
    public final Bitmap createTextOverlay(Bitmap bitmap, String text, Paint paint, SymbolPlace anchor) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawTextOverlay(result, text, paint, anchor);

        return result;
    }

    /**
     * Creates the text overlay, which is anchored in the center.
     *
     * @param bitmap the bitmap
     * @param text   the text
     * @param paint  the paint
     * @return the bitmap
     */
    public final Bitmap createTextOverlay(Bitmap bitmap, String text, Paint paint) {
        return createTextOverlay(bitmap, text, paint, SymbolPlace.CENTER);
    }

    /**
     * Returns the passed density pixels scaled by the current density pixel density of the display that the application is running on.
     *
     * @param pixels The amount of pixels that should be scaled.
     * @return The amount of pixels scaled by the device's density pixels.
     */
    public static int getDensityPixels(int pixels) {
        // This converts dp to px with the display density and truncates the result. For example, a
        // density of 2.625 and 10 gives 26.
        return (int) (bitmapDensity * pixels);
    }
}
