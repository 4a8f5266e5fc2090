/*
 * Loads the routing graph of check points and ways from an SQLite database and answers position
 * lookups on it. Each schema version is a nested subclass: newInstance builds one reflectively
 * from its class and then calls its load. Every load reads check points before ways, because each
 * way looks up its source and target by id in the check point map. The two id-keyed maps are the
 * shared state. Later calls fetch a way's raw points or snap a position to the nearest stored
 * point; V4 reuses V1's queries, and V5 reads packed or E6 integer coordinates.
 */
package de.calvania.specialpro.layer.autoroute;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.MathUtils;
import de.calvania.specialprostd.database.GraphDataSource;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.oscim.core.GeoPoint;

public abstract class Graph {
	private static final Logger log = Logger.getLogger(Graph.class);

	/**
	 * Keyed by database id, so a repeated id replaces the earlier entry and the counts reflect
	 * distinct ids.
	 */
	private Map<Integer, CheckPoint> checkPointList = new TreeMap<>();
	private Map<Integer, Way> wayList = new TreeMap<>();

	Graph() {}

	final CheckPoint getCheckPoint(int id) {
		return this.checkPointList.get(id);
	}

	final Way getWay(int id) {
		return this.wayList.get(id);
	}

	abstract void load(SQLiteDatabase db) throws SQLiteException;

	/**
	 * Puts every loaded check point back to the largest double so values from an earlier pass do
	 * not carry into the next.
	 */
	public final void resetDistances() {
		for (CheckPoint checkPoint : checkPointList.values()) {
			checkPoint.shortestDistance = Double.MAX_VALUE;
		}
	}

	final void addCheckPoint(CheckPoint checkPoint) {
		this.checkPointList.put(checkPoint.getId(), checkPoint);
	}

	final void addWay(Way way) {
		this.wayList.put(way.getId(), way);
	}

	final int wayCount() {
		return this.wayList.size();
	}

	public final int checkPointCount() {
		return this.checkPointList.size();
	}

	/**
	 * Lädt die rohen Koordinaten für die Punkte in den Strecken.
	 */
	public final void loadPoints() {
		// Visits ways in ascending id order, as TreeMap iterates.
		for (Way way : wayList.values()) {
			way.loadPoints();
		}
	}

	public abstract LinePoint getNearestPoint(LinePoint point, double maxAbsDist);

	public abstract LinkedList<LinePoint> getWayPoints(SQLiteDatabase db, Way way);

	/**
	 * Erzeugt einen Graphen der angegebenen Version und lädt ihn aus der Datenbank.
	 * Liefert null, falls das Laden fehlschlägt.
	 */
	public static <T extends Graph> Graph newInstance(SQLiteDatabase db, Class<T> graph) {
		Graph instance = null;
		try {
			// Needs a no-argument constructor that reflection can reach; each nested version has
			// the implicit public one.
			instance = graph.newInstance();
			instance.load(db);
			return instance;
		} catch (Throwable t) {
			final String version;
			// instance is still null when construction itself failed, so the class's simple name
			// is logged instead.
			if (instance != null)
				version = instance.getVersion();
			else
				version = graph.getSimpleName();
			log.error("Unable to load Graph as %s: %s", version, t.getMessage());
			t.printStackTrace();
			return null;
		}
	}

	protected abstract String getVersion();

	public static class V1 extends Graph {

		@Override
		public LinkedList<LinePoint> getWayPoints(SQLiteDatabase db, Way way) {
			LinkedList<LinePoint> pointList = new LinkedList<>();
			// Each row is one point of the given way, in whatever order SQLite returns, since the
			// query has no ORDER BY.
			Cursor cP = db.rawQuery("SELECT lat,lon from points where way=" + way.getId(), null);
			// getCount is checked first because the do-while would otherwise read from an empty
			// cursor.
			if(cP.getCount() > 0) {
				cP.moveToFirst();
				do {
					LinePoint pT = new LinePoint(cP.getDouble(0), cP.getDouble(1), way);
					pointList.add(pT);
				} while(cP.moveToNext());
			}
			cP.close();
			return pointList;
		}

