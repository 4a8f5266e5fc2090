package de.calvania.specialpro.models.map;

/**
 * Implemented by points that can be marked as day or night points.
 */
public interface PointIdentifier {

    /**
     * Determines if this point is marked as day or night point of interest.
     *
     * @return day point or not.
     */
    boolean isDayPoint();
}
