/*
 * Shares one routes database handle, opened through getReadableDatabase, across callers through a
 * lazily created singleton and a reference count. Each open increments the count and only the
 * first one opens the database; each close decrements it, and the database closes when the count
 * reaches zero, so every open needs a matching close.
 */
package de.calvania.specialpro.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class GraphDataSource {

  private static GraphDataSource instance = null;
  public SQLiteDatabase db;
  private GraphDataBaseHelper dbHelper;
  private int connections = 0;

  private GraphDataSource() {
    super();
    dbHelper = new GraphDataBaseHelper();
  }

  public static synchronized GraphDataSource getInstance() {
    if (instance == null) {
      instance = new GraphDataSource();
    }
    return instance;
  }

  public SQLiteDatabase open() {
    synchronized (this) {
      if (connections == 0) {
        try {
          db = dbHelper.getReadableDatabase();
        } catch (final SQLiteException e) {
          e.printStackTrace();
        }
      }
      connections++;
      return db;
    }
  }

  public void close() {
    synchronized (this) {
      if (connections > 0) {
        connections--;
      }
      if (connections == 0) {
        try {
          dbHelper.close();
          db = null;
        } catch (final SQLiteException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
