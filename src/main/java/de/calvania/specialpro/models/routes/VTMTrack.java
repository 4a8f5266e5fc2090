/*
 * Keeps a route as an ordered list of line points, extra info points keyed by the line point they
 * belong to, and GPX waypoints, and moves that data between SQLite tables, GPX documents and XML
 * text. loadTracks reads only each track's header row and waypoints; loadPoints later fills the
 * point list and info points once, and save writes the header, the points and then the info
 * points, which refer to the row ids of the points just inserted. reverse, replaceFrom and
 * removeUntil edit the list in place while keeping start, day and end markers and the info points
 * consistent. The methods that touch trackPoints or infoPoints hold the shared lock.
 */
package de.calvania.specialpro.models.routes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.calvania.specialpro.GPXParse.data.GPXDocument;
import de.calvania.specialpro.GPXParse.data.GPXSegment;
import de.calvania.specialpro.GPXParse.data.GPXTrack;
import de.calvania.specialpro.GPXParse.data.GPXTrackPoint;
import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.files.FileBuilder;
import de.calvania.specialpro.layer.autoroute.VTMRoute;
import de.calvania.specialpro.models.features.Reference;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.VTMLinePoint.PointType;
import de.calvania.specialpro.test.VTMTrackFileBuilder;
import de.calvania.specialpro.utils.MathUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.oscim.core.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VTMTrack extends BaseTrack {
	
	/**
	 * Monitor held by the methods that read or change trackPoints, infoPoints and isAutoRoute; it
	 * is public, so outside code can synchronize on the same object.
	 */
	public final Object lock = new Object();
	
	/**
	 * Stays -1 until loadTracks copies the row id or save stores the id returned by the insert.
	 */
	private long id = -1;
	private final LinkedList<VTMLinePoint> trackPoints = new LinkedList<>( );
	
	/**
	 * Each line point has at most one info point, so putting a second one for the same point
	 * replaces the first; insertion order is the order save writes them.
	 */
	private final LinkedHashMap<VTMLinePoint, InfoLinePoint> infoPoints = new LinkedHashMap<>();
	
	/**
	 * Each waypoint's index refers to a position in trackPoints; removeUntil drops waypoints whose
	 * index is past the new end.
	 */
	private final LinkedList<GPXWayPoint> wayPoints = new LinkedList<>();

	private boolean reversed = false;
	private boolean isUnderConstruction = false;
	private boolean isAutoRoute;
	private double distance;
	/**
	 * Cached ends: loadTracks sets them from the header row before any points exist, save and
	 * reverse refresh them, and getStart/getFinish fill them lazily.
	 */
	private VTMLinePoint start;
	private VTMLinePoint finish;

	/**
	 * A track under construction has nothing stored to load, so it counts as loaded already and is
	 * treated as an auto route.
	 */
	public VTMTrack( boolean isUnderConstruction ) {
		super();
		this.isUnderConstruction = isUnderConstruction;
		this.pointsLoaded = isUnderConstruction;
		this.isAutoRoute = isUnderConstruction;
	}
	
	public long getId() {
		return id;
	}

	@Override
	public LinkedList<VTMLinePoint> getTrackPoints() {
		return trackPoints;
	}

	public boolean hasPoints() {
		synchronized ( lock ) {
			return !trackPoints.isEmpty();
		}
	}

	/**
	 * Appends only the other track's line points; its info points, waypoints and distance are not
	 * copied, and only this track's lock is held.
	 */
	public void addFrom( VTMTrack other ) {
		synchronized ( lock ) {
			trackPoints.addAll( other.trackPoints );
		}
	}

	/**
	 * Returns null when there is no database, otherwise one track per row with start, finish and
	 * waypoints but no line points; those come from loadPoints.
	 */
	public static LinkedList<VTMTrack> loadTracks() {
		SQLiteDatabase db = VTMLocalDataSource.getInstance().getDb();
		if ( db == null ) {
			return null;
		}
		String[] trackColumns = new String[] { "id", "name", "start_latitude", "start_longitude", "finish_latitude", "finish_longitude", "start_country_code", "finish_country_code" };
		String[] wayPointColumns = new String[] { "latitude", "longitude", "name", "description", "elevation", "type", "icon", "link", "id" };
		
		LinkedList<VTMTrack> loadedTracks = new LinkedList<>();
		Cursor cur = null;
		// Tries the query with country code columns first; if it throws, the shorter column list
		// is queried instead.
		try {
			cur = db.query(
					"tracks",
					trackColumns,
					null,
					null,
					null,
					null,
					null );
		} catch (Throwable ex) {
			// older databases have no country code columns
			trackColumns = new String[] { "id", "name", "start_latitude", "start_longitude", "finish_latitude", "finish_longitude" };
			cur = db.query(
					"tracks",
					trackColumns,
					null,
					null,
					null,
					null,
					null );
		}		
		
		while ( cur.moveToNext() ) {
			VTMTrack track = new VTMTrack(false);
			track.id = cur.getInt( 0 );
			track.name = cur.getString( 1 );
			track.start = new VTMLinePoint( cur.getDouble( 2 ), cur.getDouble( 3 ) );
			track.finish = new VTMLinePoint( cur.getDouble( 4 ), cur.getDouble( 5 ) );
			// Only the eight-column query has country codes at indexes 6 and 7.
			if(trackColumns.length > 7){
                Country country1 = Country.resolve(cur.getString(6));
                track.start.setCountry(country1);
                Country country2 = Country.resolve(cur.getString(7));
                track.finish.setCountry(country2);
            }
            // One query per track; Locale.ROOT keeps the formatted id in ASCII digits inside the
            // selection string.
            Cursor curp = db.query(
                    "way_points",
                    wayPointColumns,
                    String.format( Locale.ROOT, "%s='%d'", new Object[] { "track_id", track.getId()} ),
                    null,
                    null,
                    null,
                    null );
            while(curp.moveToNext()) {
                double latitude = curp.getDouble( 0 );
                double longitude = curp.getDouble( 1 );
                // Coordinates are narrowed to float for the waypoint, so some precision of the
                // stored doubles is lost.
                GPXWayPoint wp = new GPXWayPoint((float)latitude, (float)longitude);
                wp.setName(curp.getString(2));
                wp.setDescription(curp.getString(3));
                wp.setElevation(curp.getFloat(4));
				wp.setType(curp.getString(5));
				wp.setIcon(curp.getInt(6));
				wp.setLink	(curp.getString(7));
                wp.setId(curp.getInt(8) );
                wp.setRouteLinked();

                track.wayPoints.add(wp);
                wp.fixResource();
            }
            curp.close();
            // Drops waypoints whose type is listed in GPXWayPoint.IGNORED_TYPES.
            track.removeNonAutoRouteGPX();
            loadedTracks.add( track );
		}
		cur.close();
		return loadedTracks;
	}

	/**
	 * Guards loadPoints from reading the rows twice; set true by the constructor for tracks under
	 * construction.
	 */
	private boolean pointsLoaded;

	@Override
	public void loadPoints() {
		// When there is no database the flag stays false, so a later call retries.
		synchronized ( lock ) {
			if ( pointsLoaded )
				return;
			SQLiteDatabase db = VTMLocalDataSource.getInstance().getDb();
			if ( db == null ) {
				return;
			}
			String[] LINE_POINT_COLUMNS = new String[] { "latitude", "longitude", "type", "distance", "id", "country_code" };
			String[] TAP_POINT_COLUMNS = new String[] { "latitude", "longitude", "object_id", "distance", "line_point" };

			Cursor cur = db.query(
					"line_points_tracks",
					LINE_POINT_COLUMNS,
					String.format( Locale.ROOT, "%s='%d'", new Object[] { "track_id", id } ),
					null,
					null,
					null,
					null );
			// Maps each line point's row id to the object built for it, so tap rows can find their
			// anchor through the line_point column.
			Map<Integer, VTMLinePoint> tempTrackPoints = new HashMap<>();
			// Start, day and end points in the order read; used as anchors for tap rows whose
			// line_point id matches no loaded point.
			Deque<VTMLinePoint> significantPoints = new LinkedList<>( );
			int rType;
			VTMLinePoint lp;
			double latitude, longitude;
			int n = 0;
			boolean isAutoRoute = true;
			while ( cur.moveToNext() ) {
				latitude = cur.getDouble( 0 );
				longitude = cur.getDouble( 1 );
				rType = cur.getInt( 2 );
				// The stored type is an ordinal of PointType; a value outside its range throws
				// ArrayIndexOutOfBoundsException.
				switch (PointType.values()[ rType ]) {
				case ROUTE_START_POINT:
					lp = new StartPoint( latitude, longitude );
					significantPoints.add( lp );
                    lp.setCountry(Country.resolve(cur.getString(5)));
					break;
				case ROUTE_DAY_POINT:
					// Day points are numbered 1, 2, 3 in the order the rows arrive.
					lp = new DayPoint( latitude, longitude, cur.getDouble( 3 ), ++n );
					significantPoints.add( lp );
                    lp.setCountry(Country.resolve(cur.getString(5)));
					break;
				case ROUTE_END_POINT:
					lp = new EndPoint( latitude, longitude, cur.getDouble( 3 ) );
					significantPoints.add( lp );
                    lp.setCountry(Country.resolve(cur.getString(5)));
					break;
				default:
					// only a simple first or last point marks a non auto route track
					if ( trackPoints.isEmpty() ) {
						lp = new StartPoint( latitude, longitude );
						isAutoRoute = false;
					} else if ( cur.isLast() ) {
						// A simple last row becomes an end point carrying the track's current
						// distance field.
						lp = new EndPoint( latitude, longitude, distance );
						isAutoRoute = false;
					} else {
						lp = new VTMLinePoint( latitude, longitude );
					}
					break;
				}
				tempTrackPoints.put( cur.getInt( 4 ), lp );
				// A point equal to the only point already in the list is skipped, and on the last
				// row trailing equal points are removed first; rows A, A, B, B give the list A, B.
				if ( !( trackPoints.size() == 1 && trackPoints.getLast().equals( lp ) ) ) {
					if ( cur.isLast() )
						while ( !trackPoints.isEmpty() && lp.equals( trackPoints.getLast() ) ) {
							trackPoints.removeLast();
						}
					trackPoints.add( lp );
				}
			}
			cur.close();
			
			// Stays true only if neither the first nor the last row was a simple point.
			this.isAutoRoute = isAutoRoute;

			cur = db.query(
					"tap_points_tracks",
					TAP_POINT_COLUMNS,
					String.format( Locale.ROOT, "%s='%d'", new Object[] { "track_id", id } ),
					null,
					null,
					null,
					null );
			while ( cur.moveToNext() ) {
				latitude = cur.getDouble( 0 );
				longitude = cur.getDouble( 1 );
				String name = null;
				if ( !cur.isNull( 2 ) ) {
					name = cur.getString( 2 );
				}
				// With no matching line point the next significant point is taken; if none are
				// left, removeFirst throws NoSuchElementException.
				lp = tempTrackPoints.get( cur.getInt( 4 ) );
				if ( lp == null ) {
					lp = significantPoints.removeFirst();
				}
				InfoLinePoint ilp = new InfoLinePoint( latitude, longitude, name, cur.getDouble( 3 ), lp );
				infoPoints.put( lp, ilp );
			}
			cur.close();
			// The id map is needed only while the tap rows are read.
			tempTrackPoints.clear();
			this.pointsLoaded = true;
		}
	}
	
	@Override
	public void save() {
        VTMLocalDataSource dataSource = VTMLocalDataSource.getInstance();
		SQLiteDatabase db = dataSource.getDb();
		if ( db == null ) {
			return;
		}
		// getFirstPoint and getLastPoint throw NoSuchElementException on an empty track, so save
		// needs at least one point.
		start = getFirstPoint();
		finish = getLastPoint();
        // Country lookup runs before the transaction so the header row always has both codes.
        if(!start.hasCountry()){
            dataSource.calculateCountry(start);
        }
        if(!finish.hasCountry()) {
            dataSource.calculateCountry(finish);
        }
		ContentValues map = new ContentValues();
		db.beginTransaction();
		map.put( "name", name );
		map.put( "start_latitude", start.getLatitude() );
		map.put( "start_longitude", start.getLongitude() );
        map.put( "start_country_code", start.getCountry().getCountryCode());
		map.put( "finish_latitude", finish.getLatitude() );
		map.put( "finish_longitude", finish.getLongitude() );
        map.put( "finish_country_code", finish.getCountry().getCountryCode() );
		id = db.insert( "tracks", null, map );
		map.clear();
		synchronized ( lock ) {
			HashMap<VTMLinePoint, Long> trackPointIds = new HashMap<>();
			for ( VTMLinePoint tp : trackPoints ) {
				map.put( "track_id", id );
				map.put( "latitude", tp.getLatitude() );
				map.put( "longitude", tp.getLongitude() );
				// A non auto route stores every point as simple; loadPoints then turns its first
				// and last rows into start and end points and marks it non auto route.
				if ( isAutoRoute ) {
					map.put( "type", tp.getPointType().ordinal() );
					if ( tp instanceof DistanceLabeledPoint ) {
						map.put( "distance", ( (DistanceLabeledPoint) tp ).getDistance() );
					}
					// Only point types with an ordinal below 3 carry a country code; loadPoints
					// reads the column only for start, day and end rows.
					if ( tp.getPointType().ordinal() < 3 ) {
                        if(!tp.hasCountry()) {
                            dataSource.calculateCountry(tp);
                        }
						map.put( "country_code", tp.getCountry().getCountryCode() );
					}
				} else {
					map.put( "type", PointType.ROUTE_SIMPLE_POINT.ordinal() );
				}
				long tpId = db.insert( "line_points_tracks", null, map );
				map.clear();
				// Row ids are kept per point so the info point rows below can store them as
				// line_point; equal points share one key and keep the last id.
				trackPointIds.put( tp, Long.valueOf( tpId ) );
			}
			for ( VTMLinePoint tp : infoPoints.keySet() ) {
				InfoLinePoint ilp = infoPoints.get( tp );
				map.put( "latitude", ilp.getLatitude() );
				map.put( "longitude", ilp.getLongitude() );
				map.put( "distance", ilp.getDistance() );
				map.put( "track_id", id );
				// An info point whose line point is not in the list gets a null line_point, and
				// loadPoints then anchors it to the next significant point.
				map.put( "line_point", trackPointIds.get( tp ) );
				if ( ilp.objectIdIsValid() ) {
					map.put( "object_id", ilp.getNode() );
				}
				db.insert( "tap_points_tracks", null, map );
				map.clear();
			}

			for ( GPXWayPoint wp : wayPoints ) {
				// Marks every saved waypoint the same way loadTracks marks waypoints read back.
				wp.setRouteLinked();
				map.put( "track_id", id );
				map.put( "name", wp.getName() );
				map.put( "description", wp.getDescription() );
				map.put( "type", wp.getType() );
				map.put( "latitude", wp.getLatitude() );
				map.put( "longitude", wp.getLongitude() );
				map.put( "elevation", wp.getElevation() );
				map.put( "icon", wp.getIconIndex() );
				map.put( "link", wp.getLink() );
				db.insert("way_points", null, map);
				map.clear();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		this.isUnderConstruction = false;
	}
	
	/**
	 * Reverses the point order, then recomputes leg distances and day numbers and swaps start and
	 * end markers; for S 10 km D 5 km E, the result is start E, day 1 at 5 km, and end S at 10 km.
	 */
	public void reverse() {
		synchronized ( lock ) {
			Collections.reverse( trackPoints );
			VTMLinePoint prevPoint = null;
			double dist = 0;
			int n = 0;
			ListIterator<VTMLinePoint> it = trackPoints.listIterator();
			while ( it.hasNext() ) {
				VTMLinePoint tp = it.next();
				if ( prevPoint != null ) {
					// Distance accumulates since the last day or start boundary, which is what a
					// day or end point stores.
					dist += prevPoint.kilometersTo( tp );
				}
				switch ( tp.getPointType() ) {
				case ROUTE_SIMPLE_POINT:
					break;
				case ROUTE_DAY_POINT:
					( (DayPoint) tp ).setDistance( dist );
					// The day's leg is closed, so counting restarts for the next leg.
					dist = 0;
					( (DayPoint) tp ).setNumber( ++n );
					break;
				case ROUTE_END_POINT:
					// Start and end markers are new objects, so the info point is moved to the new
					// key and pointed at the new object.
					StartPoint startPoint = new StartPoint( tp );
					InfoLinePoint ip = infoPoints.remove( tp );
					it.set( startPoint );
					if ( ip != null ) {
						ip.setReference( startPoint );
						infoPoints.put( startPoint, ip );
					}
					break;
				case ROUTE_START_POINT:
					EndPoint endPoint = new EndPoint( tp, dist );
					ip = infoPoints.remove( tp );
					it.set( endPoint );
					if ( ip != null ) {
						ip.setReference( endPoint );
						infoPoints.put( endPoint, ip );
					}
					dist = 0;
					break;
				default:
					break;
				}
				// The original object is kept as the previous point; it has the same coordinates
				// as its replacement, so distances are unchanged.
				prevPoint = tp;
			}
			// The distance field is not recomputed, since reversing keeps the total length.
			this.reversed = !this.reversed;
			start = trackPoints.getFirst();
			finish = trackPoints.getLast();
		}
	}
	
	public boolean isReversed() {
		return reversed;
	}

	public VTMLinePoint getFirstPoint() {
		synchronized ( lock ) {
			return trackPoints.getFirst();
		}
	}
	
	public VTMLinePoint getLastPoint() {
		synchronized ( lock ) {
			return trackPoints.getLast();
		}
	}

	/**
	 * Builds a track from the document's first GPX track; each segment becomes a leg ending in a
	 * day point numbered by segment, or an end point for the last segment, and that point stores
	 * the kilometers of its leg. Segments A, B, C one km apart then D 0.5 km on and E one km
	 * further give day 1 at 2 km and end at 1.5 km. Any exception, for example no track or an
	 * empty segment, is printed and null is returned.
	 */
	public static VTMTrack parse( GPXDocument doc, boolean isAutoRoute ) {
		try {
			VTMTrack track = new VTMTrack(true);
			track.isAutoRoute = isAutoRoute;
			GPXTrack gpxTrack = doc.getTracks().get( 0 );
			track.name = gpxTrack.getName() != null ? gpxTrack.getName() : "";
			ArrayList<GPXSegment> segments = gpxTrack.getSegments();
			ArrayList<GPXTrackPoint> gpxPoints;
			// The distance from this point to the first point is zero, so the first addition to
			// distance adds nothing.
			VTMLinePoint neutralPoint = new VTMLinePoint( segments.get( 0 ).getTrackPoints().get( 0 ) );
			int lastSeg = segments.size() - 1;
			int i, k;
			GPXTrackPoint pt;
			double neutralDist = 0;
			VTMLinePoint lastPoint = neutralPoint;

			for ( int s = 0; s < segments.size(); s ++ ) {
				gpxPoints = segments.get(s).getTrackPoints();
				k = gpxPoints.size()-1;
				VTMLinePoint firstPoint;
				pt = gpxPoints.get(0);
				if ( s == 0 ) {
					firstPoint = new StartPoint( pt );
				} else {
					firstPoint = new VTMLinePoint( pt.getLatitude(), pt.getLongitude() );
				}
				// The gap from the previous leg's end to this segment's first point counts toward
				// this leg.
				track.distance += MathUtils.distanceInKilometers( lastPoint, firstPoint );
				track.trackPoints.add( firstPoint );
				lastPoint = firstPoint;
				// Runs over the inner points only; a one-point segment adds that point twice, as
				// first and as last.
				for (i = 1; i < k; i ++) {
					pt = gpxPoints.get(i);
					firstPoint = new VTMLinePoint( pt );
					track.distance += MathUtils.distanceInKilometers( lastPoint, firstPoint );
					track.trackPoints.add( firstPoint );
					lastPoint = firstPoint;
				}
				pt = gpxPoints.get( k );
				if ( s == lastSeg ) {
					lastPoint = new EndPoint( pt.getLatitude(), pt.getLongitude() );
				} else {
					lastPoint = new DayPoint( pt.getLatitude(), pt.getLongitude() );
					( (DayPoint) lastPoint ).setNumber( s + 1 );
				}
				track.trackPoints.add( lastPoint );
				// Here firstPoint holds the segment's last inner point, or its first point if
				// there are none.
				track.distance += MathUtils.distanceInKilometers( firstPoint, lastPoint );
				( (DistanceLabeledPoint) lastPoint ).setDistance( track.distance - neutralDist );
				// Remembers the running total so the next leg's distance is measured from here.
				neutralDist = track.distance;
			}
            track.wayPoints.addAll(doc.getWayPoints());
            // Waypoints from the document are filtered the same way loadTracks filters stored
            // ones.
            track.removeNonAutoRouteGPX();
			return track;
		} catch ( Throwable ex ) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads points from the first LineString element's coordinates children and the name from the
	 * first name element; any exception returns null. Every point is a simple line point, and
	 * coordinates are read as longitude then latitude.
	 */
	public static VTMTrack parse( String text ) {
		VTMTrack track = new VTMTrack(false);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities are turned off where the parser supports it; otherwise the error
			// is ignored and parsing goes on.
			dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		} catch ( ParserConfigurationException ignored ) {
			// parser does not support these features
		}
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			StringReader reader = new StringReader( text );
			InputSource source = new InputSource( reader );
			Document d = db.parse( source );
			Element de = d.getDocumentElement();
			NodeList nodeListLineString = de.getElementsByTagName( "LineString" );
			NodeList nodeListName = de.getElementsByTagName( "name" );
			NodeList nodeListMultiGeometry = de.getElementsByTagName( "MultiGeometry" );
			Node child;
			NodeList nodeListChild = nodeListLineString.item( 0 ).getChildNodes();
			String [] points, coord;
			int i, k;
			if ( nodeListLineString.getLength() == 0 ) {
				return null;
			} 
			k=  nodeListLineString.item( 0 ).getChildNodes().getLength();
			int length = nodeListMultiGeometry.getLength();
			Log.i( "log", " nodeListLineStringSize " + k );
			Log.i( "log", " nodeListMultiGeometry " + length );
			
			track.name = nodeListName.item( 0 ).getTextContent();
			for ( i = 0; i <  k ; i ++ ) {
				child = nodeListChild.item(i);
				Log.i( "log","nodos del primer for" +child.getNodeName() );
				if ( child.getNodeName().equalsIgnoreCase( "coordinates" ) ) {
					// With a MultiGeometry element present, tuples are split by newline and only
					// three-value tuples are kept; otherwise they are split on any whitespace and
					// every tuple needs at least two values.
					if ( length > 0 ) {
						Log.i( "log","vamos a esplir /n" );
						points  = child.getTextContent().split( "\n" );
						Log.i( "log","vamos a insertar los puntos" );
						for( String s : points ) {
							coord = s.split(",");
							if ( coord.length == 3 ) {
								track.trackPoints.add( new VTMLinePoint( Double.parseDouble( coord[1] ), Double.parseDouble( coord[0] ) ) );
							}
							Log.i( "log","terminamos los puntos" );
						}
					} else {
						Log.i( "log","vamos a esplir esacio" );
						points = child.getTextContent().trim().split( "\\s+" );
						Log.i( "log"," terminamos split" );
						Log.i( "log","vamos a insertar los puntos" );
						for ( String s : points ) {
							coord = s.split( "," );
							track.trackPoints.add( new VTMLinePoint( Double.parseDouble( coord[1] ), Double.parseDouble( coord[0] ) ) );
						}
					}
				}
				
			}
			// Sets distance from the new points; the last point is simple, so no point gets a
			// label.
			track.calculateDistance();

		} catch ( Exception ex ) {
			return null;
		}
		return track;
	}
		
	/**
	 * Sums kilometers between consecutive points into distance; an empty list gives 0, and a
	 * distance-labeled last point also receives the total.
	 */
	public void calculateDistance() {
		synchronized ( lock ) {
			distance = 0;
			ListIterator<VTMLinePoint> it = trackPoints.listIterator();
			VTMLinePoint last = null;
			if ( it.hasNext() ) {
				last = it.next();
			}
			VTMLinePoint pt;
			while ( it.hasNext() ) {
				pt = it.next();
				distance += MathUtils.distanceInKilometers( pt, last );
				last = pt;
			}
			if ( last != null  &&  last instanceof DistanceLabeledPoint ) {
				( (DistanceLabeledPoint) last ).setDistance( distance );
			}
		}
	}
	
	public void setName( String name ) {
		this.name = name;
	}

	public boolean hasEndPoint() {
		synchronized ( lock ) {
			return !trackPoints.isEmpty() && trackPoints.getLast() instanceof EndPoint;
		}
	}

	/**
	 * Appends as is; distance and markers are not updated.
	 */
	public void addPoint(VTMLinePoint point) {
		synchronized ( lock ) {
			trackPoints.add(point);
		}
	}
		
	/**
	 * Only map points that are a Reference become info points, storing the kilometers from tp and
	 * replacing any info point already held for tp.
	 */
	public void addInfoPoint( VTMLinePoint tp, MapPoint ip ) {
		synchronized ( lock ) {
			if ( ip instanceof Reference ) {
				Reference ref = (Reference) ip;
				infoPoints.put( tp, new InfoLinePoint( ip, ref.getNode(), tp.kilometersTo( ip ), tp ) );
			}
		}
	}
	
	@Override
	public String toString() {
		return String.format( Locale.ROOT, "Track name=\"%s\" id=\"%d\" points=\"%d\" reversed=\"%s\"", new Object[] {name, Long.valueOf( id ), trackPoints.size(), reversed ? "Y" : "N"} );
	}
	
	public boolean isUnderConstruction() {
		return isUnderConstruction;
	}
	
	public boolean isMadeFromAutoRoute() {
		synchronized ( lock ) {
			return isAutoRoute;
		}
	}
	
	/**
	 * Writes this track through VTMTrackFileBuilder under the FileBuilder root directory.
	 */
	public void exportToSD() {
		VTMTrackFileBuilder.writeFile( FileBuilder.getRoot().getAbsolutePath(), this );
	}
	
	/**
	 * Cuts the list back to until, appends the route's points and until2, then merges the route's
	 * typed waypoints, each indexed at until2's position.
	 */
	public void replaceFrom( VTMLinePoint until, VTMRoute route, VTMLinePoint until2 ) {
        synchronized (lock) {
            removeUntil(until);
            trackPoints.addAll(route.points);
            trackPoints.add(until2);
            int indexLast = trackPoints.size() - 1;

            // Latest watercourse waypoint already in the track; route watercourses with its name,
            // or with no name, are skipped.
            GPXWayPoint lastWatercourse = null;
            if(!wayPoints.isEmpty()){
                ListIterator<GPXWayPoint> swl = wayPoints.listIterator(wayPoints.size());
                while(swl.hasPrevious()){
                    GPXWayPoint prwl = swl.previous();
                    if("poi_watercourse".equals(prwl.getType())) {
                        lastWatercourse = prwl;
                        break;
                    }
                }
            }
            // Feature node ids already present, used to keep one waypoint per feature except
            // watercourses.
            Set<Object> featureNodeIds = new HashSet<>();
            for(GPXWayPoint gwp: wayPoints){
                featureNodeIds.add(gwp.getFeatureNodeId());
            }
            for (GPXWayPoint gwp : route.wayPoints) {
                String type = gwp.getType();
                if(type != null && type.length() > 0) {
                    boolean isWatercourse = "poi_watercourse".equals(gwp.getType());
                    if(lastWatercourse != null && isWatercourse) {
                        if(gwp.getName() != null && !gwp.getName().equals(lastWatercourse.getName())) {
                            // Once a differently named watercourse arrives the reference is
                            // cleared and not replaced, so every later watercourse in this route
                            // is added.
                            lastWatercourse = null;
                        } else {
                            continue;
                        }
                    }
                    if(isWatercourse || !featureNodeIds.contains(gwp.getFeatureNodeId())) {
                        if (!isWatercourse) featureNodeIds.add(gwp.getFeatureNodeId());
                        gwp.setIndex(indexLast);
                        wayPoints.add(gwp);
                    }
                }
            }
        }
	}

	public double getDistance() {
		return distance;
	}
	
	public void setDistance( double d ) {
		distance = d;
	}

	/**
	 * Returns the index of the nearest point within 0.3 km of from, or -1 for null or when no
	 * point is that close.
	 */
	public int closestPointIndex( @Nullable GeoPoint from ) {
		if ( from == null ) {
			return -1;
		}
		int result = -1;
		synchronized ( lock ) {
			double minDist = Double.MAX_VALUE;
			ListIterator<VTMLinePoint> it = trackPoints.listIterator();
			int n;
			double dist;
			while ( it.hasNext() ) {
				n = it.nextIndex();
				dist = MathUtils.distanceInKilometers( it.next(), MapPointImpl.of( from ) );
				if ( dist < minDist  &&  dist <0.3 ) {
					minDist = dist;
					result = n;
				}
			}
		}
		return result;
	}

	/**
	 * Sums kilometers from the first point until it reaches the very object until, compared by
	 * reference; if until is not in the list the whole length is returned.
	 */
	public double distanceUntil( GeoPoint until ) {
		double result = 0;
		synchronized ( lock ) {
			ListIterator<VTMLinePoint> it = trackPoints.listIterator();
			VTMLinePoint lastPoint = null;
			if ( it.hasNext() ) {
				lastPoint = it.next();
			} else {
				return 0;
			}
			while ( it.hasNext() && lastPoint != until ) {
				VTMLinePoint nextPoint = it.next();
				result += nextPoint.kilometersTo( lastPoint );
				lastPoint = nextPoint;
			}
		}
		return result;
	}
	
	/**
	 * Starts from proyectionDist, subtracts the legs up to index fromIndex+1 and adds the gap from
	 * the last visited point to from; reaching until returns 0. With proyectionDist 10, fromIndex
	 * 0 and a 2 km first leg, it returns 8 plus the distance from point 1 to from. An empty list
	 * throws NoSuchElementException.
	 */
	public double remainingDistance( GeoPoint from, int fromIndex, double proyectionDist, GeoPoint until ) {
		double result;
		synchronized ( lock ) {
			ListIterator<VTMLinePoint> it = trackPoints.listIterator();
			result = proyectionDist;
			VTMLinePoint lastPoint;
			lastPoint = it.next();
			while ( it.hasNext()  &&  it.nextIndex() <= fromIndex+1 ) {
				VTMLinePoint p1 = it.next();
				if ( p1 == until ) {
					return 0;
				}
				result -= p1.kilometersTo( lastPoint );
				lastPoint = p1;
			}
			result += lastPoint.kilometersTo( MapPointImpl.of( from ) );
		}
		return result;
	}

	/**
	 * Pops points from the end until the very object until is last; if until is not in the list
	 * the list empties. Info points of removed points are dropped too.
	 */
	public void removeUntil( VTMLinePoint until ) {
		synchronized (lock) {
            while (!trackPoints.isEmpty() && trackPoints.getLast() != until) {
                VTMLinePoint lp = trackPoints.removeLast();
                if (infoPoints.containsKey(lp)) {
                    infoPoints.remove(lp);
                }
            }
            int lastInd = trackPoints.size() - 1;
            // Trims waypoints only from the end of the list, so they are expected to be in
            // ascending index order.
            while (!wayPoints.isEmpty() && wayPoints.getLast().getIndex() > lastInd) {
                wayPoints.removeLast();
            }
        }
	}
	
	/**
	 * A live view of the map's values, read without the lock.
	 */
	public Collection<InfoLinePoint> getInfoPoints() {
		return infoPoints.values();
	}

	@Nullable
	public InfoLinePoint getInfoPointOf( VTMLinePoint tp ) {
		return infoPoints.get( tp );
	}

	/**
	 * Once set, start is kept, so after loadTracks it stays the point built from the header row
	 * even when loadPoints adds points.
	 */
	public VTMLinePoint getStart() {
		if ( start == null ) {
			start = getFirstPoint();
		}
		
		return start;
	}

	public VTMLinePoint getFinish() {
		if ( finish == null ) {
			finish = getLastPoint();
		}
		return finish;
	}

	@Override
	public void removeNonAutoRouteGPX(){
		Iterator<GPXWayPoint> ws = wayPoints.iterator();
		while(ws.hasNext()){
			GPXWayPoint wayPoint = ws.next();
			String type = wayPoint.getType();
			if (type != null && type.length() > 0) {
				if(GPXWayPoint.IGNORED_TYPES.contains(type)) {
					ws.remove();
				}
			}
		}
	}

	@Override
	public LinkedList<GPXWayPoint> getWayPoints() {
		return wayPoints;
	}
}
