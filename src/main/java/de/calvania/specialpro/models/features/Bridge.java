/*
 * Full bridge view that adds category, contact details, clearance and distance values and a
 * display name to the bridge mark.
 */
package de.calvania.specialpro.models.features;

public interface Bridge extends BridgeMark {
    String getCategory();
    String getOpeningHours();

    String getPhone();
    String getWebSite();
    String getDisplayName();
    Float getHeight();
    Float getClearanceHeight();
    Float getClearanceWidth();
    Float getDistanceKM();
    boolean isMovable();
    String getHeightWithUnit();

}
