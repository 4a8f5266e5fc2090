/*
 * Represents a GPX waypoint that can be written out as a wpt element, drawn as a scaled icon on a
 * mapsforge canvas, and turned into a feature Reference built from JSON kept in its description.
 * Icons are stored as one int index over a combined range. Indices below iconsId.size() pick
 * user-selectable drawables, and higher ones fall through to specialIcons. setIcon(String) turns a
 * type name into that index, and fixResource derives it from the type when none is set. draw
 * builds and caches a bitmap on first use and keeps it until the field is set back to null.
 */
package de.calvania.specialpro.GPXParse.data;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.calvania.specialpro.R;
import de.calvania.specialpro.activities.MapActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.Reference;
import de.calvania.specialpro.models.map.InfoPointImpl;
import de.calvania.specialpro.utils.MathUtils;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.oscim.core.GeoPoint;

public class GPXWayPoint extends GPXBasePoint implements Serializable {

    /**
     * Drawables reached by icon indices at or above iconsId.size(), in this order; index
     * iconsId.size() + k resolves to element k.
     */
    private static final Integer[] specialIcons = {R.drawable.poi_bridgeok,
                                                   R.drawable.poi_bridgewrong,
                                                   R.drawable.poi_lock,
                                                   R.drawable.poi_harbour,
                                                   R.drawable.poi_waterway};

    /**
     * Type name to drawable resource, insertion-ordered so that iconsId keeps the put order below.
     */
    private static final Map<String, Integer> iconsMap;
    public static final List<Integer> iconsId;

    static {
        // The map holds both the selectable entries and the six feature entries added after
        // iconsId is built.
        iconsMap = new LinkedHashMap<>(60);
        iconsMap.put("poi_angeln", R.drawable.poi_angeln);
        iconsMap.put("poi_ankern", R.drawable.poi_ankern);
        iconsMap.put("poi_arzt", R.drawable.poi_arzt);
        iconsMap.put("poi_ausgrabung", R.drawable.poi_ausgrabung);
        iconsMap.put("poi_bar", R.drawable.poi_bar);
        iconsMap.put("poi_burg", R.drawable.poi_burg);
        iconsMap.put("poi_cafe", R.drawable.poi_cafe);
        iconsMap.put("poi_camping", R.drawable.poi_camping);
        iconsMap.put("poi_denkmal", R.drawable.poi_denkmal);
        iconsMap.put("poi_denkmal2", R.drawable.poi_denkmal2);
        iconsMap.put("poi_dusche", R.drawable.poi_dusche);
        iconsMap.put("poi_einkaufen", R.drawable.poi_einkaufen);
        iconsMap.put("poi_entsorgen", R.drawable.poi_entsorgen);
        iconsMap.put("poi_festmachen", R.drawable.poi_festmachen);
        iconsMap.put("poi_frischwasser", R.drawable.poi_frischwasser);
        iconsMap.put("poi_funk", R.drawable.poi_funk);
        iconsMap.put("poi_geldbank", R.drawable.poi_geldbank);
        iconsMap.put("poi_golf", R.drawable.poi_golf);
        iconsMap.put("poi_hafenmeister", R.drawable.poi_hafenmeister);
        iconsMap.put("poi_kuehlung", R.drawable.poi_kuehlung);
        iconsMap.put("poi_museum", R.drawable.poi_museum);
        iconsMap.put("poi_park1", R.drawable.poi_park1);
        iconsMap.put("poi_parken", R.drawable.poi_parken);
        iconsMap.put("poi_post", R.drawable.poi_post);
        iconsMap.put("poi_relax1", R.drawable.poi_relax1);
        iconsMap.put("poi_relax2", R.drawable.poi_relax2);
        iconsMap.put("poi_rollstuhl", R.drawable.poi_rollstuhl);
        iconsMap.put("poi_rundfahrt", R.drawable.poi_rundfahrt);
        iconsMap.put("poi_schlafen", R.drawable.poi_schlafen);
        iconsMap.put("poi_schwimmen", R.drawable.poi_schwimmen);
        iconsMap.put("poi_slipway", R.drawable.poi_slipway);
        iconsMap.put("poi_sonnenbad", R.drawable.poi_sonnenbad);
        iconsMap.put("poi_speisen", R.drawable.poi_speisen);
        iconsMap.put("poi_spielplatz", R.drawable.poi_spielplatz);
        iconsMap.put("poi_strom", R.drawable.poi_strom);
        iconsMap.put("poi_tanken", R.drawable.poi_tanken);
        iconsMap.put("poi_tierpark", R.drawable.poi_tierpark);
        iconsMap.put("poi_tourismusinfo1", R.drawable.poi_tourismusinfo1);
        iconsMap.put("poi_tourist1", R.drawable.poi_tourist1);
        iconsMap.put("poi_tourist2", R.drawable.poi_tourist2);
        iconsMap.put("poi_tourist3", R.drawable.poi_tourist3);
        iconsMap.put("poi_vogelpark1", R.drawable.poi_vogelpark1);
        iconsMap.put("poi_wandern", R.drawable.poi_wandern);
        iconsMap.put("poi_wasserdenk", R.drawable.poi_wasserdenk);
        iconsMap.put("poi_wcfrau", R.drawable.poi_wcfrau);
        iconsMap.put("poi_wcmann", R.drawable.poi_wcmann);
        iconsMap.put("poi_wildpark", R.drawable.poi_wildpark);
        iconsMap.put("poi_wildpark2", R.drawable.poi_wildpark2);
        iconsMap.put("poi_yachtcharter", R.drawable.poi_yachtcharter);
        // iconsId holds only the user-selectable icons; the entries added below are feature icons
        iconsId = new ArrayList<>(iconsMap.values());

        // These feature keys go into the map but not into iconsId, so they can only be reached
        // through the specialIcons part of the index range.
        iconsMap.put("poi_bridgeok", R.drawable.poi_bridgeok);
        iconsMap.put("poi_bridgewrong", R.drawable.poi_bridgewrong);
        iconsMap.put("poi_lock", R.drawable.poi_lock);
        iconsMap.put("poi_harbour", R.drawable.poi_harbour);
        // The key is poi_watercourse but the resource is poi_waterway, which matches the type name
        // that toFeature maps to WATERWAY.
        iconsMap.put("poi_watercourse", R.drawable.poi_waterway);
        iconsMap.put("poi_gas", R.drawable.poi_gas);
    }

