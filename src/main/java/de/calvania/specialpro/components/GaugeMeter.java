/*
 * Draws a half-circle gauge with a red-yellow-green arc, tick marks and a needle, as a custom
 * Android View. onMeasure fits the gauge into the padded area, derives bounds, ovalBounds and
 * needleCenter, rebuilds the arc shader and drops the cached background. getBackgroundBitmap then
 * regenerates that background lazily on the next draw, and onDraw paints it with the needle on top
 * at updater.currentValue. setValue clamps a target to 0..100 and either hands it to the UIUpdater
 * runnable, which moves currentValue linearly over animInterval ms by reposting itself every 10
 * ms, or jumps straight to it. When inactive or disabled, the view shows only a grayscale
 * background under a translucent overlay.
 */
package de.calvania.specialpro.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import de.calvania.specialpro.R;

import java.util.Map;
import java.util.TreeMap;

/**
 * GaugeMeter: Just a custom View to display speed/rpm like gauge
 */
public class GaugeMeter extends View {
    /**
     * Animates the needle towards the target value on the UI thread
     */
    private class UIUpdater implements Runnable {
        /**
         * Value the needle currently shows; onDraw reads it on every frame. The constructor copies
         * the outer value, which is still 0 here because the updater field is initialized before
         * value.
         */
        private float currentValue = 0;
        private float startValue = 0;
        private float targetValue = 0;
        /**
         * Time the current animation was launched, not of the last step; every step measures
         * elapsed time from here.
         */
        private long lastUpdateTime;
        private float interval;

        UIUpdater() {
            this.currentValue = GaugeMeter.this.getValue();
        }

        @Override
        public void run() {
            // Milliseconds since launch on the monotonic clock, so wall-clock changes do not
            // disturb the animation.
            float currTime = SystemClock.elapsedRealtime() - this.lastUpdateTime;
            float prevValue = this.currentValue;
            // Once the interval has elapsed the needle snaps to the target and the runnable is not
            // reposted, which ends the loop; an interval of 0 or less snaps on the first step.
            if (currTime >= this.interval) {
                this.currentValue = this.targetValue;
            } else {
                // Linear interpolation, e.g. start 20, target 80, interval 300 and 150 ms elapsed
                // give 20 + 0.5 * 60 = 50, then the next step is queued 10 ms later.
                this.currentValue = this.startValue + (currTime / this.interval) * (this.targetValue - this.startValue);
                GaugeMeter.this.postDelayed(this, 10);
            }

            if (GaugeMeter.this.listener != null) {
                GaugeMeter.this.listener.onAnimation(GaugeMeter.this, prevValue, this.currentValue, this.targetValue);
            }
            GaugeMeter.this.invalidate();
        }

        void launch(float targetValue, float interval) {
            // Cancelling the pending step keeps a relaunch during an animation from running two
            // loops, and taking startValue from currentValue lets the needle continue from where
            // it is instead of jumping back.
            GaugeMeter.this.removeCallbacks(this);
            this.lastUpdateTime = SystemClock.elapsedRealtime();
            this.startValue = this.currentValue;
            this.targetValue = targetValue;
            this.interval = interval;
            GaugeMeter.this.postDelayed(this, 10);
        }


        /**
         * Jumps to finalValue without animation; the listener hears about it only if the shown
         * value actually changes, and postInvalidate allows this to be called off the UI thread.
         */
        void stop(float finalValue) {
            GaugeMeter.this.removeCallbacks(this);
            if (this.currentValue != finalValue) {
                float prevValue = this.currentValue;
                this.currentValue = finalValue;
                if (GaugeMeter.this.listener != null) {
                    GaugeMeter.this.listener.onAnimation(GaugeMeter.this, prevValue, finalValue, finalValue);
                }
            }
            GaugeMeter.this.postInvalidate();
        }
    }

    /**
     * Listener for periodic GaugeMeter states
     */
    public interface GaugeMeterListener {
        /**
         * Periodic notification about ongoing UI animation.
         */
        void onAnimation(GaugeMeter gaugeMeter, float prevValue, float currValue, float targetValue);

        /**
         * Notification about changing target value.
         */
        void onValueChanged(GaugeMeter gaugeMeter, float prevValue, float currValue);
    }

