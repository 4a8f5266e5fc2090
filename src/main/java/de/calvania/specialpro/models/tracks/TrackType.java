/*
 * Kinds of track reported by getType; SampleTrack always uses STANDARD.
 */
package de.calvania.specialpro.models.tracks;

public enum TrackType {
    STANDARD, AUTO_ROUTE
}
