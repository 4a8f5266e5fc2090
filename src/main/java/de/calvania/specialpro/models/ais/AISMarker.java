/*
 * Gives read access to a vessel marker's identity, size, speed, colour, heading and icon key, plus
 * an age check, for drawing it on the map.
 */
package de.calvania.specialpro.models.ais;

import de.calvania.specialpro.models.features.Positionable;

public interface AISMarker extends Positionable {

    long getMMSI();

    float getLength();

    float getWidth();

    float getSpeed();

    boolean movingSymbol();

    float scale();

    long shapeId();

    boolean expired(long currentTime, long expireTime);

    int getColor();

    int compass();

    String getDisplayLength();

    String getDisplayWidth();

    String getDisplaySpeed();
}
