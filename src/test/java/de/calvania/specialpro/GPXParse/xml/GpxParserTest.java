/*
 * Checks that GpxParser, run on a sample GPX file, reports start, metadata, way points, routes,
 * segments, tracks and completion in document order. Every progress callback must run on the main
 * looper. The test also checks that the finished document keeps the details of way points and
 * track points. Singletons are reset before the test so earlier tests leave no state behind.
 */
package de.calvania.specialpro.GPXParse.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.data.GPXMetadata;
import de.calvania.specialpro.GPXParse.data.GPXRoute;
import de.calvania.specialpro.GPXParse.data.GPXRoutePoint;
import de.calvania.specialpro.GPXParse.data.GPXSegment;
import de.calvania.specialpro.GPXParse.data.GPXTrack;
import de.calvania.specialpro.GPXParse.data.GPXTrackPoint;
import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.TestSupport;
import de.calvania.specialpro.fragments.VTMRouteModuleFragmentTest;

/** parse(): everything a GPX 1.1 file holds, reported on the main thread, progress first. */
@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void parsesOnABackgroundThreadAndReportsOnTheMainThread() throws Exception {
        // Each callback adds one entry, so the final list shows both which callbacks ran and in
        // what order. An "error" entry would break the equality check.
        final List<String> calls = new ArrayList<>();
        // A one-element array lets the anonymous listener hand the document back to the test
        // method.
        final GPXDocument[] result = new GPXDocument[1];
        GpxParser.GpxParserListener listener = new GpxParser.GpxParserListener() {
            public void onGpxParseStarted() { calls.add("started"); }
            public void onGpxParseCompleted(GPXDocument document, boolean fullFeatures) { calls.add("completed " + fullFeatures); result[0] = document; }
            public void onGpxParseError(String severity, String message, int line, int column) { calls.add("error"); }
        };
        GpxParserHandler.GpxParserProgressListener progress = new GpxParserHandler.GpxParserProgressListener() {
            private void call(String what) {
                // Fails the test if any progress callback runs off the main looper.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                calls.add(what);
            }
            public void onGpxNewTrackParsed(int i, GPXTrack track) { call("trk " + track.getName()); }
            public void onGpxNewSegmentParsed(int i, GPXSegment segment) { call("trkseg " + i); }
            public void onGpxNewMetadataParsed(GPXMetadata metadata) { call("metadata " + metadata.getName()); }
            public void onGpxNewWayPointParsed(int i, GPXWayPoint wayPoint) { call("wpt " + wayPoint.getName()); }
            public void onGpxNewRoutePointParsed(int i, GPXRoutePoint point) { call("rtept " + i); }
            public void onGpxNewRouteParsed(int i, GPXRoute route) { call("rte " + route.getName()); }
            // Track points are left out of the record to keep the expected list short.
            public void onGpxNewTrackPointParsed(int i, GPXTrackPoint point) { }
        };
        // The last argument, true, comes back as fullFeatures in onGpxParseCompleted and is
        // checked as "completed true".
        new GpxParser(new java.io.FileInputStream(VTMRouteModuleFragmentTest.resource("rhein.gpx")), listener, progress, true).parse();
        // The condition passed is that the completion callback has stored the document.
        VTMRouteModuleFragmentTest.await(() -> result[0] != null);

        // Route points come before their route and segments before their track, so each container
        // is reported after its children.
        assertEquals(java.util.Arrays.asList("started", "metadata Rhein trip", "wpt Deutsches Eck", "rtept 0", "rtept 1",
                "rte Ferry", "trkseg 0", "trkseg 1", "trk Rhein", "completed true"), calls);
        GPXWayPoint wayPoint = result[0].getWayPoints().get(0);
        assertEquals("Landmark", wayPoint.getDescription());
        assertEquals("http://www.company-site.example/eck", wayPoint.getLink());
        GPXTrackPoint first = result[0].getTracks().get(0).getSegments().get(0).getTrackPoints().get(0);
        // Compared with a tolerance of 1e-9 because the latitude is a double parsed from text; the
        // elevation must match exactly.
        assertEquals(50.3040, first.getLatitude(), 1e-9);
        assertEquals(62.5f, first.getElevation(), 0);
        // Turns the parsed timestamp back into text, so this checks a full round trip of the time.
        assertEquals("2020-05-01T10:20:30Z", GPXTrackPoint.getTimeStampAsString(first.getTimeStamp()));
        // The second segment must hold exactly three track points.
        assertEquals(3, result[0].getTracks().get(0).getSegments().get(1).getTrackPoints().size());
    }
}
