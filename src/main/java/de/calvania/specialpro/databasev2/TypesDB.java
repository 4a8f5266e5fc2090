/*
 * Declares the incremental typing step that Types implements over a database.
 */
package de.calvania.specialpro.databasev2;

import android.database.sqlite.SQLiteDatabase;

public interface TypesDB extends DB {
    void updateFromId(SQLiteDatabase database, long fromId);
}
