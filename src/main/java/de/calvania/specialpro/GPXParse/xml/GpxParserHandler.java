/*
 * Builds a GPXDocument from SAX events using a stack of open element names and one object under
 * construction per level: metadata, route, track, segment and a shared point. startElement creates
 * the object for an opening tag. characters gathers text. endElement uses the parent name to route
 * the text into a point field or a name, and on a closing tag attaches the finished object to its
 * container and reports it. Nesting guards keep points and segments out of containers that are not
 * open.
 */
package de.calvania.specialpro.GPXParse.xml;

import de.calvania.specialpro.GPXParse.data.GPXBasePoint;
import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.data.GPXMetadata;
import de.calvania.specialpro.GPXParse.data.GPXRoute;
import de.calvania.specialpro.GPXParse.data.GPXRoutePoint;
import de.calvania.specialpro.GPXParse.data.GPXSegment;
import de.calvania.specialpro.GPXParse.data.GPXTrack;
import de.calvania.specialpro.GPXParse.data.GPXTrackPoint;
import de.calvania.specialpro.GPXParse.data.GPXWayPoint;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;

/**
 * SAX handler for GPX 1.1 (1.0 reads too): metadata name, wpt, rte/rtept and trk/trkseg/trkpt.
 * Elements are matched by local name in any namespace; unknown elements and extensions are
 * skipped.
 */
public class GpxParserHandler extends DefaultHandler
{
    /**
     * Called on the parsing thread after each element is complete; the index is the element's
     * position in its list (0-based).
     */
    public interface GpxParserProgressListener
    {
        void onGpxNewTrackParsed(int trackIndex, GPXTrack track);
        void onGpxNewSegmentParsed(int segmentIndex, GPXSegment segment);
        void onGpxNewMetadataParsed(GPXMetadata metadata);
        void onGpxNewWayPointParsed(int number, GPXWayPoint wayPoint);
        void onGpxNewRoutePointParsed(int number, GPXRoutePoint routePoint);
        void onGpxNewRouteParsed(int number, GPXRoute route);
        void onGpxNewTrackPointParsed(int number, GPXTrackPoint trackPoint);
    }

    private static final String TAG_LINK = "link";
    private static final String ATTR_HREF = "href";

    private final GpxParserProgressListener mProgressListener;
    private final GPXDocument mDocument = new GPXDocument();

    // open elements, innermost first
    private final ArrayDeque<String> mElements = new ArrayDeque<String>();
    /**
     * This holds only the text since the last start or end tag, because both reset it. For
     * <name>a<b/>c</name>, the name read is c.
     */
    private final StringBuilder mText = new StringBuilder();
    /**
     * This supplies the position put into the SAXParseException thrown by coordinate.
     */
    private Locator mLocator = null;

    private GPXMetadata mMetadata = null;
    /**
     * All three point kinds share this field, so the instanceof checks in endElement decide which
     * closing tag it belongs to. It is null outside a point.
     */
    private GPXBasePoint mPoint = null;
    private GPXRoute mRoute = null;
    private GPXTrack mTrack = null;
    private GPXSegment mSegment = null;

    public GpxParserHandler(GpxParserProgressListener progressListener)
    {
        this.mProgressListener = progressListener;
    }

