/*
 * Holds an obstacle's raw string tags as read by Gson through the serialized names, plus a
 * position supplied separately with setPosition. build turns the type code into a FeatureType and
 * each dimension string into a Float via FeatureUtils.getCleanValue and MathUtils.toFloatObject.
 * It then creates an Obstacle. Set the position before building, or the obstacle gets whatever
 * position was last set, null if none.
 */
package de.calvania.specialpro.models.features;

import com.google.gson.annotations.SerializedName;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.utils.MathUtils;

/**
 * Builder for creating obstacles.
 */
public final class ObstacleBuilder {

    @SerializedName(value = "id")
    String id;
    @SerializedName(value = "name")
    String name;
    @SerializedName(value = "type")
    String type;

    @SerializedName(value = "maxheight")
    String height;
    @SerializedName(value = "maxwidth")
    String width;
    @SerializedName(value = "maxlength")
    String length;
    @SerializedName(value = "maxdraft")
    String draft;
    @SerializedName(value = "seamark:bridge:category")
    String category;

    MapPoint position;

    public void setPosition(MapPoint position) {
        this.position = position;
    }

    public ObstacleReference build() {
        // The final argument is true only when category equals "opening" exactly; a null category
        // gives false because the literal is the receiver.
        return new Obstacle(id, name, FeatureType.fromCode(type), position,
                MathUtils.toFloatObject(FeatureUtils.getCleanValue(height)),
                MathUtils.toFloatObject(FeatureUtils.getCleanValue(width)),
                MathUtils.toFloatObject(FeatureUtils.getCleanValue(length)),
                MathUtils.toFloatObject(FeatureUtils.getCleanValue(draft)),
                "opening".equals(category));
    }

    @Override
    public String toString() {
        return String.format("Obstacle{id=%s, position=%s}", id, position);
    }

    /**
     * Reduced shape with only id and type, for reading those two keys without the dimension tags.
     */
    public static class Min {
        @SerializedName(value = "id")
        public String id;
        @SerializedName(value = "type")
        public String type;
    }
}
