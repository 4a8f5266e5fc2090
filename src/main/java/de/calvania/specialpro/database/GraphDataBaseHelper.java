/*
 * Opens the routes database file by absolute path with SQLiteDatabase.openDatabase and keeps at
 * most one handle in db. Construction opens it read-write once just to stamp the schema version,
 * then closes it again; getReadableDatabase and getWritableDatabase reopen it lazily, and close
 * drops the handle so the next call opens a fresh one.
 */
package de.calvania.specialpro.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.calvania.specialpro.files.FileBuilder;

/**
 * Opens the routes database file directly, without SQLiteOpenHelper.
 */
public class GraphDataBaseHelper {

  private final String dbName;

  private SQLiteDatabase db = null;

  private GraphDataBaseHelper(final String name, final int version) {

    dbName = name;

    try {
      // If opening throws, db stays null and the finally block skips setting the version.
      db = open(SQLiteDatabase.OPEN_READWRITE);
    } catch (final SQLiteException e) {
      // database could not be opened, nothing to set
    } finally {
      if (db != null) {
        db.setVersion(version);
        safeClose();
      }
    }
  }

  public GraphDataBaseHelper() {
    this(FileBuilder.getFile("routes.db").getAbsolutePath(), 4);
  }

  private void safeClose() {
    try {
      if (db != null) {
        db.close();
      }
    } catch (final Throwable ignore) {
      // close failures are ignored
    }
    db = null;
  }

  /**
   * The requested mode only matters when no handle is cached; otherwise the existing handle is
   * returned whatever mode it was opened with.
   */
  private SQLiteDatabase open(final int type) throws SQLiteException {
    if (db == null) {
      db = SQLiteDatabase.openDatabase(dbName, null, type);
    }
    return db;
  }

  public SQLiteDatabase getReadableDatabase() {
    return open(SQLiteDatabase.OPEN_READONLY);
  }

  public SQLiteDatabase getWritableDatabase() {
    return open(SQLiteDatabase.OPEN_READWRITE);
  }

  public void close() {
    safeClose();
  }
}
