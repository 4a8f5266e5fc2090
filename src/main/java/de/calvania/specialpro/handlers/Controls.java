/*
 * Switches for the map's drive, tilt and head-up modes.
 */
package de.calvania.specialpro.handlers;

public interface Controls {

    boolean changeDriveMode(boolean auto);

    void changeTiltMode(boolean fromAttachedLocation);

    void changeHeadUpMode(boolean auto);

}