		@Override
		public LinePoint getNearestPoint(LinePoint p, double maxAbsDist) {
			// maxAbsDist is multiplied by 1000 and used as the offset from p along four bearings,
			// and the four results bound a box. For example, 0.5 gives offsets of 500 toward 0,
			// 90, 180 and 270 degrees.
			final double meterMax = maxAbsDist * 1000;
			GeoPoint startNorth = MathUtils.derivePosition(p, meterMax, 0);
			GeoPoint startEast = MathUtils.derivePosition(p, meterMax, 90);
			GeoPoint startSouth = MathUtils.derivePosition(p, meterMax, 180);
			GeoPoint startWest = MathUtils.derivePosition(p, meterMax, 270);
			// The comparisons are strict, so a point lying exactly on a box edge is skipped. The
			// query runs on the GraphDataSource singleton's database, not on a passed one.
			String where = "lat > " + String.valueOf(startSouth.getLatitude()) + " AND lat < " + String.valueOf(startNorth.getLatitude()) +
					" AND lon < " + String.valueOf(startEast.getLongitude()) + " AND lon > " + String.valueOf(startWest.getLongitude());
			GraphDataSource gds = GraphDataSource.getInstance();
			String query = "SELECT lat,lon,way from points where " + where;
			Log.d("GraphDataSource", query);
			Cursor cP = gds.db.rawQuery(query, null);

			LinePoint nearest = null;
			double minDist = Double.MAX_VALUE;
			if(cP.moveToFirst()) {
				do {
					LinePoint pT = new LinePoint(cP.getDouble(0), cP.getDouble(1), this.getWay(cP.getInt(2)));
					double dist = pT.distanceTo(p);
					// Strict greater-than keeps the earliest row on ties; an empty result leaves
					// nearest null.
					if(minDist > dist) {
						nearest = pT;
						minDist = dist;
					}
				} while(cP.moveToNext());
			}
			cP.close();
			if (nearest == null) {
				return null;
			}
			// The chosen stored point is run through processBlock, and derivePosition with p then
			// produces the returned point.
			nearest.processBlock();
			return nearest.derivePosition(p);
		}

		@Override
		void load(SQLiteDatabase db) throws SQLiteException {
			Cursor cursor = db.rawQuery("select id,lat,lon from check_points", null);
			CheckPoint checkPoint;
			while(cursor.moveToNext()) {
				checkPoint = new CheckPoint(cursor.getInt(0), cursor.getDouble(1), cursor.getDouble(2));
				addCheckPoint(checkPoint);
			}
			cursor.close();
			// The joins fetch each way's first and last stored points through way_ends, which
			// gives the way's end coordinates.
			cursor = db.rawQuery("select ways.id,parent,target,distance,first.lat,first.lon,last.lat,last.lon from ways join way_ends AS ends on ways.id=ends.way JOIN points AS first ON beg_point=first.id JOIN points AS last ON end_point=last.id", null);
			while(cursor.moveToNext()) {
				// getCheckPoint returns null for an id missing from check_points, and the way is
				// then built with that null end.
				CheckPoint source = getCheckPoint(cursor.getInt(1));
				CheckPoint goal = getCheckPoint(cursor.getInt(2));
				Way way = new Way(cursor.getInt(0), source, goal, true, cursor.getDouble(3));
				addWay(way);
				// setLimits runs after addWay on the same object, so the mapped way carries the
				// limits.
				way.setLimits(new LinePoint(cursor.getDouble(4), cursor.getDouble(5)), new LinePoint(cursor.getDouble(6), cursor.getDouble(7)));
			}
			cursor.close();
			Log.d("Graph", "wayCount: " + wayCount());
			Log.d("Graph", "cpCount: " + checkPointCount());
		}

		@Override
		protected String getVersion() {
			return "V1";
		}

		@Override
		public String toString() {
			return "Graph V1";
		}
	}

	public static class V4 extends V1 {

		@Override
		void load(SQLiteDatabase db) throws SQLiteException {
			// Differs from V1 in two ways: check points also carry a country code column, and ways
			// store their end coordinates directly, so no joins are needed.
			Cursor cp = db.rawQuery("select id,lat,lon,cc from check_points", null);
			CheckPoint checkPoint;
			while(cp.moveToNext()) {
				checkPoint = new CheckPoint(cp.getInt(0), cp.getDouble(1), cp.getDouble(2));
				// Country.resolve turns the cc text into the point's Country.
				checkPoint.setCountry(Country.resolve(cp.getString(3)));
				addCheckPoint(checkPoint);
			}
			cp.close();
			cp = db.rawQuery("select id,parent,target,distance,b_lat,b_lon,e_lat,e_lon from ways", null);
			while(cp.moveToNext()) {
				CheckPoint source = getCheckPoint(cp.getInt(1));
				CheckPoint goal = getCheckPoint(cp.getInt(2));
				Way way = new Way(cp.getInt(0), source, goal, true, cp.getDouble(3));
				addWay(way);
				way.setLimits(new LinePoint(cp.getDouble(4), cp.getDouble(5)), new LinePoint(cp.getDouble(6), cp.getDouble(7)));
			}
			cp.close();
			Log.d("Graph", "wayCount: " + wayCount());
			Log.d("Graph", "cpCount: " + checkPointCount());
		}

		@Override
		protected String getVersion() {
			return "V4";
		}

