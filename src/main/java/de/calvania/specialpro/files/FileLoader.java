/*
 * Parses a JSON map file into the object, object_index and waterway_point tables for one country,
 * replacing that country's earlier rows in a single transaction. The File overload opens a zipped
 * .dat or a plain file, passes the stream to the stream overload, and deletes the file when
 * loading fails. The stream overload deserializes each features entry with Gson and drops untyped
 * features and waterways without geometry. The rest go to SaveHelper, whose compiled statements
 * are reused for every row. On success it logs per-type counts and records the file name through
 * CountryCheck.updateVersion.
 */
package de.calvania.specialpro.files;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.FeatureDeserializer;
import de.calvania.specialpro.models.features.FeatureEditable;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.features.Geometry;
import de.calvania.specialpro.models.features.GeometryType;
import de.calvania.specialpro.models.features.Polygon;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.utils.ETA;
import de.calvania.specialpro.utils.Logger;
import de.calvania.specialpro.utils.zip4j.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * File-Loader for native json map-files
 */

public final class FileLoader {

    private static final Logger log = Logger.getLogger(FileLoader.class);

    /**
     * Just like {@link #loadData(String cc, InputStream is, String filename)}, but opens
     * the file itself.
     * @param countryCode countryCode
     * @param file path to the file to parse.
     */
    public static boolean loadData(final String countryCode, File file) {

        log.info("Start parsing file %s for country %s", file, countryCode);

        boolean result = false;
        try {
            // .dat files are zip containers read through ZipUtils; any other file is read as a
            // plain stream.
            if (file.getName().toLowerCase().endsWith(".dat")) {
                result = loadData(countryCode, ZipUtils.read(file), file.getName());
            } else {
                result = loadData(countryCode, new FileInputStream(file), file.getName());
            }
        } catch (Throwable t) {
            log.error(t, "Error parsing file %s for country %s", file, countryCode);
            Crashlytics.log("path " + file + " cc " + countryCode);
            Crashlytics.logException(t);
        }

        // Any false result, from a thrown error or a failed parse, deletes the file; the log line
        // appears only if the delete succeeds.
        if (!result && file.delete()) {
            log.info("Corrupt file %s was deleted", file);
        }

        return result;
    }

