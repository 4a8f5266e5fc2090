/*
 * Harbour view of a feature, exposing its name, description, category and contact tags as text.
 */
package de.calvania.specialpro.models.features;

public interface Harbour extends FeatureObject {
    String getDisplayName();

    String getDescription();

    String getCategory();

    String getPhone();

    String getEmail();

    String getWebSite();

}
