/*
 * Harbour wrapper whose getters each pass the object itself to the matching FeatureUtils lookup,
 * so every call reads the tags afresh and prefers the language-specific variant.
 * FeatureUtils.wrapFeature creates it for HARBOUR features that are not already Harbour instances.
 */
package de.calvania.specialpro.models.features;

final class HarbourFeature extends FeatureImpl implements Harbour {

    HarbourFeature(Feature feature) {
        super(feature);
    }

    @Override
    public String getDescription() {
        return FeatureUtils.getDescription(this);
    }

    @Override
    public String getCategory() {
        return FeatureUtils.getHarbourCategory(this);
    }

    @Override
    public String getPhone() {
        return FeatureUtils.getPhone(this);
    }

    @Override
    public String getEmail() {
        return FeatureUtils.getEmail(this);
    }

    @Override
    public String getWebSite() {
        return FeatureUtils.getWebsite(this);
    }

    /**
     * The category part is null when the feature has no harbour category tag.
     */
    @Override
    public String toString() {
        return String.format("Harbour{id=%s, category=%s, position=%s, properties=%s}", getNode(), getCategory(), getPosition(),
                getProperties());
    }
}
