/*
 * Loading a code-to-id map of all objects, and inserting one object while returning its row id.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.modelsv2.objects.WaterObject;

import java.util.Map;

public interface ObjectsDB extends DB {

    Map<String, Long> loadIdForCodes(SQLiteDatabase db);

    long save(SQLiteDatabase db, WaterObject object);
}
