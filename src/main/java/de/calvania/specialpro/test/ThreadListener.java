/*
 * Callbacks through which a worker reports map changes: adding or removing sign markers, and new
 * speed alert or waterway info text.
 */
package de.calvania.specialpro.test;

import de.calvania.specialpro.layer.SignMarker;

import java.util.List;

import org.mapsforge.map.layer.overlay.Marker;

public interface ThreadListener {

    void addMarker(Marker newSignMarker);

    void removeMarkers();

    void addMarkers(List<SignMarker> markers);

    void onAlertSpeedUpdated(String newSpeedAlert);

    void removeMarkers(List<SignMarker> markers);

    void onWaterWayInfoChanged(String waterWayInfo);

}
