/*
 * Builds a standard track from route.kml: the whole file is read into a string, parsed by
 * VTMTrack, and its track points are kept until setPoints replaces them.
 */
package de.calvania.specialpro.models.tracks;

import android.util.Log;

import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.routes.VTMTrack;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;

public final class SampleTrack implements Track {

    private Collection<? extends MapPoint> points;

    public SampleTrack() {
        try {
            points = VTMTrack.parse(FileUtils.readFileToString(FileBuilder.getFile("route.kml"))).getTrackPoints();
            Log.i("Path", "Sample Track loaded: " + points.size());
        } catch (Throwable t) {
            t.printStackTrace();
            points = new LinkedList<>();
        }
    }

    @Override
    public TrackType getType() {
        return TrackType.STANDARD;
    }

    @Override
    public void setPoints(Collection<? extends MapPoint> points) {
        this.points = points;
    }

    @Override
    public Collection<? extends MapPoint> getPoints() {
        return points;
    }
}
