/*
 * Lock wrapper whose getters each delegate to a FeatureUtils tag lookup on the object itself and
 * return null when the tag is missing. FeatureUtils.wrapFeature creates it for LOCK features that
 * are not already Lock instances, so wrapping it again returns the same object.
 */
package de.calvania.specialpro.models.features;

final class LockFeature extends FeatureImpl implements Lock {

    LockFeature(Feature feature) {
        super(feature);
    }

    @Override
    public String getDescription() {
        return FeatureUtils.getDescription(this);
    }

    @Override
    public String getOpeningHours() {
        return FeatureUtils.getOpeningHours(this);
    }

    @Override
    public String getPhone() {
        return FeatureUtils.getPhone(this);
    }

    /**
     * Reads only the "vhf" key, preferring its language variant when present.
     */
    @Override
    public String getVHF() {
        return FeatureUtils.getLockVHF(this);
    }

    @Override
    public String getPassageTime() {
        return FeatureUtils.getLockPassageTime(this);
    }

    @Override
    public String getWebSite() {
        return FeatureUtils.getWebsite(this);
    }

    @Override
    public String toString() {
        return String.format("Lock{id=%s, vhf=%s, position=%s, properties=%s}", getNode(), getVHF(), getPosition(), getProperties());
    }
}