		@Override
		public String toString() {
			return "Graph V4";
		}
	}

	public static class V5 extends Graph {

		// Upper 32 bits of the packed coordinate hold the latitude in E6 units
		private static double latitude(long pos) {
			// The shift moves the upper half down, and the int cast reads it as signed, so
			// southern latitudes come out negative. For example, an upper half of 52520000 yields
			// 52.52.
			return ((int)(pos>>32 & 0xFFFFFFFF))/1E6;
		}

		// Lower 32 bits of the packed coordinate hold the longitude in E6 units
		private static double longitude(long pos) {
			// The int cast keeps only the lower 32 bits and reads them as signed, so western
			// longitudes stay negative. For example, a lower half of 13405000 gives 13.405.
			return ((int)(pos & 0xFFFFFFFF))/1E6;
		}

		@Override
		void load(SQLiteDatabase db) throws SQLiteException {
			Cursor cp = db.rawQuery("select id,coords,cc from check_points", null);
			CheckPoint checkPoint;
			while(cp.moveToNext()) {
				// Both coordinates come from the same coords column, which is read twice.
				checkPoint = new CheckPoint(cp.getInt(0), latitude(cp.getLong(1)), longitude(cp.getLong(1)));
				checkPoint.setCountry(Country.resolve(cp.getString(2)));
				addCheckPoint(checkPoint);
			}
			cp.close();
			// Ways store their begin and end positions packed the same way as check points.
			cp = db.rawQuery("select id,parent,target,distance,b_coords,e_coords,single from ways", null);
			while(cp.moveToNext()) {
				CheckPoint source = getCheckPoint(cp.getInt(1));
				CheckPoint goal = getCheckPoint(cp.getInt(2));
				Way way = new Way(cp.getInt(0), source, goal, true, cp.getDouble(3));
				addWay(way);
				long begCoords = cp.getLong(4);
				long endCoords = cp.getLong(5);
				way.setLimits(new LinePoint(latitude(begCoords), longitude(begCoords)), new LinePoint(latitude(endCoords), longitude(endCoords)));
			}
			cp.close();
			Log.d("Graph", "wayCount: " + wayCount());
			Log.d("Graph", "cpCount: " + checkPointCount());
		}

		@Override
		protected String getVersion() {
			return "V5";
		}

		@Override
		public String toString() {
			return "Graph V5";
		}

		@Override
		public LinkedList<LinePoint> getWayPoints(SQLiteDatabase db, Way way) {
			LinkedList<LinePoint> pointList = new LinkedList<>();
			// Coordinates are stored as integers in millionths of a degree and divided by 1E6 to
			// get degrees back.
			Cursor cP = db.rawQuery("SELECT latE6,lonE6 from points where way=" + way.getId(), null);
			while(cP.moveToNext()) {
				LinePoint pT = new LinePoint(cP.getInt(0)/1E6, cP.getInt(1)/1E6, way);
				pointList.add(pT);
			}
			cP.close();
			return pointList;
		}

		@Override
		public LinePoint getNearestPoint(LinePoint p, double maxAbsDist) {
			final double meterMax = maxAbsDist * 1000;
			GeoPoint startNorth = MathUtils.derivePosition(p, meterMax, 0);
			GeoPoint startEast = MathUtils.derivePosition(p, meterMax, 90);
			GeoPoint startSouth = MathUtils.derivePosition(p, meterMax, 180);
			GeoPoint startWest = MathUtils.derivePosition(p, meterMax, 270);
			// Compares E6 integers, matching the columns, so the box edges are the GeoPoints' E6
			// values.
			String where = "latE6 > " + startSouth.latitudeE6 +
					" AND latE6 < " + startNorth.latitudeE6 +
					" AND lonE6 < " + startEast.longitudeE6 +
					" AND lonE6 > " + startWest.longitudeE6;
			GraphDataSource gds = GraphDataSource.getInstance();
			String query = "SELECT latE6,lonE6,way from points where " + where;
			Log.d("GraphDataSource", query);
			Cursor cP = gds.db.rawQuery(query, null);

			LinePoint nearest = null;
			double minDist = Double.MAX_VALUE;
			if(cP.moveToFirst()) {
				do {
					LinePoint pT = new LinePoint(cP.getInt(0)/1E6, cP.getInt(1)/1E6, this.getWay(cP.getInt(2)));
					// fastDistance takes the place of V1's distanceTo; only the ordering of
					// candidates decides which point is picked.
					double dist = MathUtils.fastDistance(pT, p);
					if(minDist > dist) {
						nearest = pT;
						minDist = dist;
					}
				} while(cP.moveToNext());
			}
			cP.close();
			if (nearest == null) {
				return null;
			}
			nearest.processBlock();
			return nearest.derivePosition(p);
		}
	}
}