    /**
     * Type names grouped apart from the icon tables; some are icon keys and others, such as start,
     * end and day, have no entry in iconsMap.
     */
    public static final Set<String> IGNORED_TYPES = new HashSet<>();

    static {
        IGNORED_TYPES.add("start");
        IGNORED_TYPES.add("end");
        IGNORED_TYPES.add("day");

        IGNORED_TYPES.add("poi_bridgewrong");
        IGNORED_TYPES.add("poi_gas");
    }

    /**
     * Public drawing constants; the scale factor shrinks icon bitmaps to 60 percent of their
     * drawable size in draw.
     */
    public static final float LABEL_FONT_SIZE = 32;
    public static final double WAY_POINT_SCALE_FACTOR = 0.6;

    /**
     * Transient, so it is not serialized; after deserialization it is null and draw rebuilds it,
     * recomputing bitmapRadius2 as well.
     */
    public transient Bitmap bitmap = null;
    /**
     * A quarter of the scaled width times height, so a 27 by 30 bitmap gives 202.5; it stays 1
     * until the first draw.
     */
    public double bitmapRadius2 = 1;

    /**
     * Combined icon index. 0 is both the first selectable icon and the fallback that setIcon(int)
     * stores for out-of-range input.
     */
    private int icon;

    private int id;

    private String featureNodeId;

    private int index;

    private boolean routeLinked;

    private boolean shareable;

    private String mLink = null;

    private String mLinkType = null;

    private boolean isShared;

    public GPXWayPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    public GPXWayPoint(GeoPoint geoPoint) {
        super(geoPoint);
    }

    /**
     * There is no way to clear this flag here; once set it stays true for the object's life.
     */
    public void setRouteLinked() {
        routeLinked = true;
    }

    public boolean isRouteLinked() {
        return routeLinked;
    }

    /**
     * True only while the index lies in the selectable range, so feature icons from specialIcons
     * cannot be swapped.
     */
    public boolean canChangeIcon() {
        return getIconIndex() < iconsId.size();
    }

    /**
     * Writes lat and lon as attributes of an opening wpt tag, then the optional child elements at
     * depth 2 in a fixed order, each skipped when its value is null, then closes the tag at depth
     * 1.
     */
    public void toGPX(PrintStream printStream) {
        ArrayList<String> attributeNames = new ArrayList<String>();
        ArrayList<String> attributeValues = new ArrayList<String>();
        attributeNames.add("lat"); attributeNames.add("lon");
        attributeValues.add(Double.toString(this.getLatitude()));
        attributeValues.add(Double.toString(this.getLongitude()));
        openXmlTag(XML.TAG_WPT, printStream, attributeNames, attributeValues, true, 1);
        putFloatValueInXmlIfNotNull("ele", this.getElevation(), printStream, 2);
        putDateTimeValueInXmlIfNotNull("time", this.getTimeStamp(), printStream, 2);
        putStringValueInXmlIfNotNull("name", this.getName(), printStream, 2);
        putStringValueInXmlIfNotNull("type", this.getType(), printStream, 2);
        putStringValueInXmlIfNotNull("desc", this.getDescription(), printStream, 2);
        putFloatValueInXmlIfNotNull("hdop", this.getHDop(), printStream, 2);
        putFloatValueInXmlIfNotNull("vdop", this.getVDop(), printStream, 2);
        closeXmlTag(XML.TAG_WPT, printStream, true, 1);
    }

