/*
 * Wraps a feature as a bridge. The numeric bridge values are taken once at construction, while
 * text values such as category and phone are looked up from the copied properties on each call.
 * Numbers that are zero or negative count as missing, so their getters return null.
 */
package de.calvania.specialpro.models.features;

import java.util.Locale;

final class BridgeFeature  extends FeatureImpl implements Bridge {

    private final float height;
    private final float clearanceHeight;
    private final float clearanceWidth;
    private final float distance;
    private final boolean movable;

    /**
     * Each number is taken from the source feature once, so later changes to that source do not
     * affect this object.
     */
    BridgeFeature(Feature info) {
        super(info);
        this.height = FeatureUtils.getBridgeHeight(info);
        this.clearanceHeight = FeatureUtils.getBridgeClearanceHeight(info);
        this.clearanceWidth = FeatureUtils.getBridgeClearanceWidth(info);
        this.distance = FeatureUtils.getBridgeDistanceKM(info);
        this.movable = FeatureUtils.isBridgeMovable(info);;
    }

    @Override
    public Float getHeight() {
        return height > 0 ? height : null;
    }

    @Override
    public String getHeightWithUnit() {
        // Locale.ROOT keeps a dot as the decimal mark, so a height of 4.5 gives "4.50m" whatever
        // the device locale.
        return height > 0 ? String.format(Locale.ROOT, "%.2fm", height) : null;
    }

    @Override
    public Float getClearanceHeight() {
        return clearanceHeight > 0 ? clearanceHeight : null;
    }

    @Override
    public Float getClearanceWidth() {
        return clearanceWidth > 0 ? clearanceWidth : null;
    }

    @Override
    public Float getDistanceKM() {
        return distance > 0 ? distance : null;
    }

    @Override
    public String getCategory() {
        // Reads from this object's own copied properties, not from the source feature.
        return FeatureUtils.getBridgeCategory(this);
    }

    @Override
    public String getOpeningHours() {
        return FeatureUtils.getOpeningHours(this);
    }

    @Override
    public String getPhone() {
        return FeatureUtils.getPhone(this);
    }

    @Override
    public String getWebSite() {
        return FeatureUtils.getWebsite(this);
    }

    @Override
    public boolean isMovable() {
        return movable;
    }

    @Override
    public String toString() {
        return String.format("Bridge{id=%s, category=%s, height=%s, position=%s, properties=%s}",
                getNode(), getCategory(), getHeightWithUnit(), getPosition(), getProperties());
    }
}