    // Colors
    private static final int coloredLineStart = Color.RED;
    private static final int coloredLineMiddle = Color.YELLOW;
    private static final int coloredLineEnd = Color.GREEN;
    /**
     * Upper end of the value scale; setValue clamps to 0..maxValue and all angles are fractions of
     * it.
     */
    private static final int maxValue = 100;
    private int colorDark;
    private int colorLight;
    private int colorTextPrimary;
    private int colorTextSecondary;

    // Gauge definition
    private static final int ANGLE_START = 190;
    /**
     * Canvas angles run clockwise from 3 o'clock, so the background arc spans 190 to 340 degrees
     * across the top; the colored line covers ANGLE_FULL_SWEEP, 10 degrees more.
     */
    private static final int ANGLE_SWEEP = 150;
    private static final int ANGLE_FULL_SWEEP = ANGLE_SWEEP + 10;
    private static final int ANGLE_BORDERS = 5;
    private float minorIndicatorLineWidth;
    private float majorIndicatorLineWidth;
    private float outerLineWidth;

    // Painters
    private Paint grayScalePaint;
    private Paint outerLinePaint;
    private Paint minorIndicatorPaint;
    private Paint majorIndicatorPaint;
    private Paint bgPaint;
    private Paint needlePaint;

    /**
     * Each constructor calls init, and this flag keeps its setup from running twice on one
     * instance.
     */
    private boolean initialized = false;

    // State
    private boolean active = true;
    /**
     * Cached background; null means getBackgroundBitmap rebuilds it on the next draw.
     */
    private Bitmap backgroundBitmap = null;
    private final RectF bounds = new RectF();  // bounds for gauge meter
    private final RectF ovalBounds = new RectF();   // bounds for oval
    /**
     * Scratch rectangle filled by getOval, so onDraw allocates nothing per frame.
     */
    private final RectF outRect = new RectF();  // rect for fast re-use

    private GaugeMeterListener listener;
    private final UIUpdater updater = new UIUpdater();

    // Setup configuration

    private float animInterval = 300; // UI animation duration

    private float needleBaseRadius;
    private float needleWidth = 6;
    /**
     * Centers the needle wedge on angle 0: with width 6 it spans 357 to 363 degrees.
     */
    private float needleOffset = 360 - needleWidth * 0.5f;
    private final PointF needleCenter = new PointF();
    private int value = 0;
    private int majorIndicators = 3;
    private int minorIndicators = 2;

    public GaugeMeter(Context context) {
        super(context);
        init();
    }

    public GaugeMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GaugeMeter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GaugeMeter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        if (initialized) return;
        initialized = true;

        // In the layout editor the preview shows 33 without animation.
        if (this.isInEditMode()) {
            this.setValue(33, false);
        }
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Init colors
        this.colorDark = ContextCompat.getColor(getContext(), R.color.background);
        this.colorLight = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
        this.colorTextPrimary = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
        this.colorTextSecondary = ContextCompat.getColor(getContext(), R.color.textColorSecondary);

        // Init gauge geometry
        final float density = this.getResources().getDisplayMetrics().density;
        this.outerLineWidth = density * 4;
        this.minorIndicatorLineWidth = density * 3;
        this.majorIndicatorLineWidth = density * 8;
        this.needleBaseRadius = outerLineWidth;

        // Init paints
        this.bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keeps the dark color's RGB but masks its alpha, so an opaque color becomes alpha 0x40, a
        // faint fill.
        bgPaint.setColor(0x40ffffff & this.colorDark);
        bgPaint.setStyle(Paint.Style.FILL);

        this.grayScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns everything drawn with grayScalePaint gray; it is used for the
        // inactive background.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        grayScalePaint.setColorFilter(f);

        this.outerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.outerLinePaint.setStyle(Paint.Style.STROKE);
        this.outerLinePaint.setStrokeWidth(outerLineWidth);
        this.outerLinePaint.setDither(true);

        this.minorIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.minorIndicatorPaint.setStyle(Paint.Style.STROKE);
        this.minorIndicatorPaint.setStrokeWidth(density);
        this.minorIndicatorPaint.setColor(this.colorTextSecondary);

        this.majorIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.majorIndicatorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.majorIndicatorPaint.setStrokeWidth(density * 2);
        this.majorIndicatorPaint.setColor(this.colorTextPrimary);