    /**
     * Parses the file and loads map data.
     * @param countryCode countryCode
     * @param is stream to load data from.
     * @param filename filename
     */
    public static boolean loadData(final String countryCode, final InputStream is, String filename) {
        // Returns false if the reader cannot be built or something fails outside the inner try.
        // A failure inside the transaction is logged, rolls back the inserts and also returns
        // false.
        try {
            Log.i("File PARSE", "loadData: start parsing " + countryCode);
            JsonReader reader;
            // If the reader cannot be built, the method returns before any transaction starts, so
            // the existing rows stay.
            try {
                reader = new JsonReader(new InputStreamReader(is));
            } catch (Throwable t) {
                log.error(t, "Parse error for %s", countryCode);
                return false;
            }
            Gson gson = new GsonBuilder().registerTypeAdapter(FeatureEditable.class,new FeatureDeserializer()).create();

            // Stays -1 until the 'count' member is read.
            int total = -1;
            int c = 0;
            // Set only after the transaction is marked successful, and used as the return value.
            boolean parsed = false;

            final int typeCount = FeatureType.values().length;
            // Holds one counter per FeatureType, indexed by ordinal.
            final int[] typeStat = new int[typeCount];

            VTMLocalDataSource dataSource = VTMLocalDataSource.getInstance();
            SQLiteDatabase db = dataSource.getDb();

            db.beginTransaction();

            try {
                log.info("Deleting previous data for %s...", countryCode);
                // Inside the transaction, so a parse that is rolled back keeps the old data.
                dataSource.deleteObjects(countryCode);
                log.info("Previous data deleted for %s...", countryCode);

                reader.beginObject();
                final SaveHelper helper = new SaveHelper(db);

                while (reader.hasNext()) {
                    final String key = reader.nextName();

					if ("features".equalsIgnoreCase(key)) {
                        // If features come before count, ETA gets a total of 1 rather than -1.
                        if (total == -1) {
                            total = 1;
                        }
                        reader.beginArray();
						while (reader.hasNext()) {
                            // c is incremented before the skip check, so it counts skipped
                            // features too. With 10 entries and 2 skipped, the log reports 10
                            // objects while typeStat sums to 8.
                            ETA.getMilliseconds("parse",++c,total);

                            FeatureEditable feature = gson.fromJson(reader,FeatureEditable.class);
                            FeatureType type = feature.getType();
							// Features with no type, and waterways with no geometry, are left out
							// of the statistics and the database.
							if (type == null || (type == FeatureType.WATERWAY && feature.getGeometry() == null)) {
								continue;
							}

							typeStat[type.ordinal()]++;

							helper.batchSave(feature, countryCode);
						}
						reader.endArray();
                    }
                    else if ("count".equalsIgnoreCase(key)) {
                        total = reader.nextInt();
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }

                reader.endObject();
                // Marked successful before the statistics and version update run. An exception
                // from those is caught below, yet the commit still happens and the method still
                // returns true.
                db.setTransactionSuccessful();
                parsed = true;

                List<String> statInfo = new LinkedList<>();
                for (FeatureType type : FeatureType.values()) {
                    statInfo.add(type.name() + ": " + typeStat[type.ordinal()]);
                }

				log.info("Parse finished successfully for %s. Total objects: %d (%s)", countryCode, c, TextUtils.join(", ", statInfo));

                // Statements are released only on this successful path.
                helper.free();
                CountryCheck.getInstance().updateVersion(filename);
            }
            catch (Exception t)
            {
                log.error(t, "Parse error for %s", countryCode);
                Crashlytics.log(" cc " + countryCode);
                Crashlytics.logException(t);
            }
            finally
            {
                db.endTransaction();

            }

            // Runs after the transaction ends, whether or not the parse succeeded.
            ETA.end("parse");

            return parsed;
        }
        catch (Throwable t){
            // Catches Throwables the inner block does not handle, since it only catches Exception.
            log.error(t, "Parse error for %s", countryCode);
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Action: Saves the {@link FeatureEditable}
     */
    static class SaveHelper {

        /**
         * Writes through the caller's database inside the caller's transaction.
         */
        private final SQLiteDatabase db;
        /**
         * Each statement is compiled on first use and reused for every later feature by rebinding
         * its parameters.
         */
        private SQLiteStatement objectSt;
        private SQLiteStatement indexSt;
        private SQLiteStatement wayPointSt;

        SaveHelper(final SQLiteDatabase db) {
            this.db = db;
        }

        /**
         * Closes only the statements that were compiled; any statement never used stays null and
         * is skipped.
         */
        void free() {
            if (objectSt != null)
                objectSt.close();
            if (indexSt != null)
                indexSt.close();
            if (wayPointSt != null)
                wayPointSt.close();
        }

        void batchSave(final FeatureEditable feature, String countryCode) {
            // -1 means the object insert failed. The feature then gets no index or geometry rows,
            // and the parse goes on.
            long id = insertObject(feature, countryCode);

            if (id != -1) {
                feature.setId(id);
                insertObjectIndex(feature);
                Geometry geometry;
                if ((geometry = feature.getGeometry()) != null) {
                    insertWaterwayGeometry(id, geometry);
                }
            }
        }

        long insertObject(final FeatureEditable feature, String countryCode) {
            if (objectSt == null) {
                objectSt = db.compileStatement("INSERT INTO object (node,type,latitude,longitude,tags,country_code) VALUES (?,?,?,?,?,?);");
            }
            // All six columns are bound anew for each feature; the type is non-null here because
            // the loader skips untyped features.
            objectSt.bindString(1, feature.getNode());
            objectSt.bindString(2, feature.getType().getCode());
            objectSt.bindDouble(3, feature.getPosition().getLatitude());
            objectSt.bindDouble(4, feature.getPosition().getLongitude());
            objectSt.bindString(5, FeatureUtils.toJson(feature.getProperties()));
            objectSt.bindString(6, countryCode);

            try {
                // Any insert exception becomes -1 instead of aborting the transaction.
                return objectSt.executeInsert();
            } catch (Exception e) {
                return -1;
            }
        }

        void insertObjectIndex(final FeatureEditable feature) {
            if (indexSt == null) {
                indexSt = db.compileStatement("INSERT INTO object_index (ref,_key,_value) VALUES (?,?,?);");
            }
            // ref is bound once and kept for every row of this feature; only the key and value are
            // rebound.
            indexSt.bindLong(1, feature.getId());
            for (Map.Entry<String, String> entry : feature.getProperties().entrySet()) {
                indexSt.bindString(2, entry.getKey());
                String value = entry.getValue();
                // Each ';'-separated part becomes its own row, so 'a;b' under key 'name' writes
                // (id,'name','a') and (id,'name','b'). A failed row insert is ignored.
                for (String v : value.split(";")) {
                    indexSt.bindString(3, v);
                    try {
                        indexSt.executeInsert();
                    } catch (Exception e) {

                    }
                }
            }
        }

        void insertWaterwayGeometry(long featureId, final Geometry geometry) {
            if (wayPointSt == null) {
                wayPointSt = db.compileStatement("INSERT INTO waterway_point (waterway_id,latitude,longitude) VALUES (?,?,?);");
            }
            // The waterway id is bound once and shared by every point row of this geometry.
            wayPointSt.bindLong(1, featureId);

            // Multi-polygons are flattened: the points of all polygons are written in order under
            // one waterway id, with no marker between polygons. Other types write the points of
            // getPolygon().
            if (geometry.getType() == GeometryType.MULTI_POLYGON) {
                for (final Polygon polygon : geometry.getPolygons()) {
                    for (final MapPoint point : polygon.getPoints()) {
                        wayPointSt.bindDouble(2, point.getLatitude());
                        wayPointSt.bindDouble(3, point.getLongitude());
                        // Unlike the other inserts, a failure here is not caught, so it reaches
                        // loadData and rolls back the whole parse.
                        wayPointSt.executeInsert();
                    }
                }
            } else {
                for (final MapPoint p : geometry.getPolygon().getPoints()) {
                    wayPointSt.bindDouble(2, p.getLatitude());
                    wayPointSt.bindDouble(3, p.getLongitude());
                    wayPointSt.executeInsert();
                }
            }
        }
    }
}
