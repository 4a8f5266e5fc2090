/*
 * Builds an immutable map marker from one JSON object of vessel data, and records the time it was
 * created so its age can be checked later. The rounded course and the speed decide whether the
 * marker uses a moving symbol. Colour, scale bucket and course are packed into one long by
 * shapeId, so markers that can share an icon get equal keys. Formatting methods turn the size and
 * speed into fixed two-decimal strings.
 */
package de.calvania.specialpro.models.ais;

import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointLightWeight;

import java.util.Locale;

import org.oscim.backend.canvas.Color;

final class AISMarkerImpl implements AISMarker {
    private static final int SIMPLE_COMPASS = -2; // bit mask: 0xFFFFFFFE
    private static final int MAX_SCALE_VALUE = 300;
    /**
     * With MAX_SCALE_VALUE 300, these evaluate to 0.8 and 1.2, the range that scaleId splits into
     * SCALE_COUNT steps.
     */
    private static final float SCALE_MIN = MAX_SCALE_VALUE / 375f;
    private static final float SCALE_MAX = MAX_SCALE_VALUE / 250f;
    private static final int SCALE_COUNT = 8;
    private static final float DEFAULT_SCALE = 1.0f;

    /**
     * Recorded on the elapsedRealtime clock, so the currentTime passed to expired must come from
     * the same clock.
     */
    private final long time = SystemClock.elapsedRealtime();

    private final int cog;
    private final float scale;
    private final boolean movingSymbol;
    private final float sizel;
    private final float sizew;
    private final MapPoint position;
    private final long mmsi;
    private final float sog;
    private final int color;

    AISMarkerImpl(JsonObject obj) {
        this.mmsi = obj.get("mmsi").getAsLong();
        this.position = new MapPointLightWeight(obj.get("latitude").getAsDouble(), obj.get("longitude").getAsDouble());

        this.cog = Math.round(obj.get("cog").getAsFloat()); // retrieve 1-degree resolution
        this.sog = obj.get("sog").getAsFloat(); // speed over ground

        // Because cog has already been rounded, a course of 359.6 becomes 360 and counts as not
        // moving, just like a speed of 0.
        this.movingSymbol = cog != 360 && this.sog > 0;

        this.sizel = obj.get("sizel").getAsFloat();
        this.sizew = obj.get("sizew").getAsFloat();
        this.scale = DEFAULT_SCALE;

        // When "rgb" is absent the marker is grey. When "rgb" is present but parseColor cannot
        // read it, parseColor falls back to the same grey.
        final JsonElement rgb = obj.get("rgb");
        if (rgb != null) {
            color = parseColor(rgb.getAsString());
        } else {
            color = 0xFFBBBBBB;
        }
    }

    /**
     * Catches Throwable, so any failure to parse gives opaque grey instead of an exception.
     */
    private int parseColor(String color) {
        int result;
        try {
            result = Color.parseColor(color);
        } catch (Throwable th) {
            result = 0xFFBBBBBB;
        }
        return result;
    }

    @Override
    public MapPoint getPosition() {
        return position;
    }

    @Override
    public long getMMSI() {
        return mmsi;
    }

    /**
     * A course of 45 gives 44 and a course of 44 stays 44, so neighbouring degrees share one
     * compass value.
     */
    @Override
    public int compass() {
        // the lowest bit is cleared; the remaining bits are shifted into the shape id
        return cog & SIMPLE_COMPASS;
    }

    /**
     * @return the sizel
     */
    @Override
    public float getLength() {
        return sizel;
    }

    /**
     * @return the sizew
     */
    @Override
    public float getWidth() {
        return sizew;
    }

    @Override
    public float getSpeed() {
        return sog;
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the device locale, so 7.5 becomes "7.50".
     */
    @Override
    public String getDisplaySpeed() {
        return String.format(Locale.ROOT, "%.2f", getSpeed());
    }

    @Override
    public String getDisplayLength() {
        // A length of zero or below returns null instead of "0.00".
        return getLength() > 0.f ? String.format(Locale.ROOT, "%.2f", getLength()) : null;
    }

    @Override
    public String getDisplayWidth() {
        return getWidth() > 0.f ? String.format(Locale.ROOT, "%.2f", getWidth()) : null;
    }

    @Override
    public boolean movingSymbol() {
        return movingSymbol;
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * For a moving marker: bits 0 to 3 hold scaleId, bits from 4 hold compass, and the colour is
     * shifted up by 30. With scale 1.0 and cog 44 the low bits are 5 | (44 << 4) = 709. A marker
     * that is not moving keeps only the colour part, so all such markers of one colour share a
     * key.
     */
    @Override
    public long shapeId() {
        return movingSymbol
                ? ((long) color << 30) | (scaleId() | (long) compass() << 4)
                : (long) color << 30;
    }

    @Override
    public float scale() {
        return scale;
    }

    /**
     * Created at 10000 and checked at 70000 with an expireTime of 60000, the difference is 60000
     * >= 60000, so the marker has expired.
     */
    @Override
    public boolean expired(long currentTime, long expireTime) {
        return currentTime - time >= expireTime;
    }

    /**
     * Maps scale into buckets from 1 upward. The default 1.0 gives round((1.0 - 0.8) * 8 / 0.4) +
     * 1 = 4 + 1 = 5.
     */
    private int scaleId() {
        return (Math.round((scale - SCALE_MIN) * SCALE_COUNT / (SCALE_MAX - SCALE_MIN)) + 1/*[0..n]*/);
    }

    @Override
    public String toString() {
        return String.format("AISMarker{scale=%s, compass=%s, moving=%s}", scale(), compass(), movingSymbol());
    }
}
