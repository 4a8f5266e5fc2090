/*
 * Imports a JSON feature file into the SQLite schema in one transaction and reports its stages and
 * progress to an optional listener. The public loadData chooses a zip-backed reader or a plain
 * reader from the .dat suffix, then hands it to the private parser. The parser streams the
 * features array with JsonReader and matches each feature to a stored object by its id code.
 * Features with no match are saved together with their properties and geometries. Every feature,
 * new or matched, is then linked to the status country, and isDataLoaded checks those links to
 * tell whether a country already has data.
 */
package de.calvania.specialpro.files;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import de.calvania.specialpro.databasev2.Countries;
import de.calvania.specialpro.databasev2.CountriesDB;
import de.calvania.specialpro.databasev2.DBHelper;
import de.calvania.specialpro.databasev2.Geometries;
import de.calvania.specialpro.databasev2.GeometriesDB;
import de.calvania.specialpro.databasev2.ObjectCountries;
import de.calvania.specialpro.databasev2.ObjectCountriesDB;
import de.calvania.specialpro.databasev2.ObjectProperties;
import de.calvania.specialpro.databasev2.ObjectPropertiesDB;
import de.calvania.specialpro.databasev2.Objects;
import de.calvania.specialpro.databasev2.ObjectsDB;
import de.calvania.specialpro.databasev2.Properties;
import de.calvania.specialpro.databasev2.PropertiesDB;
import de.calvania.specialpro.databasev2.Types;
import de.calvania.specialpro.modelsv2.json.MultiPolygonDeserializer;
import de.calvania.specialpro.modelsv2.objects.MultiPolygon;
import de.calvania.specialpro.modelsv2.objects.Polygon;
import de.calvania.specialpro.modelsv2.objects.WaterObjectEditable;
import de.calvania.specialpro.modelsv2.objects.WaterObjectEditableImpl;
import de.calvania.specialpro.utils.zip4j.ZipUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;

public final class DataHandler {

    private DataHandler() {}

    private static DataHandler instance;

    /**
     * The instance is created on the first call and shared after that; because the constructor is
     * private, this is the only way to get one.
     */
    public static DataHandler getInstance() {
        if (instance == null) {
            instance = new DataHandler();
        }
        return instance;
    }

