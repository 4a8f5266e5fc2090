/*
 * Local SQLite store for the map app. It reads map objects, distance marks and waterway points
 * from the object, object_index and waterway_point tables, and it reads and writes user data:
 * tracks with their line, tap and way points, POIs, ads, company settings and elwis events. Every
 * method works on the one shared SQLiteDatabase handle in mDatabase, which open() obtains once
 * through the helper. Spatial lookups first narrow rows with a latitude/longitude box in SQL and
 * then check the true distance in Java. A track is stored as a tracks row plus child rows keyed by
 * track_id, and loadTrack rebuilds its TrackLine from those rows.
 */
package de.calvania.specialpro.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.models.Company;
import de.calvania.specialpro.models.elwis.ElwisEvent;
import de.calvania.specialpro.models.features.BridgeMark;
import de.calvania.specialpro.models.features.BridgeMarkImpl;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.DistanceMarkImpl;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureImpl;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.map.MapPointImpl;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.models.routes.TrackLine;
import de.calvania.specialpro.models.routes.VTMLinePoint;
import de.calvania.specialpro.models.routes.VTMTrack;
import de.calvania.specialpro.models.routes.WayPoint;
import de.calvania.specialpro.models.routes.WayPointImpl;
import de.calvania.specialpro.utils.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.oscim.core.GeoPoint;
import org.oscim.event.MotionEvent;
import org.oscim.map.ViewController;

/**
 * Instances come either from the lazily created singleton, which opens its own database, or from
 * the public constructor, which wraps a helper and a database that are already open.
 */
public class VTMLocalDataSource {

	/**
	 * Horizontal offset in screen pixels. loadTappedFeature turns it into a distance in meters at
	 * the tapped position, so the search radius follows the map zoom.
	 */
	public static final int TAP_PIXELS = 56;

	/**
	 * Feature types that a tap can hit; loadTappedFeature passes them to loadObjectsByType.
	 */
	private static final FeatureType[] OBJECTS = new FeatureType[] {
			FeatureType.HARBOUR, FeatureType.BRIDGE, FeatureType.LOCK,
			FeatureType.GAS_STATION };

	/**
	 * Shared handle used by every query. It is set by the public constructor or by open(), and
	 * stays null if the first open fails.
	 */
	private SQLiteDatabase mDatabase;
	private DataBaseHelper mHelper;

	/**
	 * Zero means not yet opened. open() calls getWritableDatabase only while this is zero and then
	 * increments it. Nothing shown decrements it, so a successful open happens at most once per
	 * instance, while a failed one leaves it at zero and is retried on the next open().
	 */
	private int connections = 0;
	/**
	 * Lazily created by getInstance; instances made through the public constructor are not stored
	 * here.
	 */
	private static VTMLocalDataSource mLocalDataSource;

