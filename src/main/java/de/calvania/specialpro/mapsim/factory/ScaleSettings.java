package de.calvania.specialpro.mapsim.factory;

/**
 * A Pojo for taking very coarse scale settings to the factories for created icons for corrections.
 */
public final class ScaleSettings {

    /**
     * Both fields stay 0 until their setters run. Only the setters reject values of 0 or below;
     * neither constructor checks.
     */
    private float bitmapScale, textScale;

    /**
     * Instantiates a new scale settings.
     */
    ScaleSettings() {
    }

    /**
     * Instantiates a new scale settings.
     *
     * @param settings the settings
     */
    ScaleSettings(ScaleSettings settings) {
        this.bitmapScale = settings.bitmapScale;
        this.textScale = settings.textScale;
    }

    /**
     * Gets the bitmap scale.
     *
     * @return the bitmap scale
     */
    public float getBitmapScale() {
        return bitmapScale;
    }

    /**
     * Sets the bitmap scale.
     *
     * @param bitmapScale the bitmap scale
     */
    public void setBitmapScale(float bitmapScale) {
        if (bitmapScale <= 0f)
            throw new IllegalArgumentException("bitmapScale = " + bitmapScale);

        this.bitmapScale = bitmapScale;
    }

    /**
     * Gets the text scale.
     *
     * @return the text scale
     */
    public float getTextScale() {
        return textScale;
    }

    /**
     * Sets the text scale.
     *
     * @param textScale the text scale
     */
    public void setTextScale(float textScale) {
        // textScale here is relative to the display's scaledDensity. SymbolFactory multiplies it
        // by that density when applying it, so 1 means the default text size.
        if (textScale <= 0f)
            throw new IllegalArgumentException("textScale = " + textScale);

        this.textScale = textScale;
    }
}