    // Load Data into Databse from File
    public boolean loadData(DataStatus status, DataHandlerListener listener) {
        // Returns true only when the parser returns normally, meaning its transaction was marked
        // successful. A null stream from ZipUtils.read, or any Throwable from the parser or the
        // database, gives false after the stack trace is printed.
        Reader reader;

        try
        {
            File path = status.getPath();
            // The name is lower-cased before the check, so both 'de.dat' and 'DE.DAT' go through
            // ZipUtils, while 'de.json' goes to FileReader.
            if (path.getName().toLowerCase().endsWith(".dat")) {
                final InputStream i = ZipUtils.read(path);
                if (i == null)
                {
                    return false;
                }
                reader = new InputStreamReader(i);
            } else {
                reader = new FileReader(path);
            }

            loadData(status, reader, listener);
            reader.close();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    // Data Loader
    private void loadData(DataStatus status, Reader fileReader, DataHandlerListener listener) throws IOException {
        // The listener hears INITIALIZING, then LOADING, then one progress update per feature, and
        // FINISHING only if the JSON was read to its end.
        if (listener != null){ listener.onActionChanged(DataHandlerAction.INITIALIZING);}

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(MultiPolygon.class,new MultiPolygonDeserializer())
                .create();

        String countryCode = status.getCountry().getCountryCode();

        WaterObjectEditable waterObjectEditable = new WaterObjectEditableImpl();
        // Holds the database id of the first feature newly saved in this run. It stays null when
        // every feature matched an existing object, and then the Types update at the end is
        // skipped.
        Long firstObjectId = null;

        // DB ZEUGS
        SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
        // Everything below runs in one transaction that is marked successful only as its last
        // step, so any exception rolls back all inserts. The finally block always ends the
        // transaction and closes the helper.
        db.beginTransaction();
        try {

        CountriesDB countriesDB = DBHelper.db(Countries.ENTITY);
        long countryId = countriesDB.loadId(db, countryCode);
        // -1 means the country code is not stored yet, so a new country row is saved and its id is
        // used.
        if (countryId == -1L) {
            countryId = countriesDB.save(db, countryCode);
        }

        ObjectsDB objDB = DBHelper.db(Objects.ENTITY);
        // Holds the codes of objects already in the database; a feature whose id is found here is
        // not saved again.
        Map<String, Long> objectIdsForCodes = objDB.loadIdForCodes(db);

        PropertiesDB propsDB = DBHelper.db(Properties.ENTITY);
        // Caches property ids by key. A key first seen in this file is saved and added here, so
        // each key gets only one row.
        Map<String, Long> propertyIdsFor = propsDB.loadIdForKeys(db);

        ObjectPropertiesDB objPropDB = DBHelper.db(ObjectProperties.ENTITY);
        ObjectCountriesDB objCountDB = DBHelper.db(ObjectCountries.ENTITY);
        GeometriesDB geomDB = DBHelper.db(Geometries.ENTITY);

        if (listener != null){ listener.onActionChanged(DataHandlerAction.LOADING);}

        JsonReader jsonReader = new JsonReader(fileReader);
        jsonReader.beginObject();

        // Stays -1 until the 'count' member is read. If count comes after features in the file,
        // every progress update reports -1 as the total.
        int total = -1;
        int current = 0;

        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if ("features".equalsIgnoreCase(name)) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {

                    // The counter is pre-incremented, so the first feature reports 1.
                    if (listener != null){listener.onProgressUpdate(++current,total);}

                    waterObjectEditable.clear();

                    jsonReader.beginObject();

                    long id = InvalidId;

                    while (jsonReader.hasNext()) {
                        // Once the id code matches a stored object, every remaining name and value
                        // of this feature is skipped. Members read before the id are parsed but
                        // then dropped.
                        if (id != InvalidId) {
                            jsonReader.skipValue();
                            continue;
                        }
                        String key = jsonReader.nextName();
                        switch (key) {
                            case "id":
                                waterObjectEditable.setCode(jsonReader.nextString());
                                Long objId = objectIdsForCodes.get(waterObjectEditable.getCode());
                                // A code not found in the map leaves id at InvalidId, so the
                                // feature is saved as new.
                                if (objId != null) {
                                    id = objId;
                                }
                                break;
                            case "properties":

                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    final String pKey = jsonReader.nextName();
                                    // A value that nextString cannot read as text is logged and
                                    // skipped, and the feature's other properties still load.
                                    try {
                                        waterObjectEditable.addProperty(pKey, jsonReader.nextString());
                                    } catch (Throwable t) {
                                        Log.e("FileController", "readFeature: Can not read property " + pKey + " for object " + waterObjectEditable, t);
                                        jsonReader.skipValue();
                                    }
                                }
                                jsonReader.endObject();
                                break;
                            case "geometry":
                                // Gson reads the geometry value in place from the same reader and
                                // leaves it at the next member.
                                final MultiPolygon multiPolygon = gson.fromJson(jsonReader, MultiPolygon.class);
                                waterObjectEditable.addPolygons(multiPolygon.getPolygons());
                                break;
                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    }
                    jsonReader.endObject();

                    // Only features without a match are written here; matched features go straight
                    // to the country link below.
                    if (id == InvalidId) {
                        id = objDB.save(db, waterObjectEditable);
                        if (firstObjectId == null){
                            firstObjectId = id;
                        }

                        for (Map.Entry<String, String> propEntry : waterObjectEditable.getProperties().entrySet()) {
                            Long key;
                            if (propertyIdsFor.containsKey(propEntry.getKey())) {
                                key = propertyIdsFor.get(propEntry.getKey());
                            } else {
                                key = propsDB.save(db, propEntry.getKey());
                                propertyIdsFor.put(propEntry.getKey(), key);
                            }

                            objPropDB.save(db, id, key, propEntry.getValue());
                        }

                        final List<? extends Polygon> polys = waterObjectEditable.getPolygons();
                        // Geometry rows are skipped only for exactly one polygon holding exactly
                        // one point. Two polygons, or one polygon with three points, store every
                        // polygon.
                        if (polys.size() != 1 || polys.get(0).getPoints().size() != 1) {
                            for (Polygon polygon : polys) {
                                geomDB.save(db, id, polygon);
                            }
                        }

                    }
                    // Runs for matched and new features alike, so existing objects also gain a
                    // link to this country.
                    objCountDB.save(db, id, countryId);
                }
                jsonReader.endArray();
            } else if ("count".equalsIgnoreCase(name)) {
                total = jsonReader.nextInt();
            } else {
                jsonReader.skipValue();
            }
        }

        jsonReader.endObject();

        if (listener != null){ listener.onActionChanged(DataHandlerAction.FINISHING);}

        if (firstObjectId != null) {
            // Only runs when at least one new object was saved.
            DBHelper.db(Types.ENTITY).updateFromId(db, firstObjectId);
        }

        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The helper is closed after every run, whether it succeeded or failed.
            DBHelper.getInstance().close();
        }
    }

    // is the data loaded
    public boolean isDataLoaded(Country country) {
        // Opens a readable database, counts the object-country links for the country code, and
        // closes the helper again. Returns true when at least one link exists.
        SQLiteOpenHelper dbHelp = DBHelper.getInstance();
        SQLiteDatabase db = dbHelp.getReadableDatabase();
        int count = DBHelper.db(ObjectCountries.ENTITY).count(db, country.getCountryCode());
        dbHelp.close();
        return count > 0;
    }

    /**
     * Marks a feature that has no object id yet while its members are read.
     */
    private static final long InvalidId = -1;
}