    /**
     * @return the document read so far, complete after parsing ended without error
     */
    public GPXDocument getDocument()
    {
        return mDocument;
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        mLocator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        String name = localName(localName, qName);
        // The parent is peeked before the push, so it names the enclosing element, or is null at
        // the root.
        String parent = mElements.peek();
        mElements.push(name);
        mText.setLength(0);

        if(GPXMetadata.XML.TAG_META.equals(name)) {
            mMetadata = new GPXMetadata();
        } else if(GPXWayPoint.XML.TAG_WPT.equals(name)) {
            // A missing or unreadable lat or lon throws here and ends the whole parse, not just
            // this point.
            mPoint = new GPXWayPoint(coordinate(attributes, GPXBasePoint.XML.ATTR_LAT), coordinate(attributes, GPXBasePoint.XML.ATTR_LON));
        } else if(GPXRoute.XML.TAG_RTE.equals(name)) {
            mRoute = new GPXRoute();
        } else if(GPXRoutePoint.XML.TAG_RTEPT.equals(name) && mRoute != null) {
            // A point is only created inside an open route, so endElement can add to mRoute. A
            // stray rtept creates nothing and is skipped together with its children.
            mPoint = new GPXRoutePoint(coordinate(attributes, GPXBasePoint.XML.ATTR_LAT), coordinate(attributes, GPXBasePoint.XML.ATTR_LON));
        } else if(GPXTrack.XML.TAG_TRK.equals(name)) {
            mTrack = new GPXTrack();
        } else if(GPXSegment.XML.TAG_TRKSEG.equals(name) && mTrack != null) {
            // A trkseg outside a trk creates nothing, so endElement never adds to a null track.
            mSegment = new GPXSegment();
        } else if(GPXTrackPoint.XML.TAG_TRKPT.equals(name) && mSegment != null) {
            // A trkpt is only read inside an open segment, which endElement relies on when it
            // appends to mSegment.
            mPoint = new GPXTrackPoint(coordinate(attributes, GPXBasePoint.XML.ATTR_LAT), coordinate(attributes, GPXBasePoint.XML.ATTR_LON));
        } else if(TAG_LINK.equals(name) && mPoint instanceof GPXWayPoint && GPXWayPoint.XML.TAG_WPT.equals(parent)) {
            // GPX 1.1 form <link href="..."/>
            String href = attributes.getValue(ATTR_HREF);
            // Only a link that is a direct child of wpt counts, and its trimmed href is set first.
            // This makes the text form in readPointField skip it.
            if(href != null) ((GPXWayPoint) mPoint).setLink(href.trim());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // The parser may split one text run over several calls, so the pieces are appended.
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // The name comes from the stack rather than the parameters, so it is always the same local
        // name that startElement pushed.
        String name = mElements.pop();
        String parent = mElements.peek();
        // Trimming turns, for example, "\n  12.5 \n" into "12.5".
        String text = mText.toString().trim();
        mText.setLength(0);

        // Any direct child of an open point goes to readPointField, so a name inside a wpt names
        // the point and never a route or track. Children the method does not know, such as
        // extensions, are ignored.
        if(mPoint != null && isPointTag(parent)) {
            readPointField(name, text);
        } else if(GPXBasePoint.XML.TAG_NAME.equals(name)) {
            // A name is routed by its parent: metadata, rte or trk. Elsewhere, for example inside
            // trkseg, it is dropped.
            if(mMetadata != null && GPXMetadata.XML.TAG_META.equals(parent)) mMetadata.setName(text);
            else if(mRoute != null && GPXRoute.XML.TAG_RTE.equals(parent)) mRoute.setName(text);
            else if(mTrack != null && GPXTrack.XML.TAG_TRK.equals(parent)) mTrack.setName(text);
        } else if(GPXMetadata.XML.TAG_META.equals(name) && mMetadata != null) {
            // A second metadata element replaces the first one in the document.
            mDocument.setMetadata(mMetadata);
            if(mProgressListener != null) mProgressListener.onGpxNewMetadataParsed(mMetadata);
            mMetadata = null;
        } else if(GPXWayPoint.XML.TAG_WPT.equals(name) && mPoint instanceof GPXWayPoint) {
            GPXWayPoint wayPoint = (GPXWayPoint) mPoint;
            // icon from the type, as for way points loaded from the database
            wayPoint.fixResource();
            mDocument.getWayPoints().add(wayPoint);
            // The index is the list size after the add, minus one. The third way point is reported
            // as 2.
            if(mProgressListener != null) mProgressListener.onGpxNewWayPointParsed(mDocument.getWayPoints().size() - 1, wayPoint);
            mPoint = null;
        } else if(GPXRoutePoint.XML.TAG_RTEPT.equals(name) && mPoint instanceof GPXRoutePoint) {
            // mRoute is not null here, because a GPXRoutePoint is only created while a route is
            // open.
            mRoute.getRoutePoints().add((GPXRoutePoint) mPoint);
            if(mProgressListener != null) mProgressListener.onGpxNewRoutePointParsed(mRoute.getRoutePoints().size() - 1, (GPXRoutePoint) mPoint);
            mPoint = null;
        } else if(GPXRoute.XML.TAG_RTE.equals(name) && mRoute != null) {
            mDocument.getRoutes().add(mRoute);
            if(mProgressListener != null) mProgressListener.onGpxNewRouteParsed(mDocument.getRoutes().size() - 1, mRoute);
            mRoute = null;
        } else if(GPXTrackPoint.XML.TAG_TRKPT.equals(name) && mPoint instanceof GPXTrackPoint) {
            // mSegment is set, because a GPXTrackPoint is only created inside an open segment.
            mSegment.getTrackPoints().add((GPXTrackPoint) mPoint);
            if(mProgressListener != null) mProgressListener.onGpxNewTrackPointParsed(mSegment.getTrackPoints().size() - 1, (GPXTrackPoint) mPoint);
            mPoint = null;
        } else if(GPXSegment.XML.TAG_TRKSEG.equals(name) && mSegment != null) {
            // A segment reaches its track only when its closing tag is read.
            mTrack.getSegments().add(mSegment);
            if(mProgressListener != null) mProgressListener.onGpxNewSegmentParsed(mTrack.getSegments().size() - 1, mSegment);
            mSegment = null;
        } else if(GPXTrack.XML.TAG_TRK.equals(name) && mTrack != null) {
            mDocument.getTracks().add(mTrack);
            if(mProgressListener != null) mProgressListener.onGpxNewTrackParsed(mDocument.getTracks().size() - 1, mTrack);
            mTrack = null;
        }
    }

    /**
     * Sets a direct child element of the open point. Empty values and numbers that do not parse
     * are skipped; an unreadable time leaves the time null.
     */
    private void readPointField(String name, String text)
    {
        // Empty text is skipped, so <ele></ele> leaves the elevation unset instead of throwing.
        if(text.length() == 0) return;
        try {
            // A value such as "abc" throws NumberFormatException, which the catch below turns into
            // an unset field.
            if(GPXBasePoint.XML.TAG_ELE.equals(name)) mPoint.setElevation(Float.parseFloat(text));
            else if(GPXBasePoint.XML.TAG_TIME.equals(name)) mPoint.setTimeStamp(GPXBasePoint.parseTimestampIntoDate(text));
            else if(GPXBasePoint.XML.TAG_NAME.equals(name)) mPoint.setName(text);
            else if(GPXBasePoint.XML.TAG_DESC.equals(name)) mPoint.setDescription(text);
            else if(GPXBasePoint.XML.TAG_TYPE.equals(name)) mPoint.setType(text);
            else if(GPXBasePoint.XML.TAG_HDOP.equals(name)) mPoint.setHDop(Float.parseFloat(text));
            else if(GPXBasePoint.XML.TAG_VDOP.equals(name)) mPoint.setVDop(Float.parseFloat(text));
            // the app's own export writes <link>url</link>; a href attribute wins
            else if(TAG_LINK.equals(name) && mPoint instanceof GPXWayPoint && ((GPXWayPoint) mPoint).getLink() == null)
                ((GPXWayPoint) mPoint).setLink(text);
        } catch (NumberFormatException e) {
            // value left unset
        }
    }

    private static boolean isPointTag(String name)
    {
        // A null parent, which happens at the root, gives false.
        return GPXWayPoint.XML.TAG_WPT.equals(name) || GPXRoutePoint.XML.TAG_RTEPT.equals(name)
                || GPXTrackPoint.XML.TAG_TRKPT.equals(name);
    }

    private static String localName(String localName, String qName)
    {
        // localName can be empty when the parser is not namespace aware. In that case the prefix
        // is cut from qName, so gpx:trkpt becomes trkpt and trkpt stays as it is.
        if(localName != null && localName.length() > 0) return localName;
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }

    /**
     * A missing or non-numeric lat/lon stops the parse with a SAXParseException at this element.
     */
    private double coordinate(Attributes attributes, String attrName) throws SAXParseException
    {
        String value = attributes.getValue(attrName);
        if(value != null) try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            // reported below
        }
        // This is also reached after a failed number parse. For a missing attribute the message
        // ends in null.
        throw new SAXParseException("Invalid or missing attribute " + attrName + ": " + value, mLocator);
    }
}
