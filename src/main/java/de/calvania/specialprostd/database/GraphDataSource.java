/*
 * Wraps the read-only SQLite graph database as a lazily created singleton; open() must run before
 * anything else, since every query goes through db. loadGraphData() builds the Graph by trying
 * schema classes V5, V4 and V1 in turn and caches the first result. The single-way getWayPoints
 * delegates to that cached graph, so it needs loadGraphData() first. The list form fills all ways
 * that still lack points with one ordered query against the points table.
 */
package de.calvania.specialprostd.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.calvania.specialpro.database.GraphDataBaseHelper;
import de.calvania.specialpro.layer.autoroute.Graph;
import de.calvania.specialpro.layer.autoroute.Way;
import de.calvania.specialpro.models.routes.LinePoint;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GraphDataSource {
	public SQLiteDatabase db;
	private GraphDataBaseHelper dbHelper;
	private Graph graph = null;

	private static GraphDataSource instance = null;

	/**
	 * Creates the shared instance on the first call; later calls return the same object, so db and
	 * graph are shared by all callers.
	 */
	public static GraphDataSource getInstance(){
		if (instance == null)
			instance = new GraphDataSource();
		return instance;
	}

	private GraphDataSource() {
		dbHelper = new GraphDataBaseHelper();
	}

	/**
	 * Stores the helper's readable database in db, which every query below uses.
	 */
	public void open() throws SQLException {
		db = dbHelper.getReadableDatabase();
	}

	/**
	 * graph stays null until loadGraphData() has run.
	 */
	public LinkedList<LinePoint> getWayPoints(Way connector) {
		return graph.getWayPoints(db, connector);
	}


	/**
	 * Builds a single query for every way whose points are still unloaded. IN selects their rows,
	 * CASE ranks them in list order, and pos orders the points inside each way. For unloaded ways
	 * 7 and 3 it builds "in (7,3)" and "case way when 7 then 1 when 3 then 2 end".
	 */
	public void getWayPoints(List<Way> connectors) {
		StringBuilder whereClause = new StringBuilder();
		StringBuilder orderClause = new StringBuilder();
		Map<Integer, Way> orderMap = new HashMap<>();
		for (Way connector : connectors) {
			if (!connector.pointsUnloaded())
				continue;
			if (whereClause.length() != 0) {
				whereClause.append(',');
				orderClause.append(' ');
			}
			whereClause.append(connector.getId());
			// The map lets each result row find its Way by id, and its size after the put is the
			// 1-based rank used in the CASE.
			orderMap.put(connector.getId(), connector);
			orderClause.append(String.format(Locale.ROOT, "when %1$d then %2$d",
					connector.getId(), orderMap.size()));
		}
		// No way needed points, so no query is sent.
		if(orderMap.isEmpty())
			return;
		String query = String.format(Locale.ROOT,
				"SELECT * from points where way in (%1$s) order by case way %2$s end, pos asc",
				whereClause.toString(), orderClause.toString());
		Log.d("GraphDataSource", query);
		Cursor cursor = db.rawQuery(query, null);
		int count = cursor.getCount();
		Log.d("GraphDataSource", "Load of Points: " + count);
		Way currentWay;

		if (count > 0) {
			currentWay = connectors.get(0);
			cursor.moveToFirst();
			do {
				int wayId = cursor.getInt(cursor.getColumnIndex("way"));
				// Rows come grouped by way, so the map lookup only happens when the way id
				// changes, and points are appended in pos order.
				if (currentWay.getId() != wayId)
					currentWay = orderMap.get(wayId);//currentWay is now the way with this id
				currentWay.addPointFromDB(new LinePoint(cursor
						.getDouble(cursor.getColumnIndex("lat")), cursor
						.getDouble(cursor.getColumnIndex("lon"))));
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public Graph loadGraphData(){
		Log.d("Graph", "loadingGraph");
		// Newest schema first: a null result falls through to the next older class, and a non-null
		// graph is cached so later calls skip loading.
		if(graph == null)
			graph = Graph.newInstance(db, Graph.V5.class);
		if(graph == null)
			graph = Graph.newInstance(db, Graph.V4.class);
		if(graph == null)
			graph = Graph.newInstance(db, Graph.V1.class);
		Log.i("Graph", "Loaded: " + graph);
		return graph;
	}
}
