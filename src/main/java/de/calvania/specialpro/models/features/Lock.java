/*
 * Lock view of a feature, exposing contact, schedule, radio channel and passage-time tags as text.
 */
package de.calvania.specialpro.models.features;

public interface Lock extends FeatureObject {

    String getDescription();

    String getPhone();

    String getOpeningHours();

    String getVHF();

    String getWebSite();

    String getPassageTime();

    String getDisplayName();
}
