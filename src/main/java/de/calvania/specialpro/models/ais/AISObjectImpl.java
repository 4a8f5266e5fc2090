/*
 * Reads one JSON object of vessel data into immutable text fields plus a map position. Each listed
 * key must be present: a missing one makes get return null, and the getAs call then throws, so the
 * constructor fails.
 */
package de.calvania.specialpro.models.ais;

import com.google.gson.JsonObject;

import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;

final class AISObjectImpl implements AISObject {

    /**
     * The JSON "id" is read as an int and then widened into this long.
     */
    private final long id;
    private final String mmsi;
    private final MapPoint position;
    private final String cog;
    private final String sog;
    private final String heading;
    private final String navstat;
    private final String imo;
    private final String name;
    private final String callsign;
    private final String type;
    private final String rgb;
    private final String draught;
    private final String dest;
    private final String eta;
    private final String toBow;
    private final String toStern;
    private final String toPort;
    private final String toStarboard;
    private final String sizel;
    private final String sizew;
    private final String created_at;
    private final String updated_at;

    AISObjectImpl(JsonObject object) {
        this.id = object.get("id").getAsInt();
        this.mmsi = object.get("mmsi").getAsString();
        this.position = new MapPointImpl(object.get("latitude").getAsDouble(), object.get("longitude").getAsDouble());
        // getAsString also accepts JSON numbers, so numeric fields such as cog and sog are stored
        // as the text of the number.
        this.cog = object.get("cog").getAsString();
        this.sog = object.get("sog").getAsString();
        this.heading = object.get("heading").getAsString();
        this.navstat = object.get("navstat").getAsString();
        this.imo = object.get("imo").getAsString();
        this.name = object.get("name").getAsString();
        this.callsign = object.get("callsign").getAsString();
        this.type = object.get("type").getAsString();
        this.rgb = object.get("rgb").getAsString();
        this.draught = object.get("draught").getAsString();
        this.dest = object.get("dest").getAsString();
        this.eta = object.get("eta").getAsString();
        // The keys "a", "b", "c" and "d" are stored in toBow, toStern, toPort and toStarboard, in
        // that order.
        this.toBow = object.get("a").getAsString();
        this.toStern = object.get("b").getAsString();
        this.toPort = object.get("c").getAsString();
        this.toStarboard = object.get("d").getAsString();
        this.sizel = object.get("sizel").getAsString();
        this.sizew = object.get("sizew").getAsString();
        this.created_at = object.get("created_at").getAsString();
        this.updated_at = object.get("updated_at").getAsString();
    }

    /**
     * Only position, name, callsign, dest, mmsi, sizel, sizew and sog have getters. The other
     * fields are set here but not read anywhere in this class.
     */
    @Override
    public MapPoint getPosition() {
        return position;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCallSign() {
        return callsign;
    }

    @Override
    public String getDestination() {
        return dest;
    }

    @Override
    public String getMMSI() {
        return mmsi;
    }

    @Override
    public String getLength() {
        return sizel;
    }

    @Override
    public String getWidth() {
        return sizew;
    }

    @Override
    public String getSpeed() {
        return sog;
    }
}