	/**
	 * Setting connections to 1 marks the passed database as opened, so a later open() returns it
	 * instead of asking the helper for another one.
	 */
	public VTMLocalDataSource(DataBaseHelper helper, SQLiteDatabase db) {
		this.mDatabase = db;
		this.mHelper = helper;
		connections = 1;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized VTMLocalDataSource getInstance() {
		if (mLocalDataSource == null)
			mLocalDataSource = new VTMLocalDataSource();
		return mLocalDataSource;
	}

	/**
	 * Uses the application context for the helper and opens the database at once, so the instance
	 * is ready after construction unless opening threw.
	 */
	private VTMLocalDataSource() {
		mHelper = new DataBaseHelper(Application.getInstance());
		open();
	}

	/**
	 * Returns mDatabase in every case, which is null if the first open failed. The check and
	 * increment are locked on this instance so that two threads cannot both open.
	 */
	private SQLiteDatabase open() {
		synchronized (this) {
			if (connections == 0) {
				try {
					mDatabase = mHelper.getWritableDatabase();
					connections++;
				} catch (SQLiteException ex) {
					ex.printStackTrace();
				}
			}
		}
		return mDatabase;
	}

	private void close() {
	}

	/**
	 * Stores a per-country flag in the "Calvania-Database" preferences file, keyed by the country
	 * string. commit() writes synchronously, and the database itself is not touched.
	 */
	public void setIsDataAvailable(String country, boolean flag) {
		SharedPreferences pre = Application.getInstance().getSharedPreferences(
				"Calvania-Database", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putBoolean(country, flag);
		editor.commit();
	}

	/**
	 * Removes one country's map data. Index rows and waterway points are deleted first because
	 * both find their rows through subqueries on object; deleting object rows first would leave
	 * those subqueries with nothing to match. Each step catches its own exception, so a failing
	 * step does not stop the later ones, and the three steps are not in one transaction.
	 */
	public void deleteObjects(String countryCode) {

		String deleteObjectSql = "" + "DELETE"
				+ " FROM %1$s"
				+ " WHERE %2$s IN"
				+ " (SELECT %3$s from %4$s WHERE %5$s = ?)";

		String deletePointsSql = "" + "DELETE " + "FROM %1$s "
				+ "WHERE %2$s IN "
				+ "(SELECT %3$s from %4$s WHERE (%5$s = ? AND %6$s = '%7$s'))";
		// Resolves to DELETE FROM object_index WHERE ref IN (SELECT id from object WHERE
		// country_code = ?), with the country code bound as the argument.
		String queryIndex = String.format(deleteObjectSql, "object_index", "ref",
				"id", "object", "country_code");
		// Limits the deletion to points of objects whose type is the waterway code; that code is
		// inserted into the SQL as a literal, while the country code stays a bound argument.
		String queryWPoints = String.format(deletePointsSql, "waterway_point",
				"waterway_id", "id", "object", "country_code",
				"type", FeatureType.WATERWAY.getCode());

		try{
			mDatabase.execSQL(queryIndex, new Object[] { countryCode });
		}catch(SQLException se){
			se.printStackTrace();
		}
		try{
			mDatabase.execSQL(queryWPoints, new Object[] { countryCode });
		}catch (SQLException se){
			se.printStackTrace();
		}
		try{
			mDatabase.delete("object", "country_code= ?", new String[] { countryCode });
		}catch (Exception ee){
			ee.printStackTrace();
		}

	}

	/**
	 * Clears all map data. There is no exception handling, so a failure in one statement skips the
	 * statements after it.
	 */
	public void deleteObjects() {
		mDatabase.execSQL("DELETE FROM object_index");
		mDatabase.execSQL("DELETE FROM waterway_point");
		mDatabase.execSQL("DELETE FROM object");
	}

	public Feature loadTappedFeature(MapPoint position, MotionEvent e,
			ViewController map) {
		// Converts the screen point TAP_PIXELS to the right of the tap into map coordinates. Its
		// distance from position becomes the search radius; for example, a tap at x=100 measures
		// against x=156.
		MapPoint p = MapPointImpl.of(map.fromScreenPoint(e.getX() + TAP_PIXELS, e.getY()));
		return loadTappedFeature(position,
				MathUtils.distanceInMeters(position, p));
	}

	/**
	 * The radius is in meters. The candidates are the OBJECTS types inside the radius, and of
	 * these only the closest is returned. With radius 0, loadObjectsByType applies no radius
	 * filter and returns every object of those types; the distance check then accepts only an
	 * object at exactly this position.
	 */
	public Feature loadTappedFeature(MapPoint position, double radius) {
		List<Feature> items = loadObjectsByType(position, radius, OBJECTS);
		if (!items.isEmpty()) {
			Feature i = MathUtils.closestPositionable(position, items);
			boolean rightDistance = MathUtils.distanceInMeters(position,
					i.getPosition()) <= radius;
			return rightDistance ? FeatureUtils.wrapFeature(i) : null;
		}
		return null;
	}

	public Feature loadNearestFeature(MapPoint center) {
		// With radius 0 there is no distance clause, and maxItems 1 with ordering by dis leaves
		// the single closest object of type B, H or L that has at least one object_index row. With
		// no tags given, varargs passes an empty array, so no tag filter is added.
		List<Feature> items = loadFeatureByTags(center, 0, false, 1,
				null);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * Builds one SQL query over object joined with object_index. It can filter by index tags, by
	 * the type codes B, H and L, by an optional value match on _value and by an optional
	 * squared-coordinate radius around center. Rows are sorted nearest first when center is given,
	 * and the result keeps one feature per node.
	 */
	@SuppressLint("DefaultLocale")
	public List<Feature> loadFeatureByTags(MapPoint center, double radiusNM,
			boolean like, int maxItems, CharSequence query, String... tags) {

		// The radius is squared because dis is a sum of squared coordinate differences, so both
		// sides are compared without a square root. A radiusNM of 0 stays 0 and adds no radius
		// clause.
		double radius = radiusNM / 69.1;

		radius = radius * radius;

		List<Feature> features = new LinkedList<Feature>();

		// Keeps only the first row per node; with ordering by dis, that is the nearest row.
		Set<String> featureIDs = new HashSet<String>();

		// object.id is qualified because the join with object_index makes a bare id ambiguous.
		String[] cloumns = new String[] { "object.id", "node", "type",
				"latitude", "longitude", "tags", "country_code" };

		StringBuilder query_cols = new StringBuilder();
		// Joins the column names with commas, so the list reads "object.id,node,type,...".
		for (int i = 0; i < cloumns.length; i++) {
			if (i == 0)
				query_cols = new StringBuilder(cloumns[i]);
			else
				query_cols.append(",").append(cloumns[i]);
			}

		// form tag list
		List<String> args = new ArrayList<String>();
		// A tag without "=" matches only _key; "a=b" becomes (_key=? AND _value=?) with arguments
		// a and b. Only the first two parts of a split are used. The tag arguments are added
		// before the value argument so that they line up with the placeholder order.
		StringBuilder tags_str = new StringBuilder();
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				if (i != 0) {
					tags_str.append(" OR ");
				}
				String[] a = tags[i].split("=");
				if (a.length <= 1) {
					tags_str.append(String.format(Locale.ROOT, "%s=?", "_key"));
					args.add(tags[i]);
				} else {
					tags_str.append(String.format(Locale.ROOT, "(%s=? AND %s=?)", "_key", "_value"));
					args.add(a[0]);
					args.add(a[1]);
				}
			}
		}

		// form type
		String type_str = String.format("%1$s = '%2$s' OR %1$s = '%3$s' OR %1$s = '%4$s'", "type", "B", "H", "L");

		// form where clause
		StringBuilder where_ = new StringBuilder();
		
		// The type filter always applies. With tags present it is combined with them through AND,
		// and the parentheses keep each OR chain together.
		if(!TextUtils.isEmpty(tags_str.toString())){
			where_ = new StringBuilder("((" + tags_str + ") AND (" + type_str + "))");
		}else{
			where_ = new StringBuilder("(" + type_str + ")");
		}
		
		//form where for value
		if (query != null) {
			if (!TextUtils.isEmpty(where_.toString())) {
				where_.append(" AND ");
			}
			// LIKE is paired with the query wrapped in % on both sides further down, which gives a
			// substring match; otherwise _value must equal the query exactly.
			String c = like ? (String.format(Locale.ROOT, "%s LIKE ?", "_value")) : (String.format(Locale.ROOT, "%s=?", "_value"));
			where_.append(c);
		}

		String orderby = "";
		
		if (center != null) {
			// dis is the squared difference in degrees between the center and each row. For center
			// (50.0, 7.0) and row (50.1, 7.1), dis = 0.01 + 0.01 = 0.02. String.valueOf gives a
			// dot decimal separator whatever the device locale.
			query_cols.append(String.format(", (%s - latitude) * (%s - latitude) + (%s - longitude) * (%s - longitude) AS dis", String.valueOf(center.getLatitude()), String.valueOf(center.getLatitude()), String.valueOf(center.getLongitude()), String.valueOf(center.getLongitude())));
			orderby = "ORDER BY dis ASC";
		}

		// A nonzero radius needs a non-null center, because the alias dis exists in the select
		// list only when a center is given. The Locale.ROOT format keeps a dot decimal: radiusNM
		// 6.91 gives 0.1, squared 0.01, written as "0.010000".
		if (radius != 0) {
			if (!TextUtils.isEmpty(where_.toString())) {
				where_.append(" AND ");
			}
			where_.append("dis < ").append(String.format(Locale.ROOT, "%.6f", (float)radius));
		}

		// The whole condition is wrapped once more, so WHERE applies to the complete AND chain.
		if (!TextUtils.isEmpty(where_.toString())) {
			where_ = new StringBuilder(String.format("WHERE (%s)", where_.toString()));
		}

		String limit = "";
		String query_final = "";
		String search_table = "object";
		if (!TextUtils.isEmpty(where_.toString())) {
			
			// A maxItems of zero or less adds no LIMIT.
			if (maxItems > 0) {
				limit = " LIMIT " + maxItems;
			}

			// Example result: SELECT DISTINCT object.id,... FROM object JOIN object_index ON
			// object.id=ref WHERE (...) ORDER BY dis ASC LIMIT 1. Because of the inner join,
			// objects without any index row are never returned.
			query_final = String
						.format(Locale.ROOT, "SELECT DISTINCT %s FROM %s JOIN %s ON %s=%s %s %s %s"
							,query_cols.toString()
							,search_table
							,"object_index"
							,search_table+".id"
							,"ref"
							,where_.toString()
							,orderby
							,limit);
		} else {
			// Without a where clause only one row is fetched, nearest first when a center is set.
			query_final = String.format(Locale.ROOT, 
						"SELECT %s FROM %s %s LIMIT 1"
						,query_cols.toString()
						,search_table
						,orderby);
		}

		Cursor c = null;
		if (query != null) {
			// The query argument comes last, matching the _value placeholder that ends the where
			// clause.
			String arg = like ? "%" + query + "%" : query.toString();
			args.add(arg);
		}
		if (!args.isEmpty()) {
			c = mDatabase.rawQuery(query_final, args.toArray(new String[args.size()]));
		} else {
			 c = mDatabase.rawQuery(query_final, null);
		}
		
		// getCount() runs the query to its end, so the log shows how many rows matched before the
		// per-node dedupe.
		Log.i("Search", query_final + " $ " + query + " == " + c.getCount());

		c.moveToFirst();
		while (!c.isAfterLast()) {
			// FeatureImpl reads the cursor's current row, so the columns must keep the order of
			// the cloumns array.
			Feature item = FeatureUtils.wrapFeature(new FeatureImpl(c));
			if (!featureIDs.contains(item.getNode())) {
				features.add(item);
				featureIDs.add(item.getNode());
			}
			c.moveToNext();
		}
		
		c.close();
		
		return features;
	}

	public List<Feature> loadFeaturesByValue(CharSequence query,
			MapPoint center, double radius) {
		// Substring search on _value over types B, H and L, capped at 20 results. The radius uses
		// the same squared-degree scaling as radiusNM in loadFeatureByTags.
		return loadFeatureByTags(center, radius, true, 20, query);
	}

	/**
	 * Without types, every non-waterway object is matched; otherwise each type code becomes an
	 * equality test and these are joined with OR. When a center is given and radius is above 0 (in
	 * meters), rows are first limited to a bounding box in SQL and then to the true distance in
	 * Java.
	 */
	@SuppressLint("DefaultLocale")
	public final List<Feature> loadObjectsByType(MapPoint center, double radius,
			FeatureType... types) {
		String[] cloumns = new String[] { "id", "node", "type",
				"latitude", "longitude", "tags", "country_code" };

		List<Feature> result = new LinkedList<Feature>();

		String where = "";

		// without explicit types: everything except waterways
		if (types == null || types.length == 0) {
			where = String.format("%1$s <> '%2$s'", "type", FeatureType.WATERWAY.getCode());
		} else {
			List<String> t = new LinkedList<String>();
			for (FeatureType ft1 : types) {
				t.add(String.format("%1$s = '%2$s'", "type", ft1.getCode()));
			}
			String ft_str = TextUtils.join(" OR ", t);
			
			where = ft_str;
		}

		// A null center or a radius of zero or less turns off both the box and the distance check,
		// and every object of the requested types is returned.
		boolean radiusFilterEnabled = center != null && radius > 0;

		if (radiusFilterEnabled) {

			// Positions at bearings 0, 90, 180 and 270 give the box edges: p3's and p1's latitudes
			// are the lower and upper latitude limits, and p4's and p2's longitudes the lower and
			// upper longitude limits.
			GeoPoint p1 = MathUtils.derivePosition(center, radius, 0);
			GeoPoint p2 = MathUtils.derivePosition(center, radius, 90);
			GeoPoint p3 = MathUtils.derivePosition(center, radius, 180);
			GeoPoint p4 = MathUtils.derivePosition(center, radius, 270);

			// The type conditions go into parentheses after the box, because without them AND
			// would bind only to the first OR term. Rows in the box corners lie farther away than
			// radius and are dropped by the later distance check.
			String subquery = "latitude"
					+ " > " + String.valueOf(p3.getLatitude()) + " AND "
					+ "latitude" + " < "
					+ String.valueOf(p1.getLatitude()) + " AND "
					+ "longitude" + " < "
					+ String.valueOf(p2.getLongitude()) + " AND "
					+ "longitude" + " > "
					+ String.valueOf(p4.getLongitude());

			where = String.format("%1$s AND (%2$s)", subquery, where);
		}

		// All values are literals in the where string, so no selection arguments are passed.
		Cursor c = mDatabase.query("object", cloumns, where, null, null, null, null);
		Feature item = null;
		while (c.moveToNext()) {
			item = FeatureUtils.wrapFeature(new FeatureImpl(c));
			if (radiusFilterEnabled) {
				if (MathUtils.distanceInMeters(item.getPosition(), center) <= radius) {
					result.add(item);
				}
			} else {
				result.add(item);
			}
		}
		c.close();

		return result;
	}

	/**
	 * Each bridge feature found within radius meters is wrapped in a BridgeMarkImpl; the list is
	 * sized to the number of results.
	 */
	public List<BridgeMark> loadBridgeMarks(MapPoint center, double radius) {
		List<Feature> items = loadObjectsByType(center, radius,
				FeatureType.BRIDGE);
		List<BridgeMark> marks = new ArrayList<BridgeMark>(items.size());
		for (Feature i : items) {
			marks.add(new BridgeMarkImpl(i));
		}
		return marks;
	}

	public final List<Feature> loadGasStationsMarks(MapPoint center, double radius) {
		// Gas-station objects within radius meters of center; a null center or a radius of 0 or
		// less returns all of them.
		return loadObjectsByType(center, radius, FeatureType.GAS_STATION);
	}

	/**
	 * Reads only latitude, longitude and tags of distance-mark rows, by column indexes 0 to 2 in
	 * the order of cloumns. Marks for which isValid() is false are dropped whether or not the
	 * radius filter is on.
	 */
	public final List<DistanceMark> loadDistanceMarks(MapPoint center, double radius) {
		String[] cloumns = new String[] { "latitude", "longitude",
				"tags" };

		DistanceMarkImpl dm = null;
		List<DistanceMark> result = new LinkedList<DistanceMark>();

		boolean radiusFilterEnabled = center != null && radius > 0;

		String where = null;
		if (radiusFilterEnabled) {

			GeoPoint p1 = MathUtils.derivePosition(center, radius, 0);
			GeoPoint p2 = MathUtils.derivePosition(center, radius, 90);
			GeoPoint p3 = MathUtils.derivePosition(center, radius, 180);
			GeoPoint p4 = MathUtils.derivePosition(center, radius, 270);

			// The same box test as in loadObjectsByType; it is then combined through AND with the
			// distance-mark type code.
			String where_ = "latitude > " + String.valueOf(p3.getLatitude()) + " AND latitude < " + String.valueOf(p1.getLatitude()) + " AND longitude < " + String.valueOf(p2.getLongitude()) + " AND longitude > " + String.valueOf(p4.getLongitude());
			
			where = String.format("(%1$s) AND %2$s = '%3$s'", where_, "type", FeatureType.DISTANCE_MARK.getCode());
			
		} else {
			where = String.format("%1$s = '%2$s'", "type", FeatureType.DISTANCE_MARK.getCode());
		}

		Cursor c = mDatabase.query("object", cloumns, where, null, null, null, null);
		while (c.moveToNext()) {

			dm = new DistanceMarkImpl(c.getDouble(0), c.getDouble(1), c.getString(2));
			
			if (radiusFilterEnabled) {
				if (MathUtils.distanceInMeters(dm.getPosition(), center) <= radius && dm.isValid()) {
					result.add(dm);
				}
			} else {
				if (dm.isValid())
					result.add(dm);
			}

		}
		c.close();

		return result;
	}

	/**
	 * Reads rows from waterway_point, limited to the box and then to radius meters when a center
	 * is given and radius is above 0. A null where returns every row. An exception during the
	 * query or the loop is caught, and the points collected so far are returned.
	 */
	public final List<WayPoint> loadWayPoints(MapPoint center, double radius) {
		String[] cloumns = new String[] { "id", "waterway_id", "latitude", "longitude" };

		WayPointImpl item = null;
		List<WayPoint> result = new LinkedList<WayPoint>();

		boolean radiusFilterEnabled = center != null && radius > 0;

		String where = null;

		if (radiusFilterEnabled) {

			GeoPoint p1 = MathUtils.derivePosition(center, radius, 0);
			GeoPoint p2 = MathUtils.derivePosition(center, radius, 90);
			GeoPoint p3 = MathUtils.derivePosition(center, radius, 180);
			GeoPoint p4 = MathUtils.derivePosition(center, radius, 270);

			where = "latitude"
					+ " > " + String.valueOf(p3.getLatitude()) + " AND "
					+ "latitude" + " < "
					+ String.valueOf(p1.getLatitude()) + " AND "
					+ "longitude" + " < "
					+ String.valueOf(p2.getLongitude()) + " AND "
					+ "longitude" + " > "
					+ String.valueOf(p4.getLongitude());
			
			
		}

		try {
			Cursor c = mDatabase.query("waterway_point", cloumns, where, null, null, null, null);
			while (c.moveToNext()) {
				// By index, column 2 is latitude, 3 is longitude and 1 is waterway_id; the id
				// column is selected but not used here.
				item = new WayPointImpl(c.getDouble(2), c.getDouble(3), c.getLong(1));
				if (radiusFilterEnabled) {
					if (MathUtils.distanceInMeters(item, center) <= radius) {
						result.add(item);
					}
				} else {
					result.add(item);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		getInstance().close();

		return result;
	}

	public Feature loadFeatureById(long id) {
		String[] cloumns = new String[] { "id", "node",
				"type", "latitude", "longitude",
				"tags", "country_code" };

		FeatureImpl item = null;
		// The numeric id is written into the where clause directly, and only the first matching
		// row is used.
		Cursor c = mDatabase.query("object", cloumns, "id" + " = " + id, null, null, null, null);
		if (c.moveToFirst()) {
			item = new FeatureImpl(c);
		}
		c.close();

		return FeatureUtils.wrapFeature(item);
	}

	public Feature loadFeatureByNode(String node) {
		// A null node returns null without querying; otherwise the node is bound as an argument.
		if (node == null) {
			return null;
		}
		String[] cloumns = new String[] { "id", "node",
				"type", "latitude", "longitude",
				"tags", "country_code" };

		FeatureImpl item = null;
		Cursor c = mDatabase.query("object", cloumns, String.format("%1$s = ?", "node"), new String[] { node }, null, null, null);
		if (c.moveToFirst()) {
			item = new FeatureImpl(c);
		}
		c.close();

		return FeatureUtils.wrapFeature(item);
	}

	/**
	 * Inserts a new ads row with the ad's own id. The row id that insert returns is not used.
	 */
	public void storeAd(Ad ad) {
		ContentValues values = new ContentValues();
		values.put("id", Integer.valueOf(ad.getId()));
		values.put("url", ad.getUrl());
		values.put("version", Integer.valueOf(ad.getVersion()));
		values.put("img", ad.getImgName());
		mDatabase.insert("ads", null, values);
	}

	/**
	 * Changes url, version and img of the row whose id matches the ad; the id itself is the key
	 * and stays the same.
	 */
	public void updateAd(Ad ad) {
		String w = "id = '"+ad.getId()+"'";
		ContentValues cv = new ContentValues();
		cv.put("url", ad.getUrl());
		cv.put("version", Integer.valueOf(ad.getVersion()));
		cv.put("img", ad.getImgName());
		mDatabase.update("ads", cv, w, null);
	}

	/**
	 * Returns the first row with this id, or null if there is none. Columns are read by name, so
	 * the order of col does not matter.
	 */
	public Ad loadAd(int id) {
		Ad ad = null;
		String[] col = new String[] { "id", "version",
			"url", "img" };
		String w = "id" + " = " + String.valueOf(id);
		Cursor c = mDatabase.query("ads", col, w, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			ad = new Ad();
			ad.setId( c.getInt(c.getColumnIndex("id")));
			ad.setUrl( c.getString(c.getColumnIndex("url")));
			ad.setVersion( c.getInt(c.getColumnIndex("version")));
			ad.setImgName(c.getString(c.getColumnIndex("img")));
		}
		c.close();
		return ad;
	}

	/**
	 * With used ids "3" and "5" the loop builds "id NOT IN (?, ?, " and the trim to ", " gives "id
	 * NOT IN (?, ?)", binding both ids. An empty list leaves the selection null and returns every
	 * stored ad.
	 */
	public List<Ad> loadUnusedAds(List<String> usedAds) {
		List<Ad> ads_ = new ArrayList<Ad>();

		String[] col = new String[] { "id", "version",
				"url", "img" };
		// no used ads: every stored ad is unused
		String w = null;
		String[] args = null;

		if (!usedAds.isEmpty()) {
			w = "id" + " NOT IN (";

			for(int i = 0; i < usedAds.size(); i++){
				w += "?, ";
			}

			w = w.substring(0, w.length() - 2);
			w += ")";
			args = usedAds.toArray(new String[usedAds.size()]);
		}

		Cursor c = mDatabase.query("ads", col, w, args, null, null, null);
		Ad ad = null;
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					ad = new Ad();
					ad.setId( c.getInt(c.getColumnIndex("id")));
					ad.setUrl( c.getString(c.getColumnIndex("url")));
					ad.setVersion( c.getInt(c.getColumnIndex("version")));
					ad.setImgName(c.getString(c.getColumnIndex("img")));
					ads_.add(ad);
				} while (c.moveToNext());
			}
		}
		c.close();
		return ads_;
	}

	public int deleteAd(Ad ad) {
		// Returns the number of rows removed: 0 when no ad has this id.
		String w = "id" + " = " + "'" + ad.getId() + "'";
		return mDatabase.delete("ads", w, null);
	}

	/**
	 * Returns all stored ads as an array; the array is empty when the table is empty.
	 */
	public Ad[] loadAds() {
		List<Ad> ads = new ArrayList<Ad>();
		String[] col = new String[] { "id", "version", "url", "img" };
		Cursor c = mDatabase.query("ads", col, null, null, null, null, null);

		Ad ad = null;
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					ad = new Ad();
					ad.setId( c.getInt(c.getColumnIndex("id")));
					ad.setUrl( c.getString(c.getColumnIndex("url")));
					ad.setVersion( c.getInt(c.getColumnIndex("version")));
					ad.setImgName(c.getString(c.getColumnIndex("img")));

					ads.add(ad);
				} while (c.moveToNext());
			}
		}
		c.close();
		return ads.toArray(new Ad[ads.size()]);

	}

	/**
	 * Reads pass from the first company row; when the table is empty, the empty string is
	 * returned.
	 */
	public String getConfigPassword() {

		String pass = "";

		String[] col = new String[]{"pass"};
		Cursor c = mDatabase.query("company", col, null, null, null, null, null);

		if (c.getCount() > 0) {

			c.moveToFirst();
			pass = c.getString(c.getColumnIndex("pass"));
		}
		c.close();

		return pass;

	}

	/**
	 * The id is bound as a string argument. The return value is the number of rows changed, 0 when
	 * no track has this id.
	 */
	public int renameTrack(Track t, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		String[] strings = new String[] {t.getId()+""};
		return mDatabase.update("tracks", cv, "id = ?", strings);
	}

	/**
	 * Same update as the Track overload, for a VTMTrack id.
	 */
	public int renameTrack(VTMTrack t, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		String[] strings = new String[] {t.getId()+""};
		return mDatabase.update("tracks", cv, "id = ?", strings);
	}

	/**
	 * Builds every track's header from the tracks table and attaches its way_points rows, running
	 * one extra query per track. Line and tap points are not loaded here; loadTrack does that for
	 * a single track.
	 */
	public List<Track> loadTracks() {
		String[] col = new String[]{"id", "name", "start_latitude", "start_longitude", "finish_latitude", "finish_longitude", "start_country_code", "finish_country_code"};
		String[] col1 = new String[]{"id", "track_id", "name", "description", "type", "latitude", "longitude", "elevation", "icon", "link"};
		String w1;
		List<Track> tracks = new ArrayList<Track>();
		Cursor c1;
	    LinePoint lp1;
	    LinePoint lp2;
		Country country;
		Cursor c = mDatabase.query("tracks", col, null, null, null, null, null);

		Track t=null;
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					t = new Track();
					t.setId(c.getInt(c.getColumnIndex("id")));
					t.setName(c.getString(c.getColumnIndex("name")));

					lp1 = new LinePoint(c.getDouble(c.getColumnIndex("start_latitude")), c.getDouble(c.getColumnIndex("start_longitude")));
					t.setStart(lp1);
					lp2 = new LinePoint(c.getDouble(c.getColumnIndex("finish_latitude")), c.getDouble(c.getColumnIndex("finish_longitude")));
					t.setFinish(lp2);

					country = Country.resolve(c.getString(c.getColumnIndex("start_country_code")));
					lp1.setCountry(country);
					country = Country.resolve(c.getString(c.getColumnIndex("finish_country_code")));
					lp2.setCountry(country);

					// Child rows are linked through track_id, the same key that storeTrack writes.
					w1 = "track_id" + " = " + "'"+t.getId()+"'";
					c1 = mDatabase.query("way_points", col1, w1, null, null, null, null);


					if(c1.getCount() > 0){
						if(c1.moveToFirst()){
							do {
								double latitude = c1.getDouble(c1.getColumnIndex("latitude"));
								double longitude = c1.getDouble(c1.getColumnIndex("longitude"));
								// Coordinates are narrowed to float because the GPXWayPoint
								// constructor takes floats.
								GPXWayPoint wp = new GPXWayPoint((float)latitude, (float)longitude);
								wp.setId(c1.getInt(c1.getColumnIndex("id")));
								wp.setName( c1.getString(c1.getColumnIndex("name")));
								wp.setDescription( c1.getString(c1.getColumnIndex("description")));
								wp.setElevation( c1.getFloat(c1.getColumnIndex("elevation")));
								wp.setType( c1.getString(c1.getColumnIndex("type")));
								wp.setIcon( c1.getInt(c1.getColumnIndex("icon")));
								wp.setLink(c1.getString(c1.getColumnIndex("link")));
								t.getWayPoints().add(wp);
								wp.fixResource();
							}
							while (c1.moveToNext());
						}
					}
					c1.close();
					// Called after all way points are attached, so it sees the full list for this
					// track.
					t.removeNonAutoRouteGPX();
					tracks.add(t);
				} while (c.moveToNext());
			}
		}
		c.close();
		return tracks;
	}

	/**
	 * Loads one track with its line points, tap points and TrackLine. The loop builds a Track for
	 * every header row that matches the id, and only the first one is returned; null is returned
	 * when there is none.
	 */
	public Track loadTrack(int id) {
		String[] col = new String[] { "id", "name", "start_latitude", "start_longitude", "finish_latitude", "finish_longitude", "start_country_code", "finish_country_code" };
		String[] col1 = new String[] { "id", "track_id", "latitude", "longitude", "type", "distance", "country_code" };
		String[] col2 = new String[] { "id", "track_id", "object_id", "latitude", "longitude", "distance",};
		List<Track> tracks = new ArrayList<Track>();
		int countPointsDay = 0;
		String w1;
		String w2;
		Cursor c2;
		Cursor c1;
		Country country;
		double latitude;
		LinePoint lp2;

		String w = "id" + " = " + "'" + id + "'";
		Cursor c = mDatabase.query("tracks", col, w, null, null, null, null);
		Track t=null;
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					t = new Track();
					t.setId(c.getInt(c.getColumnIndex("id")));
					t.setName(c.getString(c.getColumnIndex("name")));

					LinePoint lp1 = new LinePoint(c.getDouble(c.getColumnIndex("start_latitude")), c.getDouble(c.getColumnIndex("start_longitude")));
					t.setStart(lp1);
					LinePoint lp21 = new LinePoint(c.getDouble(c.getColumnIndex("finish_latitude")), c.getDouble(c.getColumnIndex("finish_longitude")));
					t.setFinish(lp21);

					country = Country.resolve(c.getString(c.getColumnIndex("start_country_code")));

					lp1.setCountry(country);
					country = Country.resolve(c.getString(c.getColumnIndex("finish_country_code")));
					lp21.setCountry(country);
					w1 = "track_id" + " = " + "'"+t.getId()+"'";
					c1 = mDatabase.query("line_points_tracks", col1, w1, null, null, null, null);
					TrackLine tl = new TrackLine();
					if (c1.getCount() > 0) {
						LinkedList<LinePoint> l = tl.getLinePointList();
						if(c1.moveToFirst()) {
							do {
								latitude = c1.getDouble(c1.getColumnIndex("latitude"));
								lp2 = new LinePoint(latitude, c1.getDouble(c1.getColumnIndex("longitude")));

								// The first row is always added, since the list is empty. After
								// that, a point is skipped only while the list holds exactly one
								// point that is the same point as the new one, which removes a
								// repeat of the first point.
								if(l.size() != 1 || !l.getLast().samePointOf(lp2)) {
									// On the final row, trailing copies of the last point are
									// removed before it is added. Rows A, B, B, B give A, B: the
									// last B removes the two B's before it, then adds itself.
									if(c1.isLast()){
										while (!l.isEmpty() && lp2.samePointOf(l.getLast())) {
											l.removeLast();
										}
									}
									lp2.setPointType(c1.getInt(c1.getColumnIndex("type")));
									lp2.setDistance(c1.getDouble(c1.getColumnIndex("distance")));
									// Day points are numbered 1, 2, 3... in the order they are
									// loaded.
									if (lp2.getPointType() == LinePoint.PointType.ROUTE_DAY_POINT) {
										countPointsDay++;
										lp2.setNumber(countPointsDay);
									}
									// Only types with an ordinal below 3 carry a country;
									// storeTrack writes country_code only for those types.
									if (lp2.getPointType().ordinal()  < 3) {
										lp2.setCountry(Country.resolve(c1.getString(c1.getColumnIndex("country_code"))));
									}
									l.add(lp2);
								}
							}
							while (c1.moveToNext());

							// The first row is always added, so the list is not empty here. A
							// simple point at either end is turned into a start point.
							if (l.getLast().getPointType() == LinePoint.PointType.ROUTE_SIMPLE_POINT) {
								l.getLast().setPointType(LinePoint.PointType.ROUTE_START_POINT);
							}

							if (l.getFirst().getPointType() == LinePoint.PointType.ROUTE_SIMPLE_POINT) {
								l.getFirst().setPointType(LinePoint.PointType.ROUTE_START_POINT);
							}
						}
						Log.d("DB Points loaded", l.size()+"");
					}
					c1.close();
					w2 = "track_id" + " = " + "'"+t.getId()+"'";
					// Rows with an object_id become blinking tap points and are mapped to that id.
					// The other rows become plain tap points, since the table keeps no point type.
					c2 = mDatabase.query("tap_points_tracks", col2, w2, null, null, null, null);
					if (c2.getCount() > 0) {
						LinePoint lp3;
						if (c2.moveToFirst()) {
							double longitude;
							do {
								latitude = c2.getDouble(c2.getColumnIndex("latitude"));
								longitude = c2.getDouble(c2.getColumnIndex("longitude"));
								lp3 = new LinePoint(latitude, longitude);
								tl.getTapPointList().add(lp3);
								lp3.setDistance(c2.getDouble(c2.getColumnIndex("distance")));
								if (!c2.isNull(c2.getColumnIndex("object_id"))) {
									tl.getTapObjectMap().put(lp3, c2.getString(c2.getColumnIndex("object_id")));
									lp3.setPointType(LinePoint.PointType.ROUTE_BLINKING_TAP_POINT);
								} else {
									lp3.setPointType(LinePoint.PointType.ROUTE_TAP_POINT);
								}
							}
							while (c2.moveToNext());
						}
						Log.d("DB Taps loaded", tl.getTapPointList().size()+"");
					}
					c2.close();
					// The TrackLine is attached even when it holds no line or tap points.
					t.setTrackLine(tl);
					tracks.add(t);
				} while (c.moveToNext());
			}
		}
		c.close();
		if (tracks.size() > 0) {
			return tracks.get(0);
		}
		return null;
	}

	/**
	 * Fills in missing start and finish countries, inserts the header outside any transaction and
	 * uses the new row id as the track id (-1 if the insert failed). All child rows then go in one
	 * transaction. cv is cleared after every insert so that optional keys such as country_code or
	 * object_id do not carry over into the next row.
	 */
	public void storeTrack(Track t) {
		ContentValues cv = new ContentValues();
		LinePoint lp1 = t.getStart();
		LinePoint lp2 = t.getFinish();
		if(!lp1.hasCountry()) {
			calculateCountry(lp1);
		}
		if(!lp2.hasCountry()) {
			calculateCountry(lp2);
		}
		cv.put("name", t.getName());
		cv.put("start_latitude", Double.valueOf(lp1.latitude));
		cv.put("start_longitude", Double.valueOf(lp1.longitude));
		cv.put("start_country_code", lp1.getCountry().getCountryCode());
		cv.put("finish_latitude", Double.valueOf(lp2.latitude));
		cv.put("finish_longitude", Double.valueOf(lp2.longitude));
		cv.put("finish_country_code", lp2.getCountry().getCountryCode());
		t.setId((int) mDatabase.insert("tracks", null, cv));
		cv.clear();

		mDatabase.beginTransaction();
		for (LinePoint lp : t.getTrackLine().getLinePointList()) {
			int pointType = lp.getPointType().ordinal();
			cv.put("track_id", Integer.valueOf(t.getId()));
			cv.put("latitude", Double.valueOf(lp.getLatitude()));
			cv.put("longitude", Double.valueOf(lp.getLongitude()));
			cv.put("type", Integer.valueOf(pointType));
			cv.put("distance", Double.valueOf(lp.getDistance()));
			// Only types with an ordinal below 3 get a country code; a missing country is looked
			// up from the nearest map object first.
			if (pointType < 3) {
				if(!lp.hasCountry()) {
					calculateCountry(lp);
				}
				cv.put("country_code", lp.getCountry().getCountryCode());
			}

			mDatabase.insert("line_points_tracks", null, cv);
			cv.clear();
		}
		HashMap<LinePoint, String> map = t.getTrackLine().getTapObjectMap();
		for (LinePoint lp : t.getTrackLine().getTapPointList()) {
			cv.put("latitude", lp.latitude);
			cv.put("longitude", lp.longitude);
			cv.put("distance", lp.getDistance());
			cv.put("track_id", Integer.valueOf(t.getId()));
			// Tap points with no entry in the object map are stored with a null object_id, which
			// loadTrack reads back as a plain tap point.
			String id = map.get(lp);
			if (id != null){
				cv.put("object_id", id);
			}
			mDatabase.insert("tap_points_tracks", null, cv);
			cv.clear();
		}

		// These rows carry track_id, which keeps them out of loadAllPois, since that method
		// selects only rows without one.
		for (GPXWayPoint wp : t.getWayPoints()) {
			cv.put("track_id", Integer.valueOf(t.getId()));
			cv.put("name", wp.getName());
			cv.put("description", wp.getDescription());
			cv.put("type", wp.getType());
			cv.put("latitude", Double.valueOf(wp.getLatitude()));
			cv.put("longitude", Double.valueOf(wp.getLongitude()));
			cv.put("elevation", wp.getElevation());
			cv.put("link", wp.getLink());
			cv.put("icon", Integer.valueOf(wp.getIconIndex()));
			mDatabase.insert("way_points", null, cv);
			cv.clear();
		}

		// Marking the transaction successful before ending it commits all line, tap and way point
		// rows together.
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
	}

	/**
	 * Removes the track row with its line points, tap points and way points in one transaction.
	 */
	public boolean deleteTrack(VTMTrack tr) {
		try {
			String w = "id" + " = '" + tr.getId()+ "'";
			mDatabase.beginTransaction();
			mDatabase.delete("tracks", w, null);
			// The same track_id condition is reused for all three child tables.
			w = "track_id" + " = " + "'"+tr.getId()+"'";
			mDatabase.delete("line_points_tracks", w, null);
			mDatabase.delete("tap_points_tracks", w, null);
			mDatabase.delete("way_points", w, null);
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same scope as the VTMTrack variant: tracks, line_points_tracks, tap_points_tracks and
	 * way_points rows of the track are deleted.
	 */
	public boolean deleteTrack(Track tr) {
		try {
			String w = "id" + " = '" + tr.getId()+ "'";
			mDatabase.beginTransaction();
			mDatabase.delete("tracks", w, null);
			// The child tables are cleared by track_id, as in the VTMTrack overload.
			w = "track_id" + " = " + "'"+tr.getId()+"'";
			mDatabase.delete("line_points_tracks", w, null);
			mDatabase.delete("tap_points_tracks", w, null);
			mDatabase.delete("way_points", w, null);
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Empties every track table. It has no where clause, so it also removes way_points rows
	 * without a track_id, which are the standalone POIs. Child tables are cleared before tracks,
	 * all in one transaction.
	 */
	public void deleteTracksForBackup() {
		try {
			mDatabase.beginTransaction();
			mDatabase.delete("tap_points_tracks", null, null);
			mDatabase.delete("line_points_tracks", null, null);
			mDatabase.delete("way_points", null, null);
			mDatabase.delete("tracks", null, null);
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public List<GPXWayPoint> loadAllPois() {
		SQLiteDatabase db = mDatabase;
		// POIs are the way_points rows with no track; a track's own way points are excluded.
		String where = "track_id is null";
		String[] col = new String[]{"id",
		"name", "description", "type",
		"latitude", "longitude", "elevation", "link",
		"shareable", "shared", "icon"};
		Cursor cursor = db.query("way_points", col, where, null, null, null, null);
		ArrayList<GPXWayPoint> points = new ArrayList<GPXWayPoint>();
		if (cursor.getCount() > 0) {
			points.ensureCapacity(cursor.getCount());
			while(cursor.moveToNext()){
				double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
				double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
				GPXWayPoint wayPoint = new GPXWayPoint((float)lat, (float)lng);
				wayPoint.setId(cursor.getInt(cursor.getColumnIndex("id")));
				wayPoint.setName(cursor.getString(cursor.getColumnIndex("name")));
				wayPoint.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				wayPoint.setElevation(cursor.getFloat(cursor.getColumnIndex("elevation")));
				wayPoint.setType(cursor.getString(cursor.getColumnIndex("type")));
				wayPoint.setLink(cursor.getString(cursor.getColumnIndex("link")));
				wayPoint.setIcon(cursor.getInt(cursor.getColumnIndex("icon")));
				// shareable and shared are stored as integers, and only 1 counts as true.
				wayPoint.setShareable(cursor.getInt(cursor.getColumnIndex("shareable")) == 1);
				wayPoint.setIsShared(cursor.getInt(cursor.getColumnIndex("shared")) == 1);
				points.add(wayPoint);
				wayPoint.fixResource();
			}
		}
		cursor.close();
		return points;
	}

	/**
	 * Inserts one event as a single row inside its own transaction. Column names such as from_ and
	 * gruop_code must match the elwis table exactly as written.
	 */
	public void storeElwisEvent(ElwisEvent event) {
		ContentValues cv = new ContentValues();
		mDatabase.beginTransaction();
		cv.put("from_", event.getFrom());
		cv.put("message_title", event.getMessageTitle());
		cv.put("originator", event.getAuthor());
		cv.put("direction", event.getDirection());
		cv.put("gruop_code", event.getTargetGroupCode());
		cv.put("information", event.getFurtherInformation());
		cv.put("details", event.getDetails());
		cv.put("source", event.getSource());
		cv.put("country_code", event.getCountryCode());
		cv.put("num_message", event.getNumMessage());
		cv.put("message_body", event.getMessageBody());
		cv.put("lat", Double.valueOf(event.getLatitude_()));
		cv.put("long", Double.valueOf(event.getLongitude_()));
		cv.put("message_expires", event.getMessageValidExpire());
		cv.put("message_valid", event.getMessageValidFrom());
		cv.put("date_issue", event.getDateIssue());
		cv.put("time_issue", event.getTimeIssue());
		cv.put("lat_string", event.getLatString());
		cv.put("long_string", event.getLonString());
		mDatabase.insert("elwis", null, cv);
		cv.clear();
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
	}

	public int deleteElwisEvent() {
		// Deletes every stored event and returns how many rows were removed.
		return mDatabase.delete("elwis", null, null);
	}

	/**
	 * Inserts a standalone POI with no track_id, so loadAllPois lists it. The Boolean shareable is
	 * bound as 1 or 0, which loadAllPois reads back. The return value is the new row id, or -1 if
	 * the insert failed.
	 */
	public long storePoist(GPXWayPoint wp) {
		ContentValues cv = new ContentValues();
		cv.put("name", wp.getName());
		cv.put("description", wp.getDescription());
		cv.put("type", wp.getType());
		cv.put("latitude", Double.valueOf(wp.getLatitude()));
		cv.put("longitude", Double.valueOf(wp.getLongitude()));
		cv.put("link", wp.getLink());
		cv.put("shareable", Boolean.valueOf(wp.isShareable()));
		cv.put("icon", Integer.valueOf(wp.getIconIndex()));
		cv.put("timestamp", "time('now')");
		return mDatabase.insert("way_points", null, cv);
	}

	public int deletePoi(int poiId) {
		// Matches by id and returns the number of removed rows.
		String w = "id" + " = '" + poiId + "'";
		return mDatabase.delete("way_points", w, null);
	}

	/**
	 * Rewrites the same fields that storePoist writes, on the row with the waypoint's id. track_id
	 * is left unchanged, and the return value is the number of rows updated.
	 */
	public int updatePoi(GPXWayPoint wp) {
		ContentValues cv = new ContentValues();
		String w = "id" + " = '" + wp.getId() + "'";
		cv.put("name", wp.getName());
		cv.put("description", wp.getDescription());
		cv.put("type", wp.getType());
		cv.put("latitude", Double.valueOf(wp.getLatitude()));
		cv.put("longitude", Double.valueOf(wp.getLongitude()));
		cv.put("link", wp.getLink());
		cv.put("shareable", Boolean.valueOf(wp.isShareable()));
		cv.put("icon", Integer.valueOf(wp.getIconIndex()));
		cv.put("timestamp", "time('now')");
		return mDatabase.update("way_points", cv, w, null);
	}

	/**
	 * Gives callers the same shared handle that this class uses.
	 */
	public SQLiteDatabase getDb() {
		return mDatabase;
	}

	public void backup() {
		// open() does nothing once the database is open, so the helper works on the shared handle.
		open();
		mHelper.onDoBackUp(mDatabase);
		close();
	}

	public void restore() {
		open();
		mHelper.onDoRestore(mDatabase);
		close();
	}

	/**
	 * Reads the first company row by position, in the order of col. It returns null and logs an
	 * error when the table is empty.
	 */
	public Company loadCompany() {
		Company company = null;
		String[] col = new String[] {"name", "info", "url", "pass", "version"};
		Cursor c = mDatabase.query("company", col, null, null, null, null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			company = new Company();
			company.setName(c.getString(0));
			company.setInfo(c.getString(1));
			company.setUrl(c.getString(2));
			company.setConfigPass(c.getString(3));
			company.setVersion(c.getInt(4));
		}else{
			Log.e("Company", "Company null");
		}
		c.close();
		return company;
	}

	public void storeCompany(Company c) {
		// Removes existing rows first, so after a successful insert the table holds only this
		// company. The delete and the insert are not in one transaction.
		mDatabase.execSQL("DELETE FROM " + "company");
		ContentValues cv = new ContentValues();
		cv.put("name", c.getName());
		cv.put("info", c.getInfo());
		cv.put("url", c.getUrl());
		cv.put("pass", c.getConfigPass());
		cv.put("version", Integer.valueOf(c.getVersion()));
		mDatabase.insert("company", null, cv);
	}

	public void deleteCompanies(){
		mDatabase.delete("company", null, null);
	}

	public void deleteAds(){
		mDatabase.delete("ads", null, null);
	}

	/**
	 * Passes the point to searchCountry and stores the resulting country on it.
	 */
	public void calculateCountry(VTMLinePoint linePoint) {
		Country country = searchCountry(linePoint);
		linePoint.setCountry(country);
	}

	/**
	 * Uses the country code of the nearest indexed object of type B, H or L. When no object is
	 * found or the code does not resolve, the fallback is Country.GERMANY, so the result is never
	 * null.
	 */
	public Country searchCountry(MapPoint position) {
		Feature tappedFeat = loadNearestFeature(position);
		Country coutry = null;
		if(tappedFeat != null){
			coutry = Country.resolve(tappedFeat.getCountryCode());
		}
		if(coutry == null){
			return Country.GERMANY;
		} else {
			return coutry;
		}
	}

	/**
	 * LinePoint overload; it also runs one nearest-object query on each call.
	 */
	public void calculateCountry(LinePoint linePoint) {
		Country country = searchCountry(linePoint);
		linePoint.setCountry(country);
	}

	public int getCountryDataCount(String countryCode) {
		// COUNT returns a single row, read by index 0; the country code is bound as an argument.
		String queryString = "SELECT COUNT(id) from object where country_code = ?";
		Cursor cursor = mDatabase.rawQuery(queryString, new String[] { countryCode });
		if (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}
		cursor.close();
		return 0;
	}
}