        this.needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.needlePaint.setStyle(Paint.Style.FILL);
        this.needlePaint.setColor(this.colorLight);
    }

    private void initShader() {
        // SweepGradient is centered on ovalBounds, so the shader must be rebuilt whenever
        // measurement moves the oval.
        outerLinePaint.setShader(createColoredLineShader());
    }

    private void getOval(float relSize, RectF out) {
        // Scales ovalBounds by relSize and keeps it centered, e.g. a 200-wide oval at relSize 0.98
        // becomes 196 wide with 2 px margins on each side.
        out.set(0, 0, ovalBounds.width() * relSize, ovalBounds.height() * relSize);
        out.offset(ovalBounds.left + (ovalBounds.width() - out.width()) / 2.0f,
                ovalBounds.top + (ovalBounds.height() - out.height()) / 2.0f);
    }

    private Shader createColoredLineShader() {
        // Gradient positions are fractions of a full turn from the arc's start, because the canvas
        // is rotated by ANGLE_START before the arc is drawn: yellow sits at 0.2222 * 360 = 80
        // degrees and green at 0.4444 * 360 = 160, the ends of the 160-degree colored line.
        return createShader(new int[]{coloredLineStart, coloredLineMiddle, coloredLineEnd, coloredLineStart},
                new float[]{0.0f, 0.22222222f, 0.44444445f, 1.0f});
    }

    private Shader createShader(int[] colors, float[] pos) {
        return new SweepGradient(ovalBounds.centerX(), ovalBounds.centerY(), colors, pos);
    }

    /**
     * Sets needle width as the sweep angle of the needle arc, in degrees.
     *
     * @param width needle width.
     */
    public void setNeedleWidth(float width) {
        // A zero or negative width is rejected before any state changes.
        if (width <= 0) {
            throw new IllegalArgumentException(String.format("needleWidth = %s must be positive.", width));
        }
        this.needleWidth = width;
        this.needleOffset = 360 - needleWidth * 0.5f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Inactive or disabled: grayscale background plus the translucent overlay, and no needle.
        if (!active || !this.isEnabled()) {
            canvas.drawBitmap(getBackgroundBitmap(), 0, 0, this.grayScalePaint);
            canvas.drawRect(bounds, bgPaint);
            return;
        }

        // Draw background
        canvas.drawBitmap(getBackgroundBitmap(), 0, 0, null);

        // Draw needle
        final int saveCount = canvas.save();
        final float value = updater.currentValue > maxValue ? maxValue : updater.currentValue;
        // Needle angle within the sweep, e.g. value 50 gives 75 degrees.
        final float ang = value * ANGLE_SWEEP / maxValue;
        // The wedge is drawn with its apex half an oval width left of the center, so a rotation of
        // 15 degrees puts the tip at 195 degrees, where the value-0 tick is; value 100 reaches
        // 345.
        canvas.rotate(ang + 15, this.needleCenter.x, this.needleCenter.y);
        // Shrinks the oval by outerLineWidth so the needle is as long as the colored line's
        // radius.
        getOval((this.ovalBounds.width() - outerLineWidth) / this.ovalBounds.width(), this.outRect);
        canvas.translate(this.outRect.width() * -0.5f, 0);
        canvas.drawArc(this.outRect, needleOffset, needleWidth, true, this.needlePaint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY and AT_MOST both take all offered space; otherwise the dimension is -1.
        final int maxWidth = (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) ?
                widthSize : -1;

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int maxHeight = (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) ?
                heightSize : -1;

        setMeasuredDimension(maxWidth, maxHeight);
        final int paddingStart = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                getPaddingStart() : getPaddingLeft();
        final int paddingEnd = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                getPaddingEnd() : getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The gauge is a half circle, so the height allows a circle twice as tall, e.g. 300x200
        // with no padding gives min(400, 300) = 300 and h = 150.
        int replicatedHeight = getMeasuredHeight() * 2 - paddingHeight;

        final int replicatedWidth = getMeasuredWidth() - (paddingEnd + paddingStart);

        // Gauge width: the half-circle must fit both the available width and height
        int size = Math.min(replicatedHeight, replicatedWidth);

        int h = (int) (size * 0.5f);

        // Vertical padding can still make h too tall, e.g. height 200 with padding 20 gives size
        // 380 and h 190 > 180, so h becomes 180 and size 360.
        if (h > getMeasuredHeight() - paddingHeight) {
            h = getMeasuredHeight() - paddingHeight;
            size = (int) (h * 2.0f);
        }

        final int x = paddingStart + (getMeasuredWidth() - size) / 2;
        final int y = getPaddingTop() + (getMeasuredHeight() - h) / 2;
        this.bounds.set(0, 0, size, h);
        this.bounds.offset(x, y);
        // A circle of diameter size - 2 * needleBaseRadius, inset by the hub radius on each side,
        // whose center lands needleBaseRadius above bounds.bottom so the hub circle fits exactly.
        this.ovalBounds.set(this.bounds.left + this.needleBaseRadius, this.bounds.top,
                this.bounds.right - this.needleBaseRadius, this.bounds.top + this.bounds.width() -
                        this.needleBaseRadius * 2.0f);
        this.needleCenter.set(this.ovalBounds.centerX(), this.ovalBounds.centerY());
        initShader();
        // Geometry changed, so the background must be redrawn at the new size.
        backgroundBitmap = null;  // Force re-generation of backgroundBitmap
    }

    /**
     * Obtain background bitmap
     *
     * @return GaugeMeter background bitmap
     */
    private Bitmap getBackgroundBitmap() {
        if (backgroundBitmap != null) {
            return backgroundBitmap;
        }
        // Tall enough for the whole oval; it is cropped to the upper half at the end.
        Bitmap output = Bitmap.createBitmap((int) this.bounds.right,
                (int) this.ovalBounds.bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int saveCount = canvas.save();
        canvas.rotate(ANGLE_START, this.needleCenter.x, this.needleCenter.y);
        // With FILL style and no center this fills the region between the arc and its chord.
        canvas.drawArc(ovalBounds, 0, ANGLE_SWEEP, false, bgPaint);
        getOval((this.ovalBounds.width() - outerLineWidth) / this.ovalBounds.width(), this.outRect);
        // The stroke is inset by outerLineWidth so the colored line stays inside the oval.
        canvas.drawArc(this.outRect, 0, ANGLE_FULL_SWEEP, false, outerLinePaint);
        getOval((this.ovalBounds.width() - this.outerLineWidth * 2.0f) / this.ovalBounds.width(), this.outRect);

        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        // Sorted by value, so ticks are drawn in ascending order with incremental rotation; true
        // marks a major tick, and majors are added first so a minor at the same value cannot
        // replace one.
        TreeMap<Integer, Boolean> indicators = new TreeMap<>();
        // Major ticks divide the scale into majorIndicators + 1 segments: 3 gives ticks at 0, 25,
        // 50, 75 and 100.
        int majorIndicators = this.majorIndicators + 1;
        for (int i = 0; i <= majorIndicators; ++i) {
            indicators.put(i * maxValue / majorIndicators, true);
        }

        // With the defaults, 4 * 3 = 12 steps give minors at 8, 16, 33, 41, 58, 66, 83 and 91,
        // since the other steps coincide with majors.
        final int totalIndicators = majorIndicators * (1 + this.minorIndicators);

        for (int i = 0; i <= totalIndicators; ++i) {
            final int value = i * maxValue / totalIndicators;
            if (!indicators.containsKey(value)) {
                indicators.put(value, false);
            }
        }

        // Ticks are drawn straight up from the center at 270 degrees, so turning back 75 puts
        // value 0 at 195 degrees, matching the needle.
        canvas.rotate(-(float) ANGLE_SWEEP / 2, this.needleCenter.x, this.needleCenter.y);
        float prevAngle = 0;
        // Ticks start at the inner edge of the colored line and reach inward by the major or minor
        // length.
        final float cy = this.ovalBounds.top + outerLineWidth;
        float majorEndY = cy + this.majorIndicatorLineWidth;
        float minorEndY = cy + this.minorIndicatorLineWidth;
        for (Map.Entry<Integer, Boolean> e : indicators.entrySet()) {
            // Integer arithmetic truncates before the float conversion, e.g. value 33 gives 4950 /
            // 100 = 49 degrees.
            float angle = e.getKey() * ANGLE_SWEEP / maxValue;
            if (angle != prevAngle) {
                // Canvas rotations accumulate, so only the difference from the previous tick is
                // applied.
                canvas.rotate(angle - prevAngle, this.needleCenter.x, this.needleCenter.y);
                prevAngle = angle;
            }

            Paint p;
            float endY;
            if (e.getValue()) {
                p = this.majorIndicatorPaint;
                endY = majorEndY;
            } else {
                p = this.minorIndicatorPaint;
                endY = minorEndY;
            }
            canvas.drawLine(this.needleCenter.x, cy, this.needleCenter.x, endY, p);
        }

        canvas.restoreToCount(saveCount);
        // The hub is drawn after the restore, centered on needleCenter, where the needle's wide
        // end sits.
        canvas.drawCircle(this.needleCenter.x, this.needleCenter.y, needleBaseRadius, needlePaint);

        // Crops away the lower half of the oval, leaving exactly the gauge bounds.
        this.backgroundBitmap = Bitmap.createBitmap(output, 0, 0, (int) this.bounds.right,
                (int) this.bounds.bottom);
        return this.backgroundBitmap;
    }

    /**
     * Obtain GaugeMeter listener
     *
     * @return GaugeMeter listener
     */
    public GaugeMeterListener getListener() {
        return listener;
    }

    /**
     * Assign listener for periodic GaugeMeter states.
     *
     * @param listener GaugeMeter listener
     */
    public void setListener(GaugeMeterListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the value, with animation if set
     *
     * @param value   value to set
     * @param animate if animate or not
     */
    public void setValue(int value, boolean animate) {
        if (value > maxValue) {
            value = maxValue;
        } else if (value < 0) {
            value = 0;
        }
        // Setting the current target again does nothing and notifies no one.
        if (this.value != value) {
            float prev = this.value;
            this.value = value;
            // An inactive gauge always jumps instead of animating.
            if (animate && this.active) {
                this.updater.launch(value, this.animInterval);
            } else {
                this.updater.stop(value);
            }
            if (this.listener != null) {
                // prev is the old target, which may differ from the value the needle is showing
                // mid-animation.
                listener.onValueChanged(this, prev, value);
            }
        }
    }

    /**
     * Obtain target value
     *
     * @return the target value
     */
    public float getValue() {
        // Returns the target, not the animated value on screen.
        return this.value;
    }

    /**
     * Sets target value, triggering UI animation.
     *
     * @param value new target value.
     */
    public void setValue(int value) {
        this.setValue(value, true);
    }


    /**
     * Set state of the GaugeMeter, for UI updates
     *
     * @param active UI state
     */
    public void setActive(boolean active) {
        this.active = active;
        this.postInvalidate();
    }



    /**
     * Set number of minor indicators
     *
     * @param minorIndicators number of minor indicators
     */
    public void setMinorIndicators(int minorIndicators) {
        // Negative counts become 0; the cached background is only rebuilt after the next
        // onMeasure.
        this.minorIndicators = minorIndicators < 0 ? 0 : minorIndicators;
    }

    /**
     * Set major indicators
     *
     * @param majorIndicators number of major indicators
     */
    public void setMajorIndicators(int majorIndicators) {
        // 0 still yields one segment, with major ticks at 0 and 100.
        this.majorIndicators = majorIndicators < 0 ? 0 : majorIndicators;
    }

    /**
     * Get UI animation interval in milliseconds.
     *
     * @return UI animation interval in milliseconds.
     */
    public float getAnimInterval() {
        return this.animInterval;
    }

    /**
     * UI animation interval in milliseconds.
     *
     * @param interval UI animation interval
     */
    public void setAnimInterval(float interval) {
        this.animInterval = interval;
    }

    /**
     * Color of the gauge for the given value
     *
     * @param value GaugeMeter value, measurement units
     * @return Color of value
     */
    public int getColor(float value) {
        if (value >= maxValue) return coloredLineEnd;
        if (value <= 0) return coloredLineStart;
        // Maps the value to 0..2: the first half blends red to yellow, the second yellow to green,
        // e.g. 75 gives 1.5 and a half-way yellow-green blend.
        value = value * 2.0f / maxValue;

        int color = coloredLineEnd;
        if (value <= 1) {
            // Stage #1
            color = ColorUtils.blendARGB(coloredLineStart, coloredLineMiddle, value);
        } else {
            // Stage #2
            value -= 1.0f;
            color = ColorUtils.blendARGB(coloredLineMiddle, coloredLineEnd, value);
        }
        return color;
    }
}
