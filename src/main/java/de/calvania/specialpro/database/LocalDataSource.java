/*
 * Reads and writes the app's local SQLite tables for ads, the company password, elwis events and
 * way points, mapping model objects to ContentValues and cursor rows by column name. One
 * SQLiteDatabase is taken from DataBaseHelper.getWritableDatabase when open runs and then reused
 * by every data method. getInstance creates the shared instance and opens it on first use, while
 * the public constructor injects a helper and database directly. close does nothing, so the handle
 * stays open as long as the instance is used.
 */
package de.calvania.specialpro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.calvania.specialpro.GPXParse.data.GPXWayPoint;
import de.calvania.specialpro.application.Application;
import de.calvania.specialpro.models.Ad;
import de.calvania.specialpro.models.elwis.ElwisEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocalDataSource {

  /**
   * Created by the first getInstance call and returned by every later one.
   */
  private static LocalDataSource mLocalDataSource;

  /**
   * Set by open or by the injecting constructor; every data method uses it directly, so it must be
   * non-null before any of them runs.
   */
  private SQLiteDatabase mDatabase;
  private DataBaseHelper mHelper;

  /**
   * Only builds the helper with the application instance as context; getInstance calls open right
   * afterwards.
   */
  private LocalDataSource() {
    super();
    mHelper = new DataBaseHelper(Application.getInstance());
  }

  /**
   * If sqLiteDatabase is null, a later open call fetches one from the given helper.
   */
  public LocalDataSource(final DataBaseHelper dataBaseHelper,
      final SQLiteDatabase sqLiteDatabase) {
    mDatabase = sqLiteDatabase;
    mHelper = dataBaseHelper;
  }

  /**
   * A SQLException during the first open is only printed; the instance is still stored and
   * returned, and later calls do not retry open.
   */
  public static LocalDataSource getInstance() {
    if (mLocalDataSource == null) {
      mLocalDataSource = new LocalDataSource();
      try {
        mLocalDataSource.open();
      } catch (final SQLException e) {
        e.printStackTrace();
      }
    }
    return mLocalDataSource;
  }

  /**
   * Does nothing once a database is held, so repeated calls keep the same handle.
   */
  public void open() throws SQLException {
    if (mDatabase == null) {
      mDatabase = mHelper.getWritableDatabase();
    }
  }

  /**
   * Leaves the handle open; nothing in this class releases mDatabase.
   */
  public void close() {
  }

  /**
   * Inserts one ads row from the ad's id, url, version and image name; the row id that insert
   * returns, -1 on failure, is discarded.
   */
  public void storeAd(final Ad ad) {
    final ContentValues contentValues = new ContentValues();
    contentValues.put("id", ad.getId());
    contentValues.put("url", ad.getUrl());
    contentValues.put("version", ad.getVersion());
    contentValues.put("img", ad.getImgName());
    mDatabase.insert("ads", null, contentValues);
  }

  /**
   * Matches the row by the ad's id embedded in the where clause, e.g. id = '7'; the id column
   * itself is not changed, and the count of updated rows is discarded.
   */
  public void updateAd(final Ad ad) {
    final String where = "id" + " = '" + ad.getId() + "'";
    final ContentValues values = new ContentValues();
    values.put("url", ad.getUrl());
    values.put("version", ad.getVersion());
    values.put("img", ad.getImgName());
    mDatabase.update("ads", values, where, null);
  }

  /**
   * Returns the row with the given id as an Ad, or null when none matches; for id 7 the selection
   * reads id = 7, and the cursor is closed in both cases.
   */
  public Ad loadAd(final int id) {
    Ad ad;

    final String[] fields = new String[] { "id", "version", "url", "img" };

    final String selection = "id".concat(" = ").concat(String.valueOf(id));

    final Cursor cursor = mDatabase.query("ads", fields, selection, null,
        null, null, null);

    if (cursor.getCount() > 0) {
      // Only the first matching row is read.
      cursor.moveToFirst();
      ad = new Ad();

      ad.setId(cursor.getInt(cursor.getColumnIndex("id")));
      ad.setUrl(cursor.getString(cursor.getColumnIndex("url")));
      ad.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
      ad.setImgName(cursor.getString(cursor.getColumnIndex("img")));

    } else {
      ad = null;
    }
    cursor.close();
    return ad;
  }

  /**
   * Returns every stored ad whose id is not in keepIds. Each id is escaped with sqlEscapeString
   * and joined by a comma and space, so ["3", "5"] gives id NOT IN ('3', '5'); with an empty list
   * the selection is id NOT IN (), which SQLite treats as true for every row, so all ads are
   * returned.
   */
  public List<Ad> loadUnusedAds(final List<String> keepIds) {
    final List<Ad> ads = new ArrayList<Ad>();

    final String[] fields = new String[] { "id", "version", "url", "img" };
    String selection = "id NOT IN (";

    for (final String number : keepIds) {
      selection += DatabaseUtils.sqlEscapeString(number) + ", ";
    }
    // Cuts the trailing comma and space left by the loop, turning "id NOT IN ('3', " into "id NOT
    // IN ('3'"; skipped for an empty list, where it would cut into the prefix instead.
    if (!keepIds.isEmpty()) selection = selection.substring(0, selection.length() - 2);

    selection += ")";

    final Cursor cursor = mDatabase.query("ads", fields, selection, null,
        null, null, null);

    if (cursor.getCount() > 0) {
      if (cursor.moveToFirst()) {
        do {
          final Ad ad = new Ad();
          ad.setId(cursor.getInt(cursor.getColumnIndex("id")));
          ad.setUrl(cursor.getString(cursor.getColumnIndex("url")));
          ad.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
          ad.setImgName(cursor.getString(cursor.getColumnIndex("img")));
          ads.add(ad);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return ads;
  }

  /**
   * Deletes rows with the ad's id and returns how many were removed, 0 when none matched.
   */
  public int deleteAd(final Ad ad) {
    final String where = "id = '" + ad.getId() + "'";
    return mDatabase.delete("ads", where, null);
  }

  /**
   * The null where clause makes this write the password into the pass column of every company row;
   * the result is the number of rows changed.
   */
  public int resetConfigPassword(final String password) {

    final ContentValues values = new ContentValues();
    values.put("pass", password);

    return mDatabase.update("company", values, null, null);
  }

  /**
   * Reads all elwis rows, with no filter or ordering, into events; an empty table or a null cursor
   * gives an empty list.
   */
  public List<ElwisEvent> getElwisEvents() {
    final List<ElwisEvent> list = new ArrayList<ElwisEvent>();
    // Every name read below must be in this projection, because getColumnIndex returns -1 for a
    // column the cursor lacks.
    final String columns[] = new String[] { "message_title", "id", "from_",
        "originator", "source", "country_code", "direction", "num_message",
        "message_body", "lat", "long", "message_valid", "gruop_code",
        "message_expires", "information", "date_issue", "time_issue",
        "details", "lat_string", "long_string" };
    final Cursor cursor = mDatabase.query("elwis", columns, null, null, null,
        null, null);
    if (cursor != null) {

      if (cursor.getCount() > 0 && cursor.moveToFirst()) {
        do {

          final ElwisEvent event = new ElwisEvent();
          // Mapping is by name, so the order of columns does not matter; originator fills the
          // author, gruop_code the target group code and message_valid the valid-from value.
          event.setId(cursor.getInt(cursor.getColumnIndex("id")));
          event.setMessageTitle(cursor.getString(cursor
              .getColumnIndex("message_title")));
          event.setCountryCode(cursor.getString(cursor
              .getColumnIndex("country_code")));
          event.setFrom(cursor.getString(cursor.getColumnIndex("from_")));
          event.setAuthor(cursor.getString(cursor.getColumnIndex("originator")));
          event.setSource(cursor.getString(cursor.getColumnIndex("source")));
          event.setDirection(cursor.getString(cursor
              .getColumnIndex("direction")));
          event.setNumMessage(cursor.getString(cursor
              .getColumnIndex("num_message")));
          event.setMessageBody(cursor.getString(cursor
              .getColumnIndex("message_body")));
          event.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
          event.setLongitude(cursor.getDouble(cursor.getColumnIndex("long")));
          event.setTargetGroupCode(cursor.getString(cursor
              .getColumnIndex("gruop_code")));
          event.setMessageValidFrom(cursor.getString(cursor
              .getColumnIndex("message_valid")));
          event.setMessageValidExpire(cursor.getString(cursor
              .getColumnIndex("message_expires")));
          event.setFurtherInformation(cursor.getString(cursor
              .getColumnIndex("information")));
          event.setDateIssue(cursor.getString(cursor
              .getColumnIndex("date_issue")));
          event.setTimeIssue(cursor.getString(cursor
              .getColumnIndex("time_issue")));
          event.setDetails(cursor.getString(cursor.getColumnIndex("details")));
          event.setLatString(cursor.getString(cursor
              .getColumnIndex("lat_string")));
          event.setLonString(cursor.getString(cursor
              .getColumnIndex("long_string")));
          list.add(event);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return list;
  }

  /**
   * Inserts one event as a new row without an id value; the getters read here mirror the setters
   * used by getElwisEvents.
   */
  public void storeElwisEvent(final ElwisEvent event) {

    final ContentValues contentValues = new ContentValues();
    mDatabase.beginTransaction();

    contentValues.put("from_", event.getFrom());
    contentValues.put("message_title", event.getMessageTitle());
    contentValues.put("originator", event.getAuthor());
    contentValues.put("direction", event.getDirection());
    contentValues.put("gruop_code", event.getTargetGroupCode());
    contentValues.put("information", event.getFurtherInformation());
    contentValues.put("details", event.getDetails());

    contentValues.put("source", event.getSource());
    contentValues.put("country_code", event.getCountryCode());
    contentValues.put("num_message", event.getNumMessage());
    contentValues.put("message_body", event.getMessageBody());
    // Coordinates come from getLatitude_ and getLongitude_ and are read back by getElwisEvents as
    // doubles.
    contentValues.put("lat", event.getLatitude_());
    contentValues.put("long", event.getLongitude_());
    contentValues.put("message_expires", event.getMessageValidExpire());
    contentValues.put("message_valid", event.getMessageValidFrom());
    contentValues.put("date_issue", event.getDateIssue());
    contentValues.put("time_issue", event.getTimeIssue());
    contentValues.put("lat_string", event.getLatString());
    contentValues.put("long_string", event.getLonString());

    mDatabase.insert("elwis", null, contentValues);

    contentValues.clear();

    // endTransaction commits only because success was marked first; without
    // setTransactionSuccessful it would roll the insert back.
    mDatabase.setTransactionSuccessful();
    mDatabase.endTransaction();
  }

  /**
   * The null where clause removes every elwis row; returns how many were deleted.
   */
  public int deleteElwisEvent() {
    return mDatabase.delete("elwis", null, null);
  }

  /**
   * Returns all way points not attached to a track, that is rows whose track_id is null;
   * getAllPoistToShare repeats the same mapping with an extra shareable filter.
   */
  public List<GPXWayPoint> getAllPoist() {
    final List<GPXWayPoint> list = new ArrayList<GPXWayPoint>();
    final String columns[] = new String[] { "id", "name", "description",
        "type", "latitude", "longitude", "elevation", "link", "shareable",
        "shared", "icon" };

    final Cursor cursor = mDatabase.query("way_points", columns,
        "track_id is null", null, null, null, null);

    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      do {
        final double latitude = cursor.getDouble(cursor
            .getColumnIndex("latitude"));
        final double longitude = cursor.getDouble(cursor
            .getColumnIndex("longitude"));

        // Coordinates are read as doubles and narrowed to float for the constructor, which keeps
        // only about seven significant digits.
        final GPXWayPoint point = new GPXWayPoint((float) latitude,
            (float) longitude);
        point.setId(cursor.getInt(cursor.getColumnIndex("id")));
        point.setName(cursor.getString(cursor.getColumnIndex("name")));
        point.setDescription(cursor.getString(cursor
            .getColumnIndex("description")));
        point.setElevation(cursor.getFloat(cursor.getColumnIndex("elevation")));
        point.setType(cursor.getString(cursor.getColumnIndex("type")));
        point.setLink(cursor.getString(cursor.getColumnIndex("link")));
        point.setIcon(cursor.getInt(cursor.getColumnIndex("icon")));

        // Flags are stored as integers and only exactly 1 maps to true, so 0 or 2 both give false.
        point.setShareable(cursor.getInt(cursor.getColumnIndex("shareable")) == 1);
        point.setIsShared(cursor.getInt(cursor.getColumnIndex("shared")) == 1);

        list.add(point);
        // fixResource runs on the same object already added to the list, so the list holds the
        // point after that call.
        point.fixResource();
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  /**
   * Same mapping as getAllPoist, but the selection also requires shareable == 1, which SQLite
   * accepts as equality.
   */
  public List<GPXWayPoint> getAllPoistToShare() {
    final List<GPXWayPoint> list = new ArrayList<GPXWayPoint>();
    final String columns[] = new String[] { "id", "name", "description",
        "type", "latitude", "longitude", "elevation", "link", "shareable",
        "shared", "icon" };
    final Cursor cursor = mDatabase.query("way_points", columns,
        "track_id is null and shareable == 1", null, null, null, null);

    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      do {
        final double latitude = cursor.getDouble(cursor
            .getColumnIndex("latitude"));
        final double longitude = cursor.getDouble(cursor
            .getColumnIndex("longitude"));

        final GPXWayPoint point = new GPXWayPoint((float) latitude,
            (float) longitude);
        point.setId(cursor.getInt(cursor.getColumnIndex("id")));
        point.setName(cursor.getString(cursor.getColumnIndex("name")));
        point.setDescription(cursor.getString(cursor
            .getColumnIndex("description")));
        point.setElevation(cursor.getFloat(cursor.getColumnIndex("elevation")));
        point.setType(cursor.getString(cursor.getColumnIndex("type")));
        point.setLink(cursor.getString(cursor.getColumnIndex("link")));
        point.setIcon(cursor.getInt(cursor.getColumnIndex("icon")));

        point.setShareable(cursor.getInt(cursor.getColumnIndex("shareable")) == 1);
        point.setIsShared(cursor.getInt(cursor.getColumnIndex("shared")) == 1);

        list.add(point);
        point.fixResource();
      } while (cursor.moveToNext());
    }
    cursor.close();
    return list;
  }

  /**
   * Inserts a new way point with no id and no track_id, so getAllPoist will include it; returns
   * the new row id, or -1 if insert failed. Elevation and shared are not written here.
   */
  public long storePoist(final GPXWayPoint point) {

    final ContentValues contentValues = new ContentValues();
    contentValues.put("name", point.getName());
    contentValues.put("description", point.getDescription());
    contentValues.put("type", point.getType());
    contentValues.put("latitude", point.getLatitude());
    contentValues.put("longitude", point.getLongitude());
    contentValues.put("link", point.getLink());
    contentValues.put("shareable", point.isShareable());
    contentValues.put("icon", point.getIconIndex());
    contentValues.put("timestamp", "time('now')");

    return mDatabase.insert("way_points", null, contentValues);

  }

  /**
   * Deletes the way point with this id and returns the number of rows removed, 0 when no row
   * matches.
   */
  public int deletePoi(final int poiID) {
    final String where = "id = '" + poiID + "'";
    return mDatabase.delete("way_points", where, null);
  }

  /**
   * Overwrites the same fields storePoist writes on the row with the point's id and returns how
   * many rows changed; track_id, elevation and shared keep their stored values.
   */
  public int updatePoi(final GPXWayPoint point) {

    final ContentValues contentValues = new ContentValues();
    final String where = "id = '" + point.getId() + "'";
    contentValues.put("name", point.getName());
    contentValues.put("description", point.getDescription());
    contentValues.put("type", point.getType());
    contentValues.put("latitude", point.getLatitude());
    contentValues.put("longitude", point.getLongitude());
    contentValues.put("link", point.getLink());
    contentValues.put("shareable", point.isShareable());
    contentValues.put("icon", point.getIconIndex());
    contentValues.put("timestamp", "time('now')");

    return mDatabase.update("way_points", contentValues, where, null);

  }

}
