/*
 * Contract for route points that show a distance label.
 */
package de.calvania.specialpro.models.routes;

public interface DistanceLabeledPoint {
    void setDistance(double distance);

    double getDistance();

    float LABEL_FONT_SIZE = 32.0F;
}
