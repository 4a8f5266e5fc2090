/*
 * Creates and migrates the app's SQLite database, and copies user tracks and points of interest to
 * and from a separate backup file. SQLiteOpenHelper calls onCreate for a new database and
 * onUpgrade for an older one. onUpgrade then runs upgrade once per version step, so every
 * migration between the stored version and DB_VERSION runs in order. onDoBackUp and onDoRestore
 * open a second instance of this helper on a file named after DB_NAME and move data between two
 * VTMLocalDataSource objects, one bound to each database. The table and column constants hold the
 * names that the schema statements here are built from.
 */
package de.calvania.specialpro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.activities.CompanySplashActivity;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.backup.BackupUtils;
import de.calvania.specialpro.files.Country;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.routes.LinePoint;
import de.calvania.specialpro.models.routes.Track;
import de.calvania.specialpro.preferences.Settings;
import de.calvania.specialpro.utils.FileManager;
import de.calvania.specialpro.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DataBaseHelper extends SQLiteOpenHelper {



	/**
	 * Schema version passed to SQLiteOpenHelper. Raising it makes onUpgrade call upgrade for each
	 * version above the stored one. A schema change therefore needs a new case in upgrade and the
	 * same change in onCreate, because only onCreate builds new databases.
	 */
	private static final int DB_VERSION = 15;
	/**
	 * File name of the live database. The backup files use this name plus ".bak", and restore
	 * falls back to this name plus ".bak.tmp".
	 */
	private static final String DB_NAME = "calvania.db";


	private static Logger log = Logger.getLogger(BackupUtils.class);


	public static final String TABLE_OBJECT = "object";
	public static final String TABLE_WATERWAY_POINT = "waterway_point";
	private static final String TABLE_WATERWAY_DISTANCE = "waterway_distance";
	private static final String TABLE_WATERWAY = "waterway";
	public static final String TABLE_ADS = "ads";
	public static final String TABLE_COMPANY = "company";
	public static final String TABLE_TRACKS = "tracks";
	public static final String TABLE_TRACKS_LINES_POINTS = "line_points_tracks";
	public static final String TABLE_TRACKS_WAY_POINTS = "way_points";
	public static final String TABLE_TRACKS_TAP_POINTS = "tap_points_tracks";
	public static final String TABLE_ELWIS = "elwis";
	public static final String TABLE_MAPS = "maps";
	public static final String TABLE_OBJECT_INDEX = "object_index";

	public static final String COLUMN_TRACKS_ID					= "id";
	public static final String COLUMN_TRACKS_NAME				= "name";
	public static final String COLUMN_TRACKS_START_LATITUDE		= "start_latitude";
	public static final String COLUMN_TRACKS_START_LONGITUDE	= "start_longitude";
	public static final String COLUMN_TRACKS_FINISH_LATITUDE	= "finish_latitude";
	public static final String COLUMN_TRACKS_FINISH_LONGITUDE	= "finish_longitude";
	public static final String COLUMN_TRACKS_START_COUNTRY_CODE	= "start_country_code";
	public static final String COLUMN_TRACKS_FINISH_COUNTRY_CODE= "finish_country_code";

	public static final String COLUMN_TRACKS_LINES_ID			= "id";
	public static final String COLUMN_TRACKS_LINES_TRACK_ID		= "track_id";
	public static final String COLUMN_TRACKS_LINES_LATITUDE		= "latitude";
	public static final String COLUMN_TRACKS_LINES_LONGITUDE	= "longitude";
	public static final String COLUMN_TRACKS_LINES_TYPE			= "type";
	public static final String COLUMN_TRACKS_LINES_DISTANCE		= "distance";
	public static final String COLUMN_TRACKS_LINES_COUNTRY		= "country_code";

	public static final String COLUMN_WAY_POINTS_ID				= "id";
	public static final String COLUMN_WAY_POINTS_TRACK_ID		= "track_id";
	public static final String COLUMN_WAY_POINTS_NAME			= "name";
	public static final String COLUMN_WAY_POINTS_TYPE			= "type";
	public static final String COLUMN_WAY_POINTS_LATITUDE		= "latitude";
	public static final String COLUMN_WAY_POINTS_LONGITUDE		= "longitude";
	public static final String COLUMN_WAY_POINTS_ELEVATION		= "elevation";
	public static final String COLUMN_WAY_POINTS_DESCRIPTION	= "description";
	public static final String COLUMN_WAY_POINTS_LINK			= "link";
	public static final String COLUMN_WAY_POINTS_SHAREABLE		= "shareable";
	public static final String COLUMN_WAY_POINTS_SHARED			= "shared";
	public static final String COLUMN_WAY_POINTS_ICON			= "icon";
	public static final String COLUMN_WAY_POINTS_TIMESTAMP		= "timestamp";

	public static final String COLUMN_TRACKS_TAP_ID				= "id";
	public static final String COLUMN_TRACKS_TAP_TRACK_ID		= "track_id";
	public static final String COLUMN_TRACKS_TAP_OBJECT_ID		= "object_id";
	public static final String COLUMN_TRACKS_TAP_LATITUDE		= "latitude";
	public static final String COLUMN_TRACKS_TAP_LONGITUDE		= "longitude";
	/**
	 * The column is named line_point even though the constant is called REF_ID. On migrated
	 * databases it is added by the version 9 step.
	 */
	public static final String COLUMN_TRACKS_TAP_REF_ID			= "line_point";
	public static final String COLUMN_TRACKS_TAP_DISTANCE		= "distance";

	public static final String COLUMN_OBJECT_ID					= "id";
	public static final String COLUMN_OBJECT_NODE				= "node";
	public static final String COLUMN_OBJECT_TYPE				= "type";
	public static final String COLUMN_OBJECT_LATITUDE			= "latitude";
	public static final String COLUMN_OBJECT_LONGITUDE			= "longitude";
	public static final String COLUMN_OBJECT_TAGS				= "tags";
	public static final String COLUMN_OBJECT_COUNTRY_CODE		= "country_code";

	public static final String COLUMN_OBJECT_INDEX_ID				= "id";
	public static final String COLUMN_OBJECT_INDEX_REF				= "ref";
	/**
	 * Stored as _key and _value. The NOCASE indexes iObjectIndex1 and iObjectIndex2 are built on
	 * these two columns.
	 */
	public static final String COLUMN_OBJECT_INDEX_KEY				= "_key";
	public static final String COLUMN_OBJECT_INDEX_VALUE			= "_value";
	/**
	 * Key and value columns, in that order, for projections over the object index table.
	 */
	public static final String[] TABLE_OBJECT_INDEX_COLUMNS = {COLUMN_OBJECT_INDEX_KEY, COLUMN_OBJECT_INDEX_VALUE};

	public static final String COLUMN_WATERWAY_POINT_ID			= "id";
	public static final String COLUMN_WATERWAY_POINT_PARENT	= "waterway_id";
	public static final String COLUMN_WATERWAY_POINT_LATITUDE	= "latitude";
	public static final String COLUMN_WATERWAY_POINT_LONGITUDE	= "longitude";

	private static final String COLUMN_WATERWAY_ID				= "id";
	private static final String COLUMN_WATERWAY_TAGS			= "tags";
	private static final String COLUMN_WATERWAY_WAY 			= "way";
	private static final String COLUMN_WATERWAY_COUNTRY_CODE	= "country_code";

	private static final String COLUMN_WATERWAY_DISTANCE_ID = "id";
	private static final String COLUMN_WATERWAY_DISTANCE_LATITUDE = "latitude";
	private static final String COLUMN_WATERWAY_DISTANCE_LONGITUDE = "longitude";
	private static final String COLUMN_WATERWAY_DISTANCE_TAGS = "tags";
	private static final String COLUMN_WATERWAY_DISTANCE_CODE = "country_code";

	public static final String COLUMN_COMPANY_NAME = "name";
	public static final String COLUMN_COMPANY_INFO = "info";
	public static final String COLUMN_COMPANY_URL = "url";
	public static final String COLUMN_COMPANY_CONFIG_PASS = "pass";
	public static final String COLUMN_COMPANY_VERSION = "version";

	public static final String COLUMN_ADS_URL = "url";
	public static final String COLUMN_ADS_VERSION = "version";
	public static final String COLUMN_ADS_ID = "id";
	public static final String COLUMN_ADS_IMG = "img";
	public static final String COLUMN_ELWIS_ID = "id";
	public static final String COLUMN_ELWIS_MESSAGE_TITLE = "message_title";
	/**
	 * Named from_ with a trailing underscore because a bare from is an SQL keyword and would break
	 * the CREATE TABLE statement.
	 */
	public static final String COLUMN_ELWIS_FROM = "from_";
	public static final String COLUMN_ELWIS_AUTHOR = "originator";
	public static final String COLUMN_ELWIS_SOURCE = "source";
	public static final String COLUMN_ELWIS_COUNTRY_CODE = "country_code";
	public static final String COLUMN_ELWIS_NUM_MESSAGE = "num_message";
	public static final String COLUMN_ELWIS_MESSAGE_BODY = "message_body";
	public static final String COLUMN_ELWIS_DATE_ISSUE = "date_issue";
	public static final String COLUMN_ELWIS_TIME_ISSUE = "time_issue";
	public static final String COLUMN_ELWIS_TARGET_GROUP_CODE = "gruop_code";
	public static final String COLUMN_ELWIS_DIRECTION = "direction";
	public static final String COLUMN_ELWIS_MESSAGE_VALID = "message_valid";
	public static final String COLUMN_ELWIS_MESSAGE_EXPIRES = "message_expires";
	public static final String COLUMN_ELWIS_DETAILS = "details";
	public static final String COLUMN_ELWIS_FURTHER_INFORMATION = "information";
	public static final String COLUMN_ELWIS_LAT_STRING = "lat_string";
	public static final String COLUMN_ELWIS_LONG_STRING = "long_string";
	public static final String COLUMN_ELWIS_LONG = "long";
	public static final String COLUMN_ELWIS_LAT = "lat";

	public static final String COLUMN_MAPS_ID = "id";
	public static final String COLUMN_MAPS_NAME = "name";
	public static final String COLUMN_MAPS_URL = "url";
	public static final String COLUMN_MAPS_WEIGHT = "weight";
	public static final String COLUMN_MAPS_DESCRIPTION = "description";

	public static final String COLUMN_SIGN_ID							= "id";
	public static final String COLUMN_SIGN_NODE						= "node";
	public static final String COLUMN_SIGN_LATITUDE			= "latitude";
	public static final String COLUMN_SIGN_LONGITUDE		= "longitude";
	public static final String COLUMN_SIGN_TAGS					= "tags";

	public static final String TABLE_SIGN = "sign";

	/**
	 * Opens the live database under DB_NAME. The first getWritableDatabase or getReadableDatabase
	 * call triggers onCreate or onUpgrade as needed.
	 */
	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}


	/**
	 * Opens a database file under any name, using the same version and schema code. A new backup
	 * file therefore gets its tables from onCreate, and a file with an older stored version goes
	 * through onUpgrade before it is read.
	 */
	private DataBaseHelper(Context context, String name) {
		super(context, name, null, DB_VERSION);
	}

	/**
	 * Copies every listed track, with its line, and every point of interest from the given
	 * database into DB_NAME.bak. The source side pairs this helper with sqLiteDatabase; the target
	 * side pairs a second helper with the backup file.
	 */
	public void onDoBackUp(SQLiteDatabase sqLiteDatabase) {

		Context context = Application.getInstance();
		File dbFile = context.getDatabasePath(DB_NAME+".bak");
		// Deleting the old file first means the backup helper below runs onCreate, not onUpgrade,
		// so the backup starts with the current schema and no earlier rows.
		dbFile.delete();

		log.info("backing up data");
		DataBaseHelper m = new DataBaseHelper(context, DB_NAME+".bak");
		try {
			SQLiteDatabase backupDB = m.getWritableDatabase();

			VTMLocalDataSource source = new VTMLocalDataSource(this, sqLiteDatabase);
			VTMLocalDataSource target = new VTMLocalDataSource(m, backupDB);

			target.deleteTracksForBackup();

			// Each listed track gets its line from a separate loadTrack call by id. The line is
			// attached with setTrackLine before storeTrack, so the stored copy carries the line
			// that loadTrack returns.
			List<Track> tracks = source.loadTracks();
			if(tracks != null && !tracks.isEmpty()){
				for (Track t:tracks){
					// Each track has its own try block catching Throwable. A track that fails to
					// load or store is logged and skipped, while the remaining tracks and the
					// points of interest are still copied. A null result from loadTrack also ends
					// up in this catch.
					try {
						Track track = source.loadTrack(t.getId());
						t.setTrackLine(track.getTrackLine());
						log.info("backing up track: %s", t.getName_());
						target.storeTrack(t);
					} catch (Throwable e) {
						e.printStackTrace();
						log.error("failed to back up track: %s", t.getName_());
					}
				}

				// The count is the size of the listed tracks, so it includes any track that failed
				// to copy.
				log.info("tracks in backup: %s", tracks.size());
			}

			// Points of interest are copied after the tracks. There is no per-item catch here, so
			// an exception ends this loop and goes to the outer catch.
			List<GPXWayPoint> pois = source.loadAllPois();
			if(pois != null && !pois.isEmpty()){
				for (GPXWayPoint p : pois){
					log.info("backing up poi: %s", p.getName());
					target.storePoist(p);
				}

				log.info("pois in backup: %s", pois.size());
			}


		} catch (Exception e) {
			// Any failure outside the per-track handler, including opening the backup file, is
			// logged and swallowed. The caller gets no return value or exception to tell a partial
			// backup from a full one.
			log.error("Unable to backup db");
			e.printStackTrace();
		}

		// Runs on both success and failure, because the catch above does not return.
		m.close();
		log.info("backup ended");
	}


	/**
	 * Copies tracks and points of interest from a backup file into the given live database, then
	 * deletes the backup file. No delete is issued on the target here, so restored rows are added
	 * through storeTrack and storePoist next to any rows already present.
	 */
	public void onDoRestore(SQLiteDatabase sqLiteDatabase) {

		Context context = Application.getInstance();
		File dbFile = context.getDatabasePath(DB_NAME+".bak");
		String name = DB_NAME+".bak";
		// Looks for DB_NAME.bak first, then DB_NAME.bak.tmp. If neither exists, the method returns
		// before touching the live database. name records which file was found, because the helper
		// opens the file by name while dbFile is used to delete it later.
		if(!dbFile.exists()){
			Log.i("db", "no db to restore, trying with tmp file");
			name = DB_NAME+".bak"+".tmp";
			dbFile = context.getDatabasePath(name);
			if(!dbFile.exists()){
				return;
			}
		}

		Log.i("db", "restoring previous data");
		// Opening the backup through this class means SQLiteOpenHelper runs onUpgrade on a file
		// with an older stored version before it is read. The source queries therefore see the
		// current columns.
		DataBaseHelper compatibilityDb = new DataBaseHelper(context, name);
		try {
			SQLiteDatabase backupDB = compatibilityDb.getReadableDatabase();
			VTMLocalDataSource source = new VTMLocalDataSource(compatibilityDb, backupDB);
			VTMLocalDataSource target = new VTMLocalDataSource(this, sqLiteDatabase);

			List<Track> tracks = source.loadTracks();
			if(tracks != null && !tracks.isEmpty()){

				// Same per-track handling as in onDoBackUp: a failing track is logged and the loop
				// moves on to the next.
				for (Track t:tracks){
					try {
						Track track = source.loadTrack(t.getId());
						t.setTrackLine(track.getTrackLine());
						log.info("restoring track: %s", t.getName_());
						target.storeTrack(t);
					} catch (Throwable e) {
						e.printStackTrace();
						log.error("failed to restore track: %s", t.getName_());

					}
				}
			}

			List<GPXWayPoint> pois = source.loadAllPois();
			if(pois != null && !pois.isEmpty()){

				for (GPXWayPoint p : pois){
					log.info("restoring poi: %s", p.getName());
					target.storePoist(p);
				}

				log.info("pois in backup: %s", pois.size());
			}



		} catch (Exception e) {
			// The error is logged and swallowed, and execution continues to the close and delete
			// below. A failed restore therefore also removes the backup file.
			Log.e("db", "Unable to restore db");
			e.printStackTrace();
		}

		compatibilityDb.close();
		// Runs after close, so the file is not deleted while the helper still holds it. A later
		// call finds no .bak file and falls through to the .tmp lookup.
		dbFile.delete();
		Log.i("db", "restoration ended");
	}




	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DataBaseHelper", "onCreate");
		FileManager.invalidateWrongData();

		// Holds one row per map object, with its tags in a single text column and a country code.
		// The unique index obj1 on node makes an insert with a node that is already stored fail.
		// obj3 covers lookups by latitude and longitude together.
		db.execSQL("CREATE TABLE "+TABLE_OBJECT+"("+
				""+COLUMN_OBJECT_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				""+COLUMN_OBJECT_NODE+" TEXT, " +
				""+COLUMN_OBJECT_TYPE+" TEXT, " +
				""+COLUMN_OBJECT_LATITUDE+" DOUBLE, " +
				""+COLUMN_OBJECT_LONGITUDE+" DOUBLE, " +
				""+COLUMN_OBJECT_TAGS+" TEXT, "+
				""+COLUMN_OBJECT_COUNTRY_CODE+" TEXT);");

		// Index names are built as the prefix plus "_index", so "obj1" becomes obj1_index.
		db.execSQL(String.format("CREATE UNIQUE INDEX %1$s_index on %2$s (%3$s);", "obj1", TABLE_OBJECT, COLUMN_OBJECT_NODE));
		db.execSQL(String.format("CREATE INDEX %1$s_index on %2$s (%3$s);", "obj2", TABLE_OBJECT, COLUMN_OBJECT_TYPE));
		db.execSQL(String.format("CREATE INDEX %1$s_index on %2$s (%3$s, %4$s);", "obj3", TABLE_OBJECT, COLUMN_OBJECT_LATITUDE, COLUMN_OBJECT_LONGITUDE));
		db.execSQL(String.format("CREATE INDEX %1$s_index on %2$s (%3$s);", "obj4", TABLE_OBJECT, COLUMN_OBJECT_COUNTRY_CODE));


		// Holds one row per tag key and value pair, pointing to an object row by id through ref.
		// Both text columns use NOCASE collation, so a lookup for "Name" matches a stored "name".
		// The two indexes below repeat that collation so those comparisons can use them.
		String CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE " + TABLE_OBJECT_INDEX + "("
				+ COLUMN_OBJECT_INDEX_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_OBJECT_INDEX_REF	+ " INTEGER NOT NULL, "
				+ COLUMN_OBJECT_INDEX_KEY	+ " TEXT COLLATE NOCASE, "
				+ COLUMN_OBJECT_INDEX_VALUE	+ " TEXT COLLATE NOCASE, "
				+ "FOREIGN KEY("+COLUMN_OBJECT_INDEX_REF+") REFERENCES "+TABLE_OBJECT+"("+COLUMN_OBJECT_ID+")"
				+ ");";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		db.execSQL(String.format("CREATE INDEX iObjectIndex1 ON %1$s(%2$s COLLATE NOCASE);", TABLE_OBJECT_INDEX, COLUMN_OBJECT_INDEX_KEY));
		db.execSQL(String.format("CREATE INDEX iObjectIndex2 ON %1$s(%2$s COLLATE NOCASE);", TABLE_OBJECT_INDEX, COLUMN_OBJECT_INDEX_VALUE));


		// Stores waterway points with a parent id. point1 covers lookups by coordinates and point2
		// covers lookups by parent.
		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+TABLE_WATERWAY_POINT+"("+
				""+COLUMN_WATERWAY_POINT_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				""+COLUMN_WATERWAY_POINT_PARENT+" INTEGER, " +
				""+COLUMN_WATERWAY_POINT_LATITUDE+" DOUBLE, " +
				""+COLUMN_WATERWAY_POINT_LONGITUDE+" DOUBLE);";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);
		db.execSQL(String.format("CREATE INDEX %1$s_index on %2$s (%3$s, %4$s);", "point1", TABLE_WATERWAY_POINT, COLUMN_WATERWAY_POINT_LATITUDE, COLUMN_WATERWAY_POINT_LONGITUDE));
		db.execSQL(String.format("CREATE INDEX %1$s_index on %2$s (%3$s);", "point2", TABLE_WATERWAY_POINT, COLUMN_WATERWAY_POINT_PARENT));



		// The ads id is INTEGER PRIMARY KEY without AUTOINCREMENT, so a row inserted with an
		// explicit id keeps that id.
		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+TABLE_ADS+"("+
				""+COLUMN_ADS_ID+" INTEGER PRIMARY KEY, " +
				""+ COLUMN_ADS_URL +" TEXT, " +
				""+COLUMN_ADS_VERSION+" TEXT, " +
				""+COLUMN_ADS_IMG+" TEXT );";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		// The company table declares no primary key, so SQLite's implicit rowid is the only row
		// identity.
		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+TABLE_COMPANY+"("+
				""+COLUMN_COMPANY_NAME+" TEXT, " +
				""+COLUMN_COMPANY_INFO+" TEXT, " +
				""+ COLUMN_COMPANY_URL +" TEXT, " +
				""+COLUMN_COMPANY_CONFIG_PASS+" TEXT, " +
				""+COLUMN_COMPANY_VERSION+" INTEGER );";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+TABLE_TRACKS+"("+
				""+COLUMN_TRACKS_ID					+" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				""+COLUMN_TRACKS_NAME				+" TEXT, " +
				""+COLUMN_TRACKS_START_COUNTRY_CODE	+" TEXT, " +
				""+COLUMN_TRACKS_FINISH_COUNTRY_CODE	+" TEXT, " +
				""+COLUMN_TRACKS_START_LATITUDE		+" DOUBLE, " +
				""+COLUMN_TRACKS_START_LONGITUDE 	+"  DOUBLE, "+
				""+COLUMN_TRACKS_FINISH_LATITUDE 	+" DOUBLE, "+
				""+COLUMN_TRACKS_FINISH_LONGITUDE 	+"  DOUBLE "+
				");";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		// type defaults to 3 and distance defaults to 0. These are the same defaults that the
		// version 6 and 7 steps add, so new and migrated databases agree for rows that omit these
		// columns.
		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+TABLE_TRACKS_LINES_POINTS+"("+
				""+ COLUMN_TRACKS_LINES_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				""+ COLUMN_TRACKS_LINES_TRACK_ID +" INTEGER, "+
				""+ COLUMN_TRACKS_LINES_LATITUDE +" DOUBLE, "+
				""+ COLUMN_TRACKS_LINES_LONGITUDE +" DOUBLE, "+
				""+ COLUMN_TRACKS_LINES_TYPE +" INTEGER DEFAULT 3, "+
				""+ COLUMN_TRACKS_LINES_COUNTRY + " TEXT, "+
				""+ COLUMN_TRACKS_LINES_DISTANCE +" DOUBLE DEFAULT 0 "+
				");";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		// Includes line_point from the start. A migrated database gets this column only in the
		// version 9 step, after version 8 created the table without it.
		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+ TABLE_TRACKS_TAP_POINTS +"("+
				""+ COLUMN_TRACKS_TAP_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				""+ COLUMN_TRACKS_TAP_TRACK_ID +" INTEGER, "+
				""+ COLUMN_TRACKS_TAP_OBJECT_ID +" TEXT, "+
				""+ COLUMN_TRACKS_TAP_LATITUDE +" DOUBLE, "+
				""+ COLUMN_TRACKS_TAP_LONGITUDE +" DOUBLE, "+
				""+ COLUMN_TRACKS_TAP_REF_ID +" INTEGER, "+
				""+ COLUMN_TRACKS_TAP_DISTANCE +" DOUBLE DEFAULT 0 "+
				");";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		// Coordinates are stored twice: as the text columns lat_string and long_string, and as the
		// DOUBLE columns lat and long.
		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+TABLE_ELWIS+"("+
				""+ COLUMN_ELWIS_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				""+COLUMN_ELWIS_MESSAGE_TITLE+" TEXT, " +
				""+COLUMN_ELWIS_FROM+" TEXT, " +
				""+COLUMN_ELWIS_AUTHOR+" TEXT, " +
				""+COLUMN_ELWIS_SOURCE+" TEXT, " +
				""+COLUMN_ELWIS_COUNTRY_CODE+" TEXT, " +
				""+COLUMN_ELWIS_NUM_MESSAGE+" INT, " +
				""+COLUMN_ELWIS_MESSAGE_BODY+" TEXT, " +
				""+COLUMN_ELWIS_DATE_ISSUE+" TEXT, " +
				""+COLUMN_ELWIS_TIME_ISSUE+" TEXT, " +
				""+COLUMN_ELWIS_TARGET_GROUP_CODE+" TEXT, " +
				""+COLUMN_ELWIS_DIRECTION+" TEXT, " +
				""+COLUMN_ELWIS_MESSAGE_VALID+" TEXT, " +
				""+COLUMN_ELWIS_MESSAGE_EXPIRES+" TEXT, " +
				""+COLUMN_ELWIS_DETAILS+" TEXT, " +
				""+COLUMN_ELWIS_FURTHER_INFORMATION+" TEXT, " +
				""+COLUMN_ELWIS_LAT_STRING+" TEXT, " +
				""+COLUMN_ELWIS_LONG_STRING+" TEXT, " +
				""+COLUMN_ELWIS_LAT+" DOUBLE, " +
				""+COLUMN_ELWIS_LONG+" DOUBLE );";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+TABLE_MAPS+"("+
				""+ COLUMN_MAPS_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
				""+COLUMN_MAPS_NAME+" TEXT, " +
				""+COLUMN_MAPS_URL+" TEXT, " +
				""+COLUMN_MAPS_WEIGHT+" INTEGER, " +
				""+COLUMN_MAPS_DESCRIPTION+" TEXT );";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

		// Uses the same definition as the version 2 step. A column added here must also reach
		// existing databases through a new upgrade step.
		CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+ TABLE_TRACKS_WAY_POINTS +"("+
				""+ COLUMN_WAY_POINTS_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
				""+ COLUMN_WAY_POINTS_TRACK_ID +" INTEGER, "+
				""+ COLUMN_WAY_POINTS_NAME +" TEXT, "+
				""+ COLUMN_WAY_POINTS_DESCRIPTION +" TEXT, "+
				""+ COLUMN_WAY_POINTS_ELEVATION +" FLOAT, "+
				""+ COLUMN_WAY_POINTS_TYPE +" TEXT, "+
				""+ COLUMN_WAY_POINTS_LATITUDE +" DOUBLE, "+
				""+ COLUMN_WAY_POINTS_LONGITUDE +" DOUBLE, "+
				""+ COLUMN_WAY_POINTS_LINK +" TEXT, "+
				""+ COLUMN_WAY_POINTS_SHAREABLE +" INTEGER, "+
				""+ COLUMN_WAY_POINTS_SHARED +" INTEGER, "+
				""+ COLUMN_WAY_POINTS_ICON +" INTEGER, "+
				""+ COLUMN_WAY_POINTS_TIMESTAMP +" TIMESTAMP "+
				");";
		db.execSQL(CREATE_OBJECT_INDEX_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Runs one step for each version from the one after the stored version up to newVersion.
		// For example, stored version 12 with newVersion 15 calls upgrade with 13, then 14, then
		// 15. Each step expects the schema left by the steps before it, so the order matters.
		for(int i = oldVersion + 1; i <= newVersion; i++){
			upgrade(db, i);
		}


		// This is true only when the stored version is above DB_VERSION. In that case a flag is
		// set through Settings.
		if (oldVersion > DB_VERSION) {
			Settings.getInstance().setFileDeletionPerformed();
		}



	}

	/**
	 * Applies the change for one target version. Versions without a case only log both messages.
	 * Steps using plain CREATE TABLE or ALTER TABLE ADD COLUMN throw if the table or column
	 * already exists. SQLiteOpenHelper runs onUpgrade inside a transaction, so such a throw rolls
	 * back all steps.
	 */
	private void upgrade(SQLiteDatabase db, int version) {
		Log.i("db", "starting to update to "+version);
		switch (version) {
			// Adds ads, company and way_points to databases from version 1. IF NOT EXISTS turns
			// each statement into a no-op when the table is already present.
			case 2: {
				String CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_ADS+"("+
						""+COLUMN_ADS_ID+" INTEGER PRIMARY KEY, " +
						""+ COLUMN_ADS_URL +" TEXT, " +
						""+COLUMN_ADS_VERSION+" TEXT, " +
						""+COLUMN_ADS_IMG+" TEXT );";
				db.execSQL(CREATE_OBJECT_INDEX_TABLE);

				CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_COMPANY+"("+
						""+COLUMN_COMPANY_NAME+" TEXT, " +
						""+COLUMN_COMPANY_INFO+" TEXT, " +
						""+ COLUMN_COMPANY_URL +" TEXT, " +
						""+COLUMN_COMPANY_CONFIG_PASS+" TEXT, " +
						""+COLUMN_COMPANY_VERSION+" INTEGER );";
				db.execSQL(CREATE_OBJECT_INDEX_TABLE);

				CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE IF NOT EXISTS "+ TABLE_TRACKS_WAY_POINTS +"("+
						""+ COLUMN_WAY_POINTS_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
						""+ COLUMN_WAY_POINTS_TRACK_ID +" INTEGER, "+
						""+ COLUMN_WAY_POINTS_NAME +" TEXT, "+
						""+ COLUMN_WAY_POINTS_DESCRIPTION +" TEXT, "+
						""+ COLUMN_WAY_POINTS_ELEVATION +" FLOAT, "+
						""+ COLUMN_WAY_POINTS_TYPE +" TEXT, "+
						""+ COLUMN_WAY_POINTS_LATITUDE +" DOUBLE, "+
						""+ COLUMN_WAY_POINTS_LONGITUDE +" DOUBLE, "+
						""+ COLUMN_WAY_POINTS_LINK +" TEXT, "+
						""+ COLUMN_WAY_POINTS_SHAREABLE +" INTEGER, "+
						""+ COLUMN_WAY_POINTS_SHARED +" INTEGER, "+
						""+ COLUMN_WAY_POINTS_ICON +" INTEGER, "+
						""+ COLUMN_WAY_POINTS_TIMESTAMP +" TIMESTAMP "+
						");";
				db.execSQL(CREATE_OBJECT_INDEX_TABLE);
				break;
			}

			case 3: {
				String CREATE_NEW_DB_COLUMN = "ALTER TABLE " + TABLE_TRACKS_WAY_POINTS
						+ " ADD COLUMN " + COLUMN_WAY_POINTS_LINK + " TEXT;";
				db.execSQL(CREATE_NEW_DB_COLUMN);
				break;
			}

			// Adds the four columns in separate statements, because SQLite's ALTER TABLE adds only
			// one column per statement.
			case 4: {
				String CREATE_NEW_DB_COLUMN = "ALTER TABLE " + TABLE_TRACKS_WAY_POINTS
						+ " ADD COLUMN " + COLUMN_WAY_POINTS_SHAREABLE + " INTEGER;";
				db.execSQL(CREATE_NEW_DB_COLUMN);

				CREATE_NEW_DB_COLUMN = "ALTER TABLE " + TABLE_TRACKS_WAY_POINTS
						+ " ADD COLUMN " + COLUMN_WAY_POINTS_SHARED + " INTEGER;";
				db.execSQL(CREATE_NEW_DB_COLUMN);

				CREATE_NEW_DB_COLUMN = "ALTER TABLE " + TABLE_TRACKS_WAY_POINTS
						+ " ADD COLUMN " + COLUMN_WAY_POINTS_ICON + " INTEGER;";
				db.execSQL(CREATE_NEW_DB_COLUMN);

				CREATE_NEW_DB_COLUMN = "ALTER TABLE " + TABLE_TRACKS_WAY_POINTS
						+ " ADD COLUMN " + COLUMN_WAY_POINTS_TIMESTAMP + " TIMESTAMP;";
				db.execSQL(CREATE_NEW_DB_COLUMN);

				break;
			}

			case 5:
			{
				// Creates the object index table and its NOCASE indexes with the same definition
				// as onCreate, then fills the table through createObjectIndexData.
				String CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE " + TABLE_OBJECT_INDEX + "("
						+ COLUMN_OBJECT_INDEX_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ COLUMN_OBJECT_INDEX_REF + " INTEGER NOT NULL, "
						+ COLUMN_OBJECT_INDEX_KEY + " TEXT COLLATE NOCASE, "
						+ COLUMN_OBJECT_INDEX_VALUE + " TEXT COLLATE NOCASE, "
						+ "FOREIGN KEY(" + COLUMN_OBJECT_INDEX_REF + ") REFERENCES " + TABLE_OBJECT + "(" + COLUMN_OBJECT_ID + ")"
						+ ");";
				db.execSQL(CREATE_OBJECT_INDEX_TABLE);
				db.execSQL(String.format("CREATE INDEX iObjectIndex1 ON %1$s(%2$s COLLATE NOCASE);", TABLE_OBJECT_INDEX, COLUMN_OBJECT_INDEX_KEY));
				db.execSQL(String.format("CREATE INDEX iObjectIndex2 ON %1$s(%2$s COLLATE NOCASE);", TABLE_OBJECT_INDEX, COLUMN_OBJECT_INDEX_VALUE));

				createObjectIndexData(db);

				break;
			}

			case 6:
			{
				// Existing line point rows read as type 3 after this step, because SQLite applies
				// the column default to rows that already exist.
				String CREATE_NEW_DB_COLUMN = "ALTER TABLE " + TABLE_TRACKS_LINES_POINTS
						+ " ADD COLUMN " + COLUMN_TRACKS_LINES_TYPE + " INTEGER DEFAULT 3;";
				db.execSQL(CREATE_NEW_DB_COLUMN);
				break;
			}

			case 7: {
				// Existing line point rows read a distance of 0 through the column default.
				String CREATE_NEW_DB_COLUMN = "ALTER TABLE " + TABLE_TRACKS_LINES_POINTS
						+ " ADD COLUMN " + COLUMN_TRACKS_LINES_DISTANCE + " DOUBLE DEFAULT 0;";
				db.execSQL(CREATE_NEW_DB_COLUMN);
				break;
			}

			case 8:
			{
				// Creates the tap point table without line_point; the version 9 step adds that
				// column.
				String CREATE_OBJECT_INDEX_TABLE = "CREATE TABLE "+ TABLE_TRACKS_TAP_POINTS +"("+
						""+ COLUMN_TRACKS_TAP_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "+
						""+ COLUMN_TRACKS_TAP_TRACK_ID +" INTEGER, "+
						""+ COLUMN_TRACKS_TAP_OBJECT_ID +" TEXT, "+
						""+ COLUMN_TRACKS_TAP_LATITUDE +" DOUBLE, "+
						""+ COLUMN_TRACKS_TAP_LONGITUDE +" DOUBLE, "+
						""+ COLUMN_TRACKS_TAP_DISTANCE +" DOUBLE DEFAULT 0 "+
						");";
				db.execSQL(CREATE_OBJECT_INDEX_TABLE);
				break;
			}

			case 9:
			{
				String openDrivePart = "ALTER TABLE " + TABLE_TRACKS_TAP_POINTS
						+ " ADD COLUMN " + COLUMN_TRACKS_TAP_REF_ID + " INTEGER;";

				db.execSQL(openDrivePart);
				break;
			}

			case 10:
			{
				// Locale.ROOT keeps the formatted SQL independent of the device locale. Existing
				// rows in the three tables get the country code 'de' through the column default.
				String query = String.format(Locale.ROOT, "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT 'de';",
						TABLE_OBJECT, COLUMN_OBJECT_COUNTRY_CODE);
				db.execSQL(query);

				query = String.format(Locale.ROOT, "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT 'de';",
						TABLE_WATERWAY, COLUMN_WATERWAY_COUNTRY_CODE);
				db.execSQL(query);

				query = String.format(Locale.ROOT, "ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT 'de';",
						TABLE_WATERWAY_DISTANCE, COLUMN_WATERWAY_DISTANCE_CODE);
				db.execSQL(query);
				break;
			}
			
			case 12:
			{
				// The country column has no default, so existing line point rows hold null until
				// they are written.
				String query = String.format(Locale.ROOT, "ALTER TABLE %s ADD COLUMN %s TEXT;",
						TABLE_TRACKS_LINES_POINTS, COLUMN_TRACKS_LINES_COUNTRY);
				db.execSQL(query);

				break;
			}
			
			case 13:
			{
				// Adds start and finish country codes to tracks, then fills them for each existing
				// track using the coordinates already stored.
				db.execSQL("ALTER TABLE " + TABLE_TRACKS  + " ADD COLUMN " + COLUMN_TRACKS_START_COUNTRY_CODE + " TEXT;");
				db.execSQL("ALTER TABLE " + TABLE_TRACKS  + " ADD COLUMN " + COLUMN_TRACKS_FINISH_COUNTRY_CODE + " TEXT;");

				// Columns come back in projection order. Indices 0 to 3 are start latitude, start
				// longitude, finish latitude and finish longitude, and index 4 is the track id.
				Cursor cursor = db.query(
						TABLE_TRACKS,
						new String[] {
								COLUMN_TRACKS_START_LATITUDE,
								COLUMN_TRACKS_START_LONGITUDE,
								COLUMN_TRACKS_FINISH_LATITUDE,
								COLUMN_TRACKS_FINISH_LONGITUDE,
								COLUMN_TRACKS_ID
								},
						null, null, null, null, null
				);

				// moveToFirst is false for an empty tracks table. In that case no data source is
				// created and the step only adds the two columns.
				if(cursor.moveToFirst()) {

					Log.d("indexes", "creating countryCodes for: " + cursor.getCount() + " tracks");
					VTMLocalDataSource vtmLocalDataSource = new VTMLocalDataSource(this, db);

					while (true) {
						if (cursor.isAfterLast()) {
							break;
						}
						// Each endpoint's country comes from the nearest stored feature, looked up
						// in the same database being upgraded. If loadNearestFeature returns null,
						// Germany's country code is used instead. For example, a track whose start
						// finds no feature but whose finish finds one gets Germany as start and
						// that feature's code as finish.
						Feature fStart = vtmLocalDataSource.loadNearestFeature(new LinePoint(cursor.getDouble(0), cursor.getDouble(1)));
						Feature fFinish = vtmLocalDataSource.loadNearestFeature(new LinePoint(cursor.getDouble(2), cursor.getDouble(3)));

						String cCodeStart = null;
						String cCodeFinish = null;

						if (fStart != null) {
							cCodeStart = fStart.getCountryCode();
						} else {
							cCodeStart = Country.GERMANY.getCountryCode();
						}

						if (fFinish != null) {
							cCodeFinish = fFinish.getCountryCode();
						} else {
							cCodeFinish = Country.GERMANY.getCountryCode();
						}

						ContentValues cValues = new ContentValues();
						cValues.put(COLUMN_TRACKS_START_COUNTRY_CODE, cCodeStart);
						cValues.put(COLUMN_TRACKS_FINISH_COUNTRY_CODE, cCodeFinish);

						// The where clause matches only the row whose id was read from the current
						// cursor position.
						db.update(
								TABLE_TRACKS,
								cValues,
								COLUMN_TRACKS_ID + " = " + cursor.getInt(4),
								null
						);

						// Advancing at the end of the loop body lets the isAfterLast check at the
						// top end the loop after the last track.
						cursor.moveToNext();
					}
				}

				cursor.close();
				break;
			}

			// Clears all object and waterway data. It then runs FileManager.invalidateWrongData
			// and loads default data through CompanySplashActivity.copyDefaultData with the
			// application context.
			case 15:
				// replace all object data with the default data
				deleteAllObjects(db);
				FileManager.invalidateWrongData();
				CompanySplashActivity.copyDefaultData(Application.getInstance());
				break;
		}

		Log.i("DB", "database updated to "+version);
	}

	/**
	 * Empties the object index before the objects it points to by ref, then empties the three
	 * waterway tables. The tables themselves are kept.
	 */
	private void deleteAllObjects(SQLiteDatabase db) {
		db.delete(TABLE_OBJECT_INDEX, null, null);
		db.delete(TABLE_OBJECT, null, null);
		db.delete(TABLE_WATERWAY, null, null);
		db.delete(TABLE_WATERWAY_POINT, null, null);
		db.delete(TABLE_WATERWAY_DISTANCE, null, null);
	}

	/**
	 * For each row read from the objects table, converts the tags text to a map with
	 * FeatureUtils.toMap. It splits each value on ';' and inserts one object index row per piece,
	 * with the object id as ref. For example, object 7 with key k mapped to "a;b" yields the rows
	 * (7, k, a) and (7, k, b).
	 */
	private void createObjectIndexData(SQLiteDatabase db) {
		db.delete(TABLE_OBJECT, null,null);
		Cursor cursor = db.query(TABLE_OBJECT, new String[] {COLUMN_OBJECT_ID, COLUMN_OBJECT_TAGS}, null,null,null,null,null);
		// The result of moveToFirst is not checked. On an empty result the cursor is already after
		// the last row, so the loop below exits at once.
		cursor.moveToFirst();

		Log.d("indexes", "creating object index for: " + cursor.getCount() + " objects");
		// One ContentValues instance is reused and cleared before each insert, so no column from a
		// previous row carries over.
		ContentValues cValues = new ContentValues();
		while (true) {
			if (cursor.isAfterLast()) {
				break;
			}
			Map<String, String> map = FeatureUtils.toMap(cursor.getString(1));
			Set<Map.Entry<String, String>> mapSet = map.entrySet();

			for (Map.Entry<String, String> entry : mapSet) {
				String values = entry.getValue();
				// String.split drops trailing empty strings, so "a;" yields only "a". "a;;b" keeps
				// the empty piece between, which is inserted as an empty value.
				String[] vals = values.split(";");

				for (String val : vals) {
					cValues.clear();
					cValues.put(COLUMN_OBJECT_INDEX_REF, cursor.getInt(0));
					cValues.put(COLUMN_OBJECT_INDEX_KEY, entry.getKey());
					cValues.put(COLUMN_OBJECT_INDEX_VALUE, val);

					db.insert(TABLE_OBJECT_INDEX, null, cValues);
				}
			}

			// Moves to the next object only after all its pieces are inserted. The isAfterLast
			// check at the top ends the loop.
			cursor.moveToNext();
		}

		cursor.close();
	}
}