    public static class XML {
        public static final String TAG_WPT = "wpt";
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getLinkType() {
        return mLinkType;
    }

    public void setLinkType(String linkType) {
        mLinkType = linkType;
    }

    public boolean isShareable() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setIsShared(boolean shared) {
        isShared = shared;
    }

    public int getIconIndex() {
        return icon;
    }

    /**
     * Because 0 also means no valid icon, a stored index of 0 is re-derived from the type whenever
     * a type exists. An unknown type therefore leaves it at 0.
     */
    public void fixResource() {
        if (icon == 0 && getType() != null) {
            setIcon(getType());
        }
    }

    /**
     * With 49 selectable entries, index 10 returns iconsId.get(10), while index 50 returns
     * specialIcons[1], the poi_bridgewrong drawable.
     */
    public int getIconResource() {
        if (icon < iconsId.size()) {
            return iconsId.get(icon);
        }

        return specialIcons[icon - iconsId.size()];
    }

    /**
     * A known name maps to its position in iconsId if it is selectable; otherwise the position in
     * specialIcons is offset by iconsId.size(). An unknown name goes through setIcon(-1) and ends
     * as 0.
     */
    public void setIcon(String t) {
        Integer resId = iconsMap.get(t);
        if (resId != null) {
            int index = iconsId.indexOf(resId);
            setIcon(index == -1 ? iconsId.size() + MathUtils.indexOf(specialIcons, resId) : index);
        } else {
            setIcon(-1);
        }
    }

    public void setIcon(int i) {
        // Valid range is 0 up to iconsId.size() + specialIcons.length - 1; anything outside is
        // stored as 0 rather than rejected.
        this.icon = i < 0 || i >= iconsId.size() + specialIcons.length ? 0 : i;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The first call loads the drawable from the application context. It scales the size by 0.6
     * with int truncation, for example 45 by 50 becomes 27 by 30, and raises the bitmap's
     * reference count so the cached copy is held by this waypoint.
     */
    public void draw(Canvas canvas, Point topLeftPoint) {
        if (bitmap == null) {
            Drawable drawable = ContextCompat.getDrawable(Application.getInstance(), getIconResource());
            bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            w *= WAY_POINT_SCALE_FACTOR;
            h *= WAY_POINT_SCALE_FACTOR;
            bitmap.scaleTo(w, h);
            bitmap.incrementRefCount();
            bitmapRadius2 = w * h * 0.25;
        }

        // Projects the coordinates to world pixels at the map size held by MapActivity;
        // subtracting the viewport's top-left corner gives canvas coordinates.
        double pX = MercatorProjection.longitudeToPixelX(getLongitude(), MapActivity.mapSize);
        double pY = MercatorProjection.latitudeToPixelY(getLatitude(), MapActivity.mapSize);
        int x = (int) (pX - topLeftPoint.x);
        int y = (int) (pY - topLeftPoint.y);

        // Offsets by half the bitmap size so the icon is centred on the waypoint rather than hung
        // from its top-left corner.
        canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Reference toFeature() {
        // The description holds JSON members without the outer braces; a description of "id":"a1"
        // becomes {"id":"a1"}. Text that does not parse makes the method return null.
        String desc = "{" + getDescription() + "}";
        JsonObject json;

        try {
            json = new JsonParser().parse(desc).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }

        // Expects an id member in the parsed object; its string value becomes the identifier
        // passed to the created reference.
        String uuid = json.get("id").getAsString();

        // A type member marks an info point; it is removed from the object and the waypoint is
        // wrapped as InfoPointImpl without the parsed JSON.
        if (json.has("type")) {
            json.remove("type");
            return new InfoPointImpl(this, uuid);
        }

        String type = getType();

        FeatureType featType;

        // Maps the waypoint's type name to a feature kind. Both bridge names give BRIDGE, poi_gas
        // gives LOCK, and any name not listed falls back to HARBOUR.
        switch (type) {
            case "poi_lock":
                featType = FeatureType.LOCK;
                break;
            case "poi_bridgeok":
                featType = FeatureType.BRIDGE;
                break;
            case "poi_bridgewrong":
                featType = FeatureType.BRIDGE;
                break;
            case "poi_harbour":
                featType = FeatureType.HARBOUR;
                break;
            case "poi_gas":
                featType = FeatureType.LOCK;
                break;
            case "poi_watercourse":
                featType = FeatureType.WATERWAY;
                break;
            default:
                featType = FeatureType.HARBOUR;
        }

        return FeatureUtils.wrap(this, json, featType);
    }

    public String getFeatureNodeId() {
        return featureNodeId;
    }

    public void setFeatureNodeId(String featureNodeId) {
        this.featureNodeId = featureNodeId;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the text the same whatever the device's locale setting is.
        return String.format(Locale.ROOT, "type=%s, name=%s", getType(), getName());
    }
}
