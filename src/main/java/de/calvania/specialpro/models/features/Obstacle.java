/*
 * Fixed record of one obstacle: id, name, type, position and size limits, used to decide whether a
 * boat can pass. The constructor converts each limit to absolute hundredths, truncated, and stores
 * Integer.MAX_VALUE for a missing limit so that limit never blocks. blocksBoat then compares the
 * boat's values directly with these stored numbers.
 */
package de.calvania.specialpro.models.features;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.layers_vtm.Boat;
import de.calvania.specialpro.models.map.MapPoint;

import java.util.Locale;

final class Obstacle implements ObstacleReference {
    private final String id;
    private final String name;
    private final FeatureType type;
    private final int height;
    private final int width;
    private final int length;
    private final int draft;
    private final MapPoint position;

    /**
     * E.g. height 3.456f gives 345 and -2.0f gives 200; ignoreHeight turns the height limit off
     * even when a height is given.
     */
    Obstacle(String id, String name, FeatureType type, MapPoint position, Float height, Float width, Float length, Float draft, boolean ignoreHeight) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.height = (height != null && !ignoreHeight) ? (int) Math.abs(height * 100) : Integer.MAX_VALUE;
        this.width = (width != null) ? (int) Math.abs(width * 100) : Integer.MAX_VALUE;
        this.length = (length != null) ? (int) Math.abs(length * 100) : Integer.MAX_VALUE;
        this.draft = (draft != null) ? (int) Math.abs(draft * 100) : Integer.MAX_VALUE;
        this.position = position;
    }

    @Override
    public MapPoint getPosition() {
        return position;
    }

    @Override
    public FeatureType getType() {
        return type;
    }

    @Override
    public String getNode() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Blocks when any boat value is strictly greater than its limit, e.g. a height limit of 345
     * blocks a boat height of 346 but not 345; the boat values must be on the same hundredths
     * scale for this to hold.
     */
    @Override
    public boolean blocksBoat(Boat.BoatInfo boat) {
        return boat.getBoatHeight() > height ||
                boat.getBoatDraft() > draft ||
                boat.getBoatLength() > length ||
                boat.getBoatWidth() > width;
    }

    /**
     * Passes itself as the reference, so the waypoint carries this obstacle's id and name.
     */
    @Override
    public GPXWayPoint toGPX() {
        return FeatureUtils.toGPX(position, type, this, name);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "id=%s, name=%s, type=%s, position=%s", id, name, type, position);
    }
}
